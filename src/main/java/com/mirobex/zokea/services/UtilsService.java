/*
 * Gathers helpers used across the app, held in one singleton that receives its preferences and
 * root context by injection. It covers screen-size and network checks, Custom Tabs launching with
 * toolbar actions, price and date formatting, array transfer through Bundles, restart and database
 * export, remote configuration, and a blocking HTTP GET. The browser methods share one builder,
 * one PendingIntent factory and one fallback. requestURL and requestURLSync share httpGet, which
 * follows redirects by hand and decodes the body with readBody. The static members work without
 * the injected fields.
 */
package com.mirobex.zokea.services;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.backup.BackupManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.Process;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.mirobex.zokea.MainActivity;
import com.mirobex.zokea.R;
import com.mirobex.zokea.TutorialActivity;
import com.mirobex.zokea.entities.Producto;
import com.mirobex.zokea.services.tiendas.TiendaInterface;
import com.mirobex.zokea.services.tiendas.TiendasEnum;
import com.mirobex.zokea.utils.Constantes;
import com.mirobex.zokea.utils.Prefs_;
import com.mirobex.zokea.utils.customtabs.ActionBroadcastReceiver;
import com.mirobex.zokea.utils.customtabs.CustomTabActivityHelper;
import com.mirobex.zokea.utils.customtabs.ZokeaWebviewFallback;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Helpers shared by the whole app: formatting, device checks, browser and tutorial launching,
 * plain HTTP reads and the remote configuration.
 */
@EBean(scope = EBean.Scope.Singleton)
public class UtilsService {

    private static final String TAG = "UtilsService";

    /**
     * Store pages are read as a mobile browser would read them.
     */
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android 10; K) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36";
    /**
     * This is the number of redirects httpGet follows by itself. A further 3xx answer is then
     * checked like any other non-2xx code, so httpGet returns null.
     */
    private static final int MAX_REDIRECTS = 5;

    private static final String AMAZON_CREDENTIALS_URL = "https://www.company.example/json3.php/amazon_credentials";
    /**
     * In getSkimlinks, MessageFormat puts the encoded target link at {0} and the affiliate sub id
     * at {1}.
     */
    private static final String SKIMLINKS_URL = "https://go.skimresources.com/?id=SKIMLINKS_ID&xs=1&url={0}&xcust={1}";

    @Pref
    Prefs_ prefs;

    /**
     * This is the root context the singleton was built with. isDebug and doRestart use it; most
     * other methods take their context as a parameter.
     */
    @RootContext
    Context context;

    public UtilsService() {
    }

    /**
     * A task run on the UI thread. Lambdas may take the parameters or not look at them.
     */
    public interface UITask {
        void run(Object... params);
    }

    /**
     * run passes on only the first parameter, or null when there is none. A Callback can therefore
     * be given wherever a UITask is expected; in runOnUISafe, for example, it receives the
     * activity.
     */
    public interface Callback extends UITask {
        void callback(Object param);

        default void run(Object... params) {
            callback(params == null || params.length == 0 ? null : params[0]);
        }
    }

    public interface ErrorCallback {
        void callback(String message, Exception e);
    }

    // --- Device -------------------------------------------------------------------------

    public boolean isTablet(Context context) {
        // Any smallest width of 600dp or more counts, so this covers both isTablet7 and
        // isTablet10.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * A 7" tablet: at least 600dp and less than 720dp on its smallest side.
     */
    public boolean isTablet7(Context context) {
        // With a smallest width of 600 or 719 this returns true. At 720 it returns false and
        // isTablet10 returns true.
        int sw = context.getResources().getConfiguration().smallestScreenWidthDp;
        return sw >= 600 && sw < 720;
    }

    public boolean isTablet10(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 720;
    }

    public boolean isDarkMode(Context context) {
        // The mask keeps only the night bits of uiMode. The result is true only for
        // UI_MODE_NIGHT_YES, so an undefined night mode counts as light.
        int nightMode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return nightMode == Configuration.UI_MODE_NIGHT_YES;
    }

    public Theme getDialogTheme(Context context) {
        return isDarkMode(context) ? Theme.DARK : Theme.LIGHT;
    }

    public boolean isDebug() {
        // The flag reflects whether the installed build is debuggable, not whether a debugger is
        // attached.
        return 0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE);
    }

    public static boolean isEmulator() {
        // Each term tests a build property string, and a single match is enough to return true.
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.FINGERPRINT.contains("emulator")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for")
                || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || "google_sdk".equals(Build.PRODUCT);
    }

    public boolean dataConnectionAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, and that counts as no
        // connection.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public boolean wifiConnectionAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // Only Wi-Fi counts, so an active mobile-data connection gives false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * The app relies on the platform's own security provider; there is no Google Play services
     * provider to update here, so nothing is done.
     */
    public void updateAndroidSecurityProvider(Activity activity) {
    }

    // --- UI -----------------------------------------------------------------------------

    /**
     * Runs the task on the activity's UI thread, handing it the activity. Nothing runs when the
     * activity is gone or finishing.
     */
    public void runOnUISafe(final Activity activity, final UITask task) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // The finishing check runs on the calling thread before posting; the task then receives
        // the activity as its only parameter.
        activity.runOnUiThread(() -> task.run(activity));
    }

    @UiThread
    public void showError(Fragment fragment, String message) {
        // A fragment that is not attached cannot resolve resources, so nothing is shown.
        if (!fragment.isAdded()) {
            return;
        }
        // A null message falls back to the generic data-error text.
        String text = message != null ? message : fragment.getString(R.string.error_obteniendo_datos);
        // A Snackbar needs a view to attach to. Without one, a Toast is shown through the
        // activity.
        if (fragment.getView() != null) {
            Snackbar.make(fragment.getView(), text, Snackbar.LENGTH_LONG).show();
        } else {
            Toast.makeText(fragment.getActivity(), text, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Selected cards take the light primary colour; otherwise they keep their own background.
     */
    public void applyCardBackgroundSelected(Context context, CardView card) {
        // The colour is read before the state list is replaced, so it is the card's current
        // background.
        int normal = card.getCardBackgroundColor().getDefaultColor();
        int selected = ContextCompat.getColor(context, R.color.colorPrimaryLight);
        // State lists are matched in order and the empty set matches every state. It must
        // therefore stay last, or the selected colour would never apply.
        card.setCardBackgroundColor(new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_selected}, new int[]{}},
                new int[]{selected, normal}));
    }

    public void applyRecyclerViewAnimations(RecyclerView recyclerView) {
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // With a 0.1 delay, each child starts its fade after a tenth of the animation's duration
        // past the previous child.
        LayoutAnimationController controller = new LayoutAnimationController(
                AnimationUtils.loadAnimation(recyclerView.getContext(), android.R.anim.fade_in), 0.1f);
        recyclerView.setLayoutAnimation(controller);
    }

    public void hideKeyboard(View view, Activity activity) {
        // With no view given, the view that holds focus is used. If nothing is focused, nothing is
        // hidden.
        View target = view != null ? view : activity.getCurrentFocus();
        if (target == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(target.getWindowToken(), 0);
    }

    /**
     * The "what's new" dialog is shown once, unless forced from the about screen.
     */
    public void showDialogNovedades(Activity activity, boolean force) {
        if (!force && prefs.showUpdate_3_00().get()) {
            return;
        }
        // The flag is written before the dialog opens, so the dialog counts as seen even if it is
        // closed without pressing accept.
        prefs.showUpdate_3_00().put(true);
        new MaterialDialog.Builder(activity)
                .theme(getDialogTheme(activity))
                .title(R.string.about_novedades)
                .content(R.string.novedades_3_00_content)
                .positiveText(R.string.aceptar)
                .show();
    }

    public void requestPermissionRecordAudio(Activity activity, Callback onGranted) {
        if (EasyPermissions.hasPermissions(activity, Manifest.permission.RECORD_AUDIO)) {
            // onGranted is called with true only when the permission is already held.
            onGranted.callback(true);
        } else {
            // On this path onGranted is not called here. The answer reaches the activity's
            // permission result under RECORD_AUDIO_PERMISSION_REQUEST_CODE.
            EasyPermissions.requestPermissions(activity, activity.getString(R.string.permiso_microfono_rationale),
                    Constantes.RECORD_AUDIO_PERMISSION_REQUEST_CODE, Manifest.permission.RECORD_AUDIO);
        }
    }

    public void createNotificationsChannel(Context context) {
        // Notification channels exist only from API 26, and older versions need none.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel is named with the "my products" string. Registering the same id again
            // does not add a second channel.
            NotificationChannel channel = new NotificationChannel(Constantes.CHANNEL_NOTIFICATIONS_ID,
                    context.getString(R.string.mis_productos), NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }
    }

    // --- Tutorials ----------------------------------------------------------------------

    public Intent getIntentTutorial(Context context, int tutorialId, String url) {
        Intent intent = new Intent(context, TutorialActivity.class);
        intent.putExtra(Constantes.TUTORIAL_INTENT_PARAMETER, tutorialId);
        // The URL extra is added only when the URL is non-null, so TutorialActivity sees it as
        // absent rather than null.
        if (url != null) {
            intent.putExtra(Constantes.TUTORIAL_URI_PARAMETER, url);
        }
        return intent;
    }

    public void showTutorial(Context context, int tutorialId, String url) {
        Intent intent = getIntentTutorial(context, tutorialId, url);
        // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public void showTutorial(Fragment fragment, int tutorialId, String url) {
        // The fragment must be attached, since its activity is used as the intent's context.
        fragment.startActivity(getIntentTutorial(fragment.getActivity(), tutorialId, url));
    }

    /**
     * In-screen tutorials are left out while the device is driven by the monkey test tool.
     */
    public boolean showTutorials() {
        return !ActivityManager.isUserAMonkey();
    }

    // --- Browser ------------------------------------------------------------------------

    public void openInternalBrowser(Activity activity, String url) {
        // The toolbar menu item sends ACTION_TOOLBAR to ActionBroadcastReceiver.
        CustomTabsIntent.Builder builder = customTabsBuilder(activity);
        builder.addMenuItem(activity.getString(R.string.ver_tutorial), actionIntent(activity, ActionBroadcastReceiver.ACTION_TOOLBAR));
        CustomTabActivityHelper.openCustomTab(activity, builder.build(), Uri.parse(url), fallback(activity));
    }

    public void openInternalBrowser(Activity activity, TiendaInterface tienda) {
        CustomTabsIntent.Builder builder = customTabsBuilder(activity);
        builder.addMenuItem(activity.getString(R.string.ver_tutorial), actionIntent(activity, ActionBroadcastReceiver.ACTION_TOOLBAR));
        // The store itself goes to the helper. The plain fallback then opens the store's affiliate
        // home URL.
        CustomTabActivityHelper.openCustomTab(activity, builder.build(), tienda, fallback(activity));
    }

    /**
     * The Amazon daily offers page, with a menu item to pick another Amazon store.
     */
    public void openInternalBrowserOfertasDia(Activity activity, String url) {
        CustomTabsIntent.Builder builder = customTabsBuilder(activity);
        // This page gets the store-picker item instead of the tutorial item; it sends
        // ACTION_ACTION_TIENDA.
        builder.addMenuItem(activity.getString(R.string.customtabs_seleccione_tienda), actionIntent(activity, ActionBroadcastReceiver.ACTION_ACTION_TIENDA));
        CustomTabActivityHelper.openCustomTab(activity, builder.build(), Uri.parse(url), fallback(activity));
    }

    public void openBrowserURL(Activity activity, String url) {
        // If no app can handle ACTION_VIEW for the URL, startActivity throws
        // ActivityNotFoundException.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Toolbar in the app colour, with the "add to Zokea" action button.
     */
    private CustomTabsIntent.Builder customTabsBuilder(Activity activity) {
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        builder.setToolbarColor(ContextCompat.getColor(activity, R.color.colorPrimary));
        builder.setShowTitle(true);
        // The action button takes a Bitmap, so the drawable is rasterized first. The final true
        // lets the browser tint the icon to suit the toolbar.
        builder.setActionButton(toBitmap(activity, R.drawable.ic_stat_add_shopping_cart), activity.getString(R.string.aniadir),
                actionIntent(activity, ActionBroadcastReceiver.ACTION_ACTION_BUTTON), true);
        return builder;
    }

    /**
     * One broadcast per source, so each source keeps its own PendingIntent.
     */
    private PendingIntent actionIntent(Context context, int source) {
        Intent intent = new Intent(context, ActionBroadcastReceiver.class);
        intent.putExtra(ActionBroadcastReceiver.KEY_ACTION_SOURCE, source);
        // The source doubles as the request code. Intents that differ only in their extras would
        // otherwise match and share one PendingIntent, and every button would report the same
        // source.
        return PendingIntent.getBroadcast(context, source, intent, 0);
    }

    private Bitmap toBitmap(Context context, int drawableId) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableId);
        // The bitmap takes the drawable's intrinsic size, and the drawable is stretched to fill
        // the whole canvas.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Without a Custom Tabs browser, MainActivity shows the page in its BrowserFragment; any other
     * activity hands it to the default browser.
     */
    private CustomTabActivityHelper.CustomTabFallback fallback(Activity activity) {
        if (activity instanceof MainActivity) {
            return new ZokeaWebviewFallback();
        }
        return new CustomTabActivityHelper.CustomTabFallback() {
            @Override
            public void openUri(Activity a, Uri uri) {
                openBrowserURL(a, uri.toString());
            }

            @Override
            public void openTienda(Activity a, TiendaInterface ti) {
                openBrowserURL(a, ti.getHomeURLAff());
            }
        };
    }

    // --- Formatting ---------------------------------------------------------------------

    /**
     * Whole amounts are shown without decimals. EUR goes after the number, USD and GBP before it.
     */
    public String formatPrice(Double price, String moneda) {
        if (price == null) {
            return "";
        }
        // price % 1 is 0 only for whole numbers. 20.0 therefore uses the no-decimals pattern,
        // while 19.99 uses the decimal pattern.
        DecimalFormat format = new DecimalFormat(price % 1 == 0 ? Constantes.DECIMAL_FORMAT_NO_DECIMALS : Constantes.DECIMAL_FORMAT);
        String numero = format.format(price);
        // The currency codes are matched without regard to case.
        if (Constantes.MONEDA_EUR.equalsIgnoreCase(moneda)) {
            return numero + " €";
        } else if (Constantes.MONEDA_USD.equalsIgnoreCase(moneda)) {
            return "$" + numero;
        } else if (Constantes.MONEDA_GBP.equalsIgnoreCase(moneda)) {
            return "£" + numero;
        }
        // An unknown code goes after the number with a space. A null code leaves the bare number.
        return moneda == null ? numero : numero + " " + moneda;
    }

    public String formatPrice(Producto producto) {
        return formatPrice(producto.price, producto.moneda);
    }

    public String formatDateDDMMYYYY(Date date) {
        // A new SimpleDateFormat is built on each call because the class is not thread-safe to
        // share. It uses the device's default locale.
        return date == null ? "-" : new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(date);
    }

    public String formatTimeHHMM(Date date) {
        return date == null ? "-" : new SimpleDateFormat("HH:mm", Locale.getDefault()).format(date);
    }

    /**
     * "5 minutes ago" style text.
     */
    public String formatDateSince(Date date) {
        if (date == null) {
            return "-";
        }
        // With a minimum resolution of one minute, differences below a minute are still given in
        // minutes rather than seconds.
        return DateUtils.getRelativeTimeSpanString(date.getTime(), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
    }

    public String ellipsize(String text, int max) {
        if (text == null || text.length() <= max) {
            return text;
        }
        // The ellipsis takes one of the max characters. For example, ten characters with max 5
        // give the first four characters plus "…", five in total.
        return text.substring(0, max - 1) + "…";
    }

    public static String traducirDisponibilidad(String disponibilidad) {
        // Matching ignores case. Any other value, including null, is returned unchanged.
        if (Constantes.DISPONIBILIDAD_NO_DISPONIBLE.equalsIgnoreCase(disponibilidad)) {
            return Constantes.DISPONIBILIDAD_NO_DISPONIBLE_EN;
        } else if (Constantes.DISPONIBILIDAD_RESERVA.equalsIgnoreCase(disponibilidad)) {
            return Constantes.DISPONIBILIDAD_RESERVA_EN;
        } else if (Constantes.DISPONIBILIDAD_DISPONIBLE.equalsIgnoreCase(disponibilidad)) {
            return Constantes.DISPONIBILIDAD_DISPONIBLE_EN;
        }
        return disponibilidad;
    }

    public boolean isEmailValid(String email) {
        // Null and empty are rejected before the pattern runs.
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public boolean isWebAddressValid(String address) {
        return !TextUtils.isEmpty(address) && Patterns.WEB_URL.matcher(address).matches();
    }

    /**
     * Price history chart from camelcamelcamel for Amazon products; tablets get the larger size.
     */
    public String getUrlImageChartCamelCamel(Producto producto, Context context) {
        String pais;
        // Any store other than the UK, USA and Mexico Amazon stores falls back to the "es" chart.
        // idLogico goes into the path.
        if (TiendasEnum.AMAZON_UK.getCodigo().equalsIgnoreCase(producto.tienda)) {
            pais = "uk";
        } else if (TiendasEnum.AMAZON_USA.getCodigo().equalsIgnoreCase(producto.tienda)) {
            pais = "us";
        } else if (TiendasEnum.AMAZON_MX.getCodigo().equalsIgnoreCase(producto.tienda)) {
            pais = "mx";
        } else {
            pais = "es";
        }
        boolean tablet = isTablet(context);
        // Tablets get the larger width and height from Constantes. The remaining query options are
        // fixed.
        return "https://charts.camelcamelcamel.com/" + pais + "/" + producto.idLogico + "/amazon.png?force=1&zero=0"
                + "&w=" + (tablet ? Constantes.CAMELCAMEL_CHART_TABLET_WIDTH : Constantes.CAMELCAMEL_CHART_WIDTH)
                + "&h=" + (tablet ? Constantes.CAMELCAMEL_CHART_TABLET_HEIGHT : Constantes.CAMELCAMEL_CHART_HEIGHT)
                + "&desired=false&legend=1&ilt=1&tp=all&fo=0";
    }

    // --- Bundles ------------------------------------------------------------------------

    /**
     * Parcelable arrays are stored as such, anything else as a Serializable array.
     */
    public <T> void putArrayToBundle(Bundle bundle, T[] array, String key) {
        // The runtime type of the array decides. A Producto[] counts here if Producto implements
        // Parcelable.
        if (array instanceof Parcelable[]) {
            bundle.putParcelableArray(key, (Parcelable[]) array);
        } else {
            bundle.putSerializable(key, array);
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T[] getArrayFromBundle(Bundle bundle, String key, Class<T> cls) {
        Object value = bundle.get(key);
        // A missing key, or a value that is not an object array, gives null.
        if (!(value instanceof Object[])) {
            return null;
        }
        Object[] source = (Object[]) value;
        // After passing through a parcel, a Parcelable array comes back as Parcelable[]. It is
        // therefore copied into a new array of cls; an element of another type makes cast throw
        // ClassCastException.
        T[] result = (T[]) Array.newInstance(cls, source.length);
        for (int i = 0; i < source.length; i++) {
            result[i] = cls.cast(source[i]);
        }
        return result;
    }

    // --- App ----------------------------------------------------------------------------

    public void requestBackup(Context context) {
        // dataChanged only tells the backup service that data changed; the backup runs later.
        new BackupManager(context).dataChanged();
    }

    /**
     * Removes a store that is no longer supported from the favourite and search store sets.
     */
    public void clearTienda(String codigoTienda, Prefs_ prefs) {
        Set<String> fav = prefs.tiendasFav().get();
        if (fav != null && fav.contains(codigoTienda)) {
            // The set from preferences is copied before removing, because a string set read from
            // SharedPreferences must not be changed in place. Each set is written back only when
            // it held the store.
            Set<String> nuevas = new HashSet<>(fav);
            nuevas.remove(codigoTienda);
            prefs.tiendasFav().put(nuevas);
        }
        Set<String> busqueda = prefs.tiendasBusqueda().get();
        if (busqueda != null && busqueda.contains(codigoTienda)) {
            Set<String> nuevas = new HashSet<>(busqueda);
            nuevas.remove(codigoTienda);
            prefs.tiendasBusqueda().put(nuevas);
        }
    }

    public void settingLocale(Context context, String lang) {
        Locale locale = new Locale(lang);
        // The default locale and the resources' configuration are both updated, so formatters and
        // strings read after this use lang.
        Locale.setDefault(locale);
        Resources res = context.getResources();
        // The current configuration is copied so that only the locale changes.
        Configuration config = new Configuration(res.getConfiguration());
        config.setLocale(locale);
        res.updateConfiguration(config, res.getDisplayMetrics());
    }

    /**
     * Relaunches the app's task from its launcher activity and ends this process, so every
     * singleton and the locale start again.
     */
    public void doRestart() {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The launcher activity's component comes from the package manager.
        // makeRestartActivityTask clears its task and starts it again as the root.
        ComponentName component = launch.getComponent();
        context.startActivity(Intent.makeRestartActivityTask(component));
        // The process is killed right after the start request, so none of the current in-memory
        // state survives.
        Process.killProcess(Process.myPid());
    }

    /**
     * Copies the database to the app's folder on external storage.
     */
    public void writeToSD(Context context) throws IOException {
        File dir = context.getExternalFilesDir(null);
        // getExternalFilesDir returns null when external storage is not mounted.
        if (dir == null) {
            throw new IOException("External storage not available");
        }
        File db = context.getDatabasePath(Constantes.DB_NAME);
        try (InputStream in = new FileInputStream(db);
             OutputStream out = new FileOutputStream(new File(dir, Constantes.DB_NAME))) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }

    /**
     * Fetches the remote configuration and stores its values in the preferences. The callback,
     * when given, receives whether the fetch succeeded.
     */
    public static void readRemoteConfiguration(Context context, final Callback callback) {
        // The application context is kept so that the completion listener holds no reference to an
        // activity.
        final Context appContext = context.getApplicationContext();
        final FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        // The defaults apply to keys that the fetched configuration does not contain.
        Map<String, Object> defaults = new HashMap<>();
        defaults.put("contactMail", "");
        defaults.put("googlePlayUrl", "");
        defaults.put("mostrarSorteoMirobex", false);
        defaults.put("sorteoMirobexURL", "");
        remoteConfig.setDefaultsAsync(defaults);
        // Task listeners added without an executor run on the main thread, so the preferences are
        // written and the callback is called there.
        remoteConfig.fetchAndActivate().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                Prefs_ prefs = new Prefs_(appContext);
                prefs.contactMail().put(remoteConfig.getString("contactMail"));
                prefs.googlePlayUrl().put(remoteConfig.getString("googlePlayUrl"));
                prefs.mostrarSorteoMirobex().put(remoteConfig.getBoolean("mostrarSorteoMirobex"));
                // Preferences are changed only on success; after a failed fetch they keep their
                // earlier values.
                prefs.sorteoMirobexURL().put(remoteConfig.getString("sorteoMirobexURL"));
            } else {
                Log.w(TAG, "Error leyendo la configuración remota", task.getException());
            }
            if (callback != null) {
                // The callback receives a Boolean in both cases.
                callback.callback(task.isSuccessful());
            }
        });
    }

    // --- Network ------------------------------------------------------------------------

    public static String encodeURL(String text) {
        try {
            // URLEncoder turns a space into "+" and reserved characters into %XX; for example, "a
            // b&c" becomes "a+b%26c".
            return URLEncoder.encode(text, Constantes.UTF8_CHARSET);
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported by the platform, so this line is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Wraps a link in the Skimlinks affiliate redirect, tagged with the app's sub id.
     */
    public static String getSkimlinks(String url) {
        // The link is encoded first so that its own ? and & do not break the outer query string.
        return MessageFormat.format(SKIMLINKS_URL, encodeURL(url), Constantes.SUBID_AFFILIADO);
    }

    /**
     * Blocking GET of a page; the body, or null on any error.
     */
    public static String requestURL(String url) {
        // requestURL and requestURLSync both block until httpGet finishes. On Android, network
        // access on the main thread throws NetworkOnMainThreadException, so they must be called
        // from a worker thread.
        return httpGet(url);
    }

    public static String requestURLSync(String url) {
        return httpGet(url);
    }

    /**
     * Reads the Amazon API keys from the maker's server. They stay null when the read fails.
     */
    public static void readAmazonCredentialsFromMirobex() {
        String response = requestURLSync(AMAZON_CREDENTIALS_URL);
        // When the read fails, the current values of AMZ_KEY and AMZ_SECRETKEY are left as they
        // are.
        if (response == null) {
            return;
        }
        try {
            JSONObject json = new JSONObject(response);
            // Both fields are set under sDataLock, so readers that take the same lock see a key
            // and secret from the same response. A missing field becomes null.
            synchronized (Constantes.sDataLock) {
                Constantes.AMZ_KEY = json.optString("key", null);
                Constantes.AMZ_SECRETKEY = json.optString("secret", null);
            }
        } catch (JSONException e) {
            Log.e(TAG, "Error leyendo credenciales: " + response, e);
        }
    }

    /**
     * Follows redirects, also between http and https, which HttpURLConnection does not do alone.
     */
    private static String httpGet(String address) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(address);
            // redirects counts only the hops followed by hand. Each hop opens a new connection
            // with the same timeouts and User-Agent.
            for (int redirects = 0; ; redirects++) {
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(Constantes.HTTP_CONNECT_TIMEOUT));
                connection.setReadTimeout((int) TimeUnit.SECONDS.toMillis(Constantes.HTTP_READ_TIMEOUT));
                // HttpURLConnection follows redirects that keep the same protocol on its own. Only
                // protocol-changing redirects reach the check below with a 3xx code.
                connection.setInstanceFollowRedirects(true);
                connection.setRequestProperty("User-Agent", USER_AGENT);
                int code = connection.getResponseCode();
                String location = connection.getHeaderField("Location");
                if (code >= 300 && code < 400 && location != null && redirects < MAX_REDIRECTS) {
                    // The Location is resolved against the current URL, so a relative path such as
                    // /p/1 keeps the scheme and host.
                    url = new URL(url, location);
                    // The previous connection is closed here. The finally block only closes the
                    // last one.
                    connection.disconnect();
                    continue;
                }
                // Any code outside 2xx gives null. This includes a 3xx with no Location, or one
                // beyond MAX_REDIRECTS.
                if (code < 200 || code >= 300) {
                    Log.w(TAG, "HTTP " + code + " leyendo " + address);
                    return null;
                }
                return readBody(connection);
            }
        } catch (IOException e) {
            Log.e(TAG, "Error leyendo " + address, e);
            return null;
        } finally {
            if (connection != null) {
                // This closes the last connection opened, after a return or an exception.
                connection.disconnect();
            }
        }
    }

    private static String readBody(HttpURLConnection connection) throws IOException {
        String charset = Constantes.UTF8_CHARSET;
        String contentType = connection.getContentType();
        if (contentType != null) {
            // The last charset= parameter found wins, and quotes around it are removed; for
            // example, text/html; charset="ISO-8859-1" gives ISO-8859-1.
            for (String part : contentType.split(";")) {
                part = part.trim();
                if (part.toLowerCase(Locale.ROOT).startsWith("charset=")) {
                    charset = part.substring("charset=".length()).replace("\"", "");
                }
            }
        }
        StringBuilder body = new StringBuilder();
        // An unsupported charset name makes this constructor throw UnsupportedEncodingException.
        // That is an IOException, so httpGet logs it and returns null.
        try (Reader reader = new InputStreamReader(connection.getInputStream(), charset)) {
            char[] buffer = new char[8192];
            int read;
            while ((read = reader.read(buffer)) != -1) {
                body.append(buffer, 0, read);
            }
        }
        return body.toString();
    }
}
