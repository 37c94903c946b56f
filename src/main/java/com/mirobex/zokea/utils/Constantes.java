/*
 * Holds app-wide constants: charset, browser package and Custom Tabs action, database and
 * notification identifiers, HTTP timeouts, messaging topics, locale and availability texts,
 * tutorial ids, currency codes and number formats.
 */
package com.mirobex.zokea.utils;

import java.io.Serializable;

public class Constantes implements Serializable {


    //----------------------------------------------------------
    //Parametros Generales
    //----------------------------------------------------------
    public static final String UTF8_CHARSET = "UTF-8";
    public static final String CHROME_PACKAGE = "com.android.chrome";
    /**
     * Intent action that Custom Tabs browser services handle; CHROME_PACKAGE names one such
     * browser.
     */
    public static final String SERVICE_ACTION = "android.support.customtabs.action.CustomTabsService";

    public static final String DB_NAME = "zokea_db.db";

    public static final String NOTIFICATION_GROUP = "ZOKEA_NOTIFICATIONS_GROUP";
    public static final int NOTIFICATION_HEADER_ID = 2408;
    public static final int MAX_NOTIFICATIONS_PER_BROWSER = 10;
    public static final String CHANNEL_NOTIFICATIONS_ID = "ZOKEA_PRODUCTS_CHANNEL";

    /**
     * Keys for the title, text, long text, image and URL fields of a notification's data.
     */
    public static final String NOTIFICATION_KEY_TITLE = "title";
    public static final String NOTIFICATION_KEY_TXT = "txt";
    public static final String NOTIFICATION_KEY_LARGETEXT = "bigtxt";
    public static final String NOTIFICATION_KEY_IMAGE = "image";
    public static final String NOTIFICATION_KEY_URL = "url";
    /**
     * Phone and tablet chart dimensions, stored as strings rather than ints.
     */
    public static final String CAMELCAMEL_CHART_WIDTH = "500";
    public static final String CAMELCAMEL_CHART_HEIGHT = "400";
    public static final String CAMELCAMEL_CHART_TABLET_WIDTH = "1200";
    public static final String CAMELCAMEL_CHART_TABLET_HEIGHT = "500";

    /**
     * Unlike most constants here, this field is not final and can be reassigned at run time.
     */
    public static String PREF_NAME = "Prefs";

    public static final int THREAD_POOL_SIZE = 2;

    /**
     * No unit is attached to these timeouts; the code that uses them decides it.
     */
    public static final int HTTP_CONNECT_TIMEOUT = 10;
    public static final int HTTP_READ_TIMEOUT = 20;
    public static final int HTTP_WRITE_TIMEOUT = 20;

    public static final String NOTIFICACION_TOPIC_ALL_DEVICES = "ALL";
    public static final String NOTIFICACION_TOPIC_OFERTA = "NOTIFICACIONES_OFERTAS";


    public static final String EMAIL_ACCOUNT="em9rZWEuYXBwQGdtYWlsLmNvbQ==";
    public static final String EMAIL_PASSWORD="dGdkZXNhZjEw";

    public static final String SUBID_AFFILIADO="ZOKEA";

    /**
     * Shared lock object; because it is static final, every user synchronizes on the same monitor.
     */
    public static final Object sDataLock = new Object();
    /**
     * Mutable statics that start as null and stay null until some code assigns them.
     */
    public static  String AMZ_KEY = null;
    public static  String AMZ_SECRETKEY = null;

    public static final String LOCALE_SPANISH = "es";
    public static final String LOCALE_ENGLISH = "en";

    /**
     * Each availability state has a Spanish and an English text, matching LOCALE_SPANISH and
     * LOCALE_ENGLISH.
     */
    public static final String DISPONIBILIDAD_NO_DISPONIBLE = "No disponible";
    public static final String DISPONIBILIDAD_NO_DISPONIBLE_EN = "Unavailable";

    public static final String DISPONIBILIDAD_RESERVA = "Para reservar";
    public static final String DISPONIBILIDAD_RESERVA_EN = "Pre-order";

    public static final String DISPONIBILIDAD_DISPONIBLE = "Disponible";
    public static final String DISPONIBILIDAD_DISPONIBLE_EN = "Available";

    public static final String PREF_TEMA_DARK = "DARK";
    public static final String PREF_TEMA_LIGHT = "LIGHT";

    public static final int TUTORIAL_INTRO = 1;
    public static final int TUTORIAL_NAVEGADOR = 2;
    public static final int TUTORIAL_GROBAL = 3;
    public static final int TUTORIAL_IMPORTAR_WISHLIST = 4;
    public static final int TUTORIAL_DESKTOP = 5;


    public static final int RECORD_AUDIO_PERMISSION_REQUEST_CODE = 5467;



    /**
     * The l suffix is needed: an int literal cannot be autoboxed to Long, so a plain 5 would not
     * compile.
     */
    public static final Long WINDOW_EXECUTION_MINUTES = 5l;


    public static final String TUTORIAL_INTENT_PARAMETER = "tutorial_id";
    public static final String TUTORIAL_URI_PARAMETER = "url";

    public static final String PREF_TEMA_SISTEMA = "SYSTEM";

    public static final String MONEDA_USD = "USD";
    public static final String MONEDA_GBP = "GBP";
    public static final String MONEDA_EUR = "EUR";

    /**
     * DecimalFormat patterns. In an English locale the first always shows two decimals, so 1234.5
     * gives "1,234.50" and 0.5 gives ".50" with no leading zero. The second drops trailing zeros,
     * so 1234.5 gives "1,234.5" and 1234 gives "1,234".
     */
    public static final String DECIMAL_FORMAT = "###,###,###.00";
    public static final String DECIMAL_FORMAT_NO_DECIMALS = "###,###,###.##";

}
