/*
 * Declares typed getters for the app's stored preferences, one method per key: home sort order,
 * notification and email-alert settings, job ids and update intervals, tutorial flags, theme,
 * language, country and shop selections.
 */
package com.mirobex.zokea.utils;

import java.util.Set;

public interface Prefs {


    int ordenHome();

    int notificationID();

    boolean logged();

    boolean actualizarAuto();

    boolean notificacionEmail();

    boolean notificacionEmailValidado();

    String notificacionEmailValidation();

    String notificacionEmailValidationCode();

    boolean showUpdate_2_00();

    boolean showUpdate_3_00();

    boolean notificacionEnviarOrdenador();

    boolean notificacionesOfertas();

    boolean mostrarPromocionesNuevaEnHome();

    int jobId();

    boolean mostrarSorteoMirobex();

    int amazonRequestThrottle();

    int jobIdPrioritario();

    /**
     * Percentage and threshold come back as String, not as numbers, so callers must parse them.
     */
    String porcentajeNotificacion();

    String umbralNotificacion();


    String notificacionEmailAddress();


    boolean prefsInitialized();

    boolean dataMigrated();

    String sorteoMirobexURL();

    String lastVersionUpdated();

    String userId();

    String firebaseInstanceID();

    String contactMail();

    String tiempoActualizacion();

    String tiempoActualizacionPrioritarios();


    /**
     * Timestamps are read as long; the unit is set by whatever code writes them.
     */
    long lastAmazonRequest();

    long lastOfertaViewTimestamp();

    String jobImplementation();

    String googlePlayUrl();

    boolean mostrarNotificacionActualizando();


    boolean notificacionGlobalBajadaPrecio();


    boolean notificacionGlobalDisponibilidad();


    boolean tutorialPrincipal();


    boolean tutorialListaDeseos();


    boolean tutorialNavegador();


    boolean notificationsBundle();

    String tema();

    boolean actualizarSoloWifi();


    boolean tutorialBusquedaResultadosVisto();


    boolean tutorialBrowserVisto();

    String idioma();

    String pais();

    /**
     * Shop selections are read as sets of strings. What comes back when nothing is stored depends
     * on the implementing class.
     */
    Set<String> tiendasFav();


    String tiendasConfigPais();

    Set<String> tiendasBusqueda();


    String tiendasOfertasDiaAmazon();


}
