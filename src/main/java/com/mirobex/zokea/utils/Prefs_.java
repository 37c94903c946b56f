/*
 * Gives typed, named access to one private key-value store called "Prefs", with a reader class and
 * a nested editor class. Each reader method pairs a fixed key with a fixed default and returns a
 * field object; reading through it returns the stored value, or that default when the key has
 * never been written. Writes go through edit(), which binds a PrefsEditor_ to the same store. Each
 * editor method names the same key as its reader, so callers chain puts and finish with apply() to
 * write them. Reader and editor share nothing but the underlying store and the key strings.
 */
package com.mirobex.zokea.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;

import org.androidannotations.api.sharedpreferences.BooleanPrefEditorField;
import org.androidannotations.api.sharedpreferences.BooleanPrefField;
import org.androidannotations.api.sharedpreferences.EditorHelper;
import org.androidannotations.api.sharedpreferences.IntPrefEditorField;
import org.androidannotations.api.sharedpreferences.IntPrefField;
import org.androidannotations.api.sharedpreferences.LongPrefEditorField;
import org.androidannotations.api.sharedpreferences.LongPrefField;
import org.androidannotations.api.sharedpreferences.SharedPreferencesHelper;
import org.androidannotations.api.sharedpreferences.StringPrefEditorField;
import org.androidannotations.api.sharedpreferences.StringPrefField;
import org.androidannotations.api.sharedpreferences.StringSetPrefEditorField;
import org.androidannotations.api.sharedpreferences.StringSetPrefField;

/**
 * Reads never change the store, so unwritten keys keep returning their defaults however often they
 * are read.
 */
public final class Prefs_
    extends SharedPreferencesHelper
{

    /**
     * The name "Prefs" and MODE_PRIVATE pick one app-private file, so every instance built from
     * any Context of the same app reads and writes the same keys.
     */
    public Prefs_(Context context) {
        super(context.getSharedPreferences("Prefs", Context.MODE_PRIVATE));
    }

    /**
     * Each call builds a new editor on the current store, so two edit() calls give independent
     * editors whose puts are written only when each one is applied.
     */
    public Prefs_.PrefsEditor_ edit() {
        return new Prefs_.PrefsEditor_(getSharedPreferences());
    }

    /**
     * The default of false applies until a true is stored, so a fresh install reads this as false.
     */
    public BooleanPrefField prefsInitialized() {
        return booleanField("prefsInitialized", false);
    }

    public BooleanPrefField logged() {
        return booleanField("logged", false);
    }

    /**
     * Unlike most int keys here, the default is 1, not 0, so code that branches on this value sees
     * 1 before the first write.
     */
    public IntPrefField ordenHome() {
        return intField("ordenHome", 1);
    }

    public StringPrefField googlePlayUrl() {
        return stringField("googlePlayUrl", "");
    }

    public StringPrefField contactMail() {
        return stringField("contactMail", "");
    }

    /**
     * The default of 0 means "never written" and a real stored 0 cannot be told apart on read.
     */
    public LongPrefField lastOfertaViewTimestamp() {
        return longField("lastOfertaViewTimestamp", 0);
    }

    /**
     * This flag and actualizarAuto below default to true, while most other flags here default to
     * false.
     */
    public BooleanPrefField mostrarPromocionesNuevaEnHome() {
        return booleanField("mostrarPromocionesNuevaEnHome", true);
    }

    public BooleanPrefField mostrarNotificacionActualizando() {
        return booleanField("mostrarNotificacionActualizando", false);
    }

    public BooleanPrefField actualizarSoloWifi() {
        return booleanField("actualizarSoloWifi", false);
    }

    public BooleanPrefField actualizarAuto() {
        return booleanField("actualizarAuto", true);
    }

    /**
     * Kept as a string, not an int, so a read before any write returns the text "120"; turning it
     * into a number is left to the caller.
     */
    public StringPrefField tiempoActualizacion() {
        return stringField("tiempoActualizacion", "120");
    }

    /**
     * Same pattern as tiempoActualizacion: the default "30" comes back as a string and callers
     * must parse it themselves.
     */
    public StringPrefField tiempoActualizacionPrioritarios() {
        return stringField("tiempoActualizacionPrioritarios", "30");
    }

    public StringPrefField idioma() {
        return stringField("idioma", "");
    }

    public StringPrefField pais() {
        return stringField("pais", "");
    }

    /**
     * Defaults to 0 like the other long key; with the int key that follows, it forms a pair that
     * is read and written independently, with no check tying them together here.
     */
    public LongPrefField lastAmazonRequest() {
        return longField("lastAmazonRequest", 0);
    }

    /**
     * The default here is 2 rather than 0, so the first read returns 2.
     */
    public IntPrefField amazonRequestThrottle() {
        return intField("amazonRequestThrottle", 2);
    }

    /**
     * A fresh empty HashSet is built on every call, so no two reads share one default set
     * instance.
     */
    public StringSetPrefField tiendasFav() {
        return stringSetField("tiendasFav", new HashSet<String>(0));
    }

    public StringSetPrefField tiendasBusqueda() {
        return stringSetField("tiendasBusqueda", new HashSet<String>(0));
    }

    /**
     * Plain string with an empty default; any structure inside the stored text is left to the
     * callers to decode.
     */
    public StringPrefField tiendasOfertasDiaAmazon() {
        return stringField("tiendasOfertasDiaAmazon", "");
    }

    public StringPrefField tiendasConfigPais() {
        return stringField("tiendasConfigPais", "");
    }

    public StringPrefField userId() {
        return stringField("userId", "");
    }

    public BooleanPrefField dataMigrated() {
        return booleanField("dataMigrated", false);
    }

    /**
     * The default is the literal text "WORKMANAGER"; any other stored string is returned
     * unchanged, and this class does not restrict it to a fixed set.
     */
    public StringPrefField jobImplementation() {
        return stringField("jobImplementation", "WORKMANAGER");
    }

    /**
     * Both job id keys default to 0, so 0 is what callers see before any id has been stored.
     */
    public IntPrefField jobId() {
        return intField("jobId", 0);
    }

    public IntPrefField jobIdPrioritario() {
        return intField("jobIdPrioritario", 0);
    }

    public StringPrefField firebaseInstanceID() {
        return stringField("firebaseInstanceID", "");
    }

    /**
     * Offer notifications default to off, while the three global notification flags that follow
     * default to on.
     */
    public BooleanPrefField notificacionesOfertas() {
        return booleanField("notificacionesOfertas", false);
    }

    public BooleanPrefField notificacionGlobalBajadaPrecio() {
        return booleanField("notificacionGlobalBajadaPrecio", true);
    }

    public BooleanPrefField notificacionGlobalDisponibilidad() {
        return booleanField("notificacionGlobalDisponibilidad", true);
    }

    public BooleanPrefField notificacionEnviarOrdenador() {
        return booleanField("notificacionEnviarOrdenador", true);
    }

    /**
     * Defaults to 1; since the editor exposes the same key, any counting that advances it happens
     * through a write by the caller, not here.
     */
    public IntPrefField notificationID() {
        return intField("notificationID", 1);
    }

    public BooleanPrefField notificationsBundle() {
        return booleanField("notificationsBundle", true);
    }

    /**
     * The percentage is stored as text with default "5"; a blank or non-numeric stored value is
     * returned as is.
     */
    public StringPrefField porcentajeNotificacion() {
        return stringField("porcentajeNotificacion", "5");
    }

    /**
     * The empty-string default leaves callers to treat "no threshold set" as the empty case.
     */
    public StringPrefField umbralNotificacion() {
        return stringField("umbralNotificacion", "");
    }

    public StringPrefField lastVersionUpdated() {
        return stringField("lastVersionUpdated", "");
    }

    /**
     * Both update flags default to false and are separate keys, so setting one has no effect on
     * the other.
     */
    public BooleanPrefField showUpdate_2_00() {
        return booleanField("showUpdate_2_00", false);
    }

    public BooleanPrefField showUpdate_3_00() {
        return booleanField("showUpdate_3_00", false);
    }

    /**
     * All five tutorial flags default to false, so each one reads false until its own key is
     * written.
     */
    public BooleanPrefField tutorialPrincipal() {
        return booleanField("tutorialPrincipal", false);
    }

    public BooleanPrefField tutorialBrowserVisto() {
        return booleanField("tutorialBrowserVisto", false);
    }

    public BooleanPrefField tutorialNavegador() {
        return booleanField("tutorialNavegador", false);
    }

    public BooleanPrefField tutorialBusquedaResultadosVisto() {
        return booleanField("tutorialBusquedaResultadosVisto", false);
    }

    public BooleanPrefField tutorialListaDeseos() {
        return booleanField("tutorialListaDeseos", false);
    }

    public BooleanPrefField notificacionEmail() {
        return booleanField("notificacionEmail", false);
    }

    /**
     * Address, validation text and code are three separate string keys that each default to empty;
     * nothing here keeps them consistent with notificacionEmailValidado.
     */
    public StringPrefField notificacionEmailAddress() {
        return stringField("notificacionEmailAddress", "");
    }

    public StringPrefField notificacionEmailValidation() {
        return stringField("notificacionEmailValidation", "");
    }

    public StringPrefField notificacionEmailValidationCode() {
        return stringField("notificacionEmailValidationCode", "");
    }

    public BooleanPrefField notificacionEmailValidado() {
        return booleanField("notificacionEmailValidado", false);
    }

    public BooleanPrefField mostrarSorteoMirobex() {
        return booleanField("mostrarSorteoMirobex", false);
    }

    public StringPrefField sorteoMirobexURL() {
        return stringField("sorteoMirobexURL", "");
    }

    /**
     * Defaults to the string "SYSTEM"; the stored text is returned unchecked.
     */
    public StringPrefField tema() {
        return stringField("tema", "SYSTEM");
    }

    /**
     * Each method returns a field whose put call returns this editor, so writes chain as
     * edit().logged().put(true).userId().put(id).apply(), and the chain is written only at the
     * final apply().
     */
    public static final class PrefsEditor_
        extends EditorHelper<Prefs_.PrefsEditor_>
    {

        /**
         * Package-private, so code outside this package gets an editor only through Prefs_.edit().
         */
        PrefsEditor_(SharedPreferences sharedPreferences) {
            super(sharedPreferences);
        }

        /**
         * Each key string here must exactly match the one in the reader method of the same name; a
         * mismatch writes a key the reader never looks at, and the reader keeps returning its
         * default.
         */
        public BooleanPrefEditorField<Prefs_.PrefsEditor_> prefsInitialized() {
            return booleanField("prefsInitialized");
        }

        public BooleanPrefEditorField<Prefs_.PrefsEditor_> logged() {
            return booleanField("logged");
        }

        /**
         * Writes through intField, so the value lands as an int and stays readable by the int
         * reader of the same key.
         */
        public IntPrefEditorField<Prefs_.PrefsEditor_> ordenHome() {
            return intField("ordenHome");
        }

        public StringPrefEditorField<Prefs_.PrefsEditor_> googlePlayUrl() {
            return stringField("googlePlayUrl");
        }

        public StringPrefEditorField<Prefs_.PrefsEditor_> contactMail() {
            return stringField("contactMail");
        }

        /**
         * Stored as a long to match the reader's longField; writing this key with another type
         * would break reads of it.
         */
        public LongPrefEditorField<Prefs_.PrefsEditor_> lastOfertaViewTimestamp() {
            return longField("lastOfertaViewTimestamp");
        }

        public BooleanPrefEditorField<Prefs_.PrefsEditor_> mostrarPromocionesNuevaEnHome() {
            return booleanField("mostrarPromocionesNuevaEnHome");
        }

        public BooleanPrefEditorField<Prefs_.PrefsEditor_> mostrarNotificacionActualizando() {
            return booleanField("mostrarNotificacionActualizando");
        }

        public BooleanPrefEditorField<Prefs_.PrefsEditor_> actualizarSoloWifi() {
            return booleanField("actualizarSoloWifi");
        }

        public BooleanPrefEditorField<Prefs_.PrefsEditor_> actualizarAuto() {
            return booleanField("actualizarAuto");
        }

        /**
         * The stored value is a string, so callers must format numbers as text before putting
         * them.
         */
        public StringPrefEditorField<Prefs_.PrefsEditor_> tiempoActualizacion() {
            return stringField("tiempoActualizacion");
        }

        public StringPrefEditorField<Prefs_.PrefsEditor_> tiempoActualizacionPrioritarios() {
            return stringField("tiempoActualizacionPrioritarios");
        }

        public StringPrefEditorField<Prefs_.PrefsEditor_> idioma() {
            return stringField("idioma");
        }

        public StringPrefEditorField<Prefs_.PrefsEditor_> pais() {
            return stringField("pais");
        }

        public LongPrefEditorField<Prefs_.PrefsEditor_> lastAmazonRequest() {
            return longField("lastAmazonRequest");
        }

        public IntPrefEditorField<Prefs_.PrefsEditor_> amazonRequestThrottle() {
            return intField("amazonRequestThrottle");
        }

        /**
         * A put of a string set replaces the whole stored set, so adding one entry means reading,
         * changing and putting back the full set.
         */
        public StringSetPrefEditorField<Prefs_.PrefsEditor_> tiendasFav() {
            return stringSetField("tiendasFav");
        }

        /**
         * Same replace-the-whole-set rule as tiendasFav, on a separate key.
         */
        public StringSetPrefEditorField<Prefs_.PrefsEditor_> tiendasBusqueda() {
            return stringSetField("tiendasBusqueda");
        }

        public StringPrefEditorField<Prefs_.PrefsEditor_> tiendasOfertasDiaAmazon() {
            return stringField("tiendasOfertasDiaAmazon");
        }

        public StringPrefEditorField<Prefs_.PrefsEditor_> tiendasConfigPais() {
            return stringField("tiendasConfigPais");
        }

        public StringPrefEditorField<Prefs_.PrefsEditor_> userId() {
            return stringField("userId");
        }

        public BooleanPrefEditorField<Prefs_.PrefsEditor_> dataMigrated() {
            return booleanField("dataMigrated");
        }

        public StringPrefEditorField<Prefs_.PrefsEditor_> jobImplementation() {
            return stringField("jobImplementation");
        }

        /**
         * The job id and the prioritario id live under distinct keys and can be written in one
         * chain before a single apply().
         */
        public IntPrefEditorField<Prefs_.PrefsEditor_> jobId() {
            return intField("jobId");
        }

        public IntPrefEditorField<Prefs_.PrefsEditor_> jobIdPrioritario() {
            return intField("jobIdPrioritario");
        }

        public StringPrefEditorField<Prefs_.PrefsEditor_> firebaseInstanceID() {
            return stringField("firebaseInstanceID");
        }

        public BooleanPrefEditorField<Prefs_.PrefsEditor_> notificacionesOfertas() {
            return booleanField("notificacionesOfertas");
        }

        public BooleanPrefEditorField<Prefs_.PrefsEditor_> notificacionGlobalBajadaPrecio() {
            return booleanField("notificacionGlobalBajadaPrecio");
        }

        public BooleanPrefEditorField<Prefs_.PrefsEditor_> notificacionGlobalDisponibilidad() {
            return booleanField("notificacionGlobalDisponibilidad");
        }

        public BooleanPrefEditorField<Prefs_.PrefsEditor_> notificacionEnviarOrdenador() {
            return booleanField("notificacionEnviarOrdenador");
        }

        /**
         * Writing here is the only way the reader's default of 1 is replaced.
         */
        public IntPrefEditorField<Prefs_.PrefsEditor_> notificationID() {
            return intField("notificationID");
        }

        public BooleanPrefEditorField<Prefs_.PrefsEditor_> notificationsBundle() {
            return booleanField("notificationsBundle");
        }

        public StringPrefEditorField<Prefs_.PrefsEditor_> porcentajeNotificacion() {
            return stringField("porcentajeNotificacion");
        }

        public StringPrefEditorField<Prefs_.PrefsEditor_> umbralNotificacion() {
            return stringField("umbralNotificacion");
        }

        public StringPrefEditorField<Prefs_.PrefsEditor_> lastVersionUpdated() {
            return stringField("lastVersionUpdated");
        }

        public BooleanPrefEditorField<Prefs_.PrefsEditor_> showUpdate_2_00() {
            return booleanField("showUpdate_2_00");
        }

        public BooleanPrefEditorField<Prefs_.PrefsEditor_> showUpdate_3_00() {
            return booleanField("showUpdate_3_00");
        }

        public BooleanPrefEditorField<Prefs_.PrefsEditor_> tutorialPrincipal() {
            return booleanField("tutorialPrincipal");
        }

        public BooleanPrefEditorField<Prefs_.PrefsEditor_> tutorialBrowserVisto() {
            return booleanField("tutorialBrowserVisto");
        }

        public BooleanPrefEditorField<Prefs_.PrefsEditor_> tutorialNavegador() {
            return booleanField("tutorialNavegador");
        }

        public BooleanPrefEditorField<Prefs_.PrefsEditor_> tutorialBusquedaResultadosVisto() {
            return booleanField("tutorialBusquedaResultadosVisto");
        }

        public BooleanPrefEditorField<Prefs_.PrefsEditor_> tutorialListaDeseos() {
            return booleanField("tutorialListaDeseos");
        }

        public BooleanPrefEditorField<Prefs_.PrefsEditor_> notificacionEmail() {
            return booleanField("notificacionEmail");
        }

        public StringPrefEditorField<Prefs_.PrefsEditor_> notificacionEmailAddress() {
            return stringField("notificacionEmailAddress");
        }

        /**
         * The validation and code keys are written independently; clearing one does not clear the
         * other.
         */
        public StringPrefEditorField<Prefs_.PrefsEditor_> notificacionEmailValidation() {
            return stringField("notificacionEmailValidation");
        }

        public StringPrefEditorField<Prefs_.PrefsEditor_> notificacionEmailValidationCode() {
            return stringField("notificacionEmailValidationCode");
        }

        /**
         * This flag is a separate key from the address, so updating the address leaves the stored
         * validation state as it was.
         */
        public BooleanPrefEditorField<Prefs_.PrefsEditor_> notificacionEmailValidado() {
            return booleanField("notificacionEmailValidado");
        }

        public BooleanPrefEditorField<Prefs_.PrefsEditor_> mostrarSorteoMirobex() {
            return booleanField("mostrarSorteoMirobex");
        }

        public StringPrefEditorField<Prefs_.PrefsEditor_> sorteoMirobexURL() {
            return stringField("sorteoMirobexURL");
        }

        /**
         * The last key in the chain; like every other put here, it takes effect only when apply()
         * is called on the editor.
         */
        public StringPrefEditorField<Prefs_.PrefsEditor_> tema() {
            return stringField("tema");
        }

    }

}
