/*
 * Hosts the app's drawer menu and one content container (R.id.fContent) where screens are swapped,
 * and routes each incoming intent (notification taps, shared links, browser-extension broadcasts,
 * wishlist links) to the right screen. onCreate reads the launch intent, starts anonymous Firebase
 * sign-in, seeds and normalizes preferences and purges products of listed stores. The
 * AndroidAnnotations hook updateViews then wires the drawer, starts the periodic offer read and
 * calls initView, which picks the first screen from the extras. Screens go through showFragment
 * and replaceFragment, which tag each fragment by class name and reuse an existing back-stack
 * entry of that class. On tablets, showFragmentInTablet hands content to the home fragment held in
 * weakHome, and attachBaseContext applies the stored language before anything else runs.
 */
package com.mirobex.zokea;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.transition.Explode;
import androidx.transition.Fade;
import androidx.transition.Slide;
import androidx.transition.TransitionInflater;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.appinvite.AppInviteInvitation;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.notbytes.barcode_reader.BarcodeReaderActivity;
import com.mirobex.zokea.entities.Oferta;
import com.mirobex.zokea.entities.Pais;
import com.mirobex.zokea.entities.Producto;
import com.mirobex.zokea.fragments.AboutFragment;
import com.mirobex.zokea.fragments.DebugFragment;
import com.mirobex.zokea.fragments.DetalleFragment;
import com.mirobex.zokea.fragments.HomeFragment;
import com.mirobex.zokea.fragments.HomeTabletFragment;
import com.mirobex.zokea.fragments.ImportarListaDeseosFragment;
import com.mirobex.zokea.fragments.ListadoTiendasFragment;
import com.mirobex.zokea.fragments.ListasFragment;
import com.mirobex.zokea.fragments.OfertasFragment;
import com.mirobex.zokea.fragments.PreferenceFragment;
import com.mirobex.zokea.fragments.ProcesandoURLFragment;
import com.mirobex.zokea.fragments.SearchFragment;
import com.mirobex.zokea.fragments.SorteoMirobexFragment;
import com.mirobex.zokea.fragments.SyncFragment;
import com.mirobex.zokea.services.RemoteDatabaseService;
import com.mirobex.zokea.services.UtilsService;
import com.mirobex.zokea.services.tiendas.TiendaAmazonAbstract;
import com.mirobex.zokea.services.tiendas.TiendasEnum;
import com.mirobex.zokea.services.tiendas.TiendasService;
import com.mirobex.zokea.utils.Analytics;
import com.mirobex.zokea.utils.Constantes;
import com.mirobex.zokea.utils.Prefs_;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import net.gotev.speech.Speech;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EActivity
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Request code that onActivityResult matches to log the ids of sent invitations, or the
     * failure code when the result is not RESULT_OK.
     */
    public static final int REQUEST_INVITE = 8888;
    /**
     * Request code for the barcode reader; onActivityResult shows the captured raw value in a
     * toast when data is present.
     */
    private static final int BARCODE_READER_ACTIVITY_REQUEST = 7654;
    private static final String TAG = "MainActivity";
    /**
     * Bound by the generated subclass; updateViews registers this activity as its item listener
     * and updateMenu toggles item visibility on its menu.
     */
    @ViewById(R.id.navigation_view)
    public NavigationView navigationView;

    /**
     * Used for the drawer toggle and as the anchor view of every snackbar; onBackPressed and
     * onResume check it for null before use.
     */
    @ViewById(R.id.drawer_layout)
    public DrawerLayout drawer;
    /**
     * Set from the launch intent in onCreate and replaced in onNewIntent; initView reads both to
     * decide which screen to open, and extras may be null for a plain launch.
     */
    Bundle extras;
    String action;
    /**
     * Null until a user exists; the anonymous sign-in callback in onCreate fills it on success.
     */
    FirebaseUser currentUser;

    TiendasService tiendasService;

    /**
     * Normally injected, but attachBaseContext may create it first when it is still null, because
     * the locale must be read from it before the rest of setup.
     */
    @Pref
    Prefs_ prefs;

    private static final String FRAGMENT_TAG = "FRAGMENT_MAIN";

    @Bean
    RemoteDatabaseService remoteDatabaseService;

    @Bean
    UtilsService utilsService;

    @Bean
    Analytics analytics;


    /**
     * Weak so this activity does not keep a replaced home fragment alive; tablet routing calls
     * get() and falls back to a full-screen fragment when it returns null.
     */
    WeakReference<HomeFragment> weakHome = null;

    /**
     * Full offer list from the last completed read; null when the read failed or returned
     * something that is not a List. Saved in onSaveInstanceState together with ofertasNuevas.
     */
    public Oferta[] ofertas;
    /**
     * Offers whose fechaAlta is later than prefs.lastOfertaViewTimestamp; null when none are newer
     * or when offer loading is disabled for the current settings.
     */
    public Oferta[] ofertasNuevas;

    /**
     * The drawer item shown as checked, kept so it can be unchecked when initializeFragment or a
     * drawer selection checks another item.
     */
    MenuItem currentItemChecked;

    /**
     * Set true in onCreate, so the auto-update-disabled snackbar in updateViews can show on each
     * creation of the activity.
     */
    private boolean showSnackbarAutoUpdate;
    /**
     * initOfertas starts no read while this is true; the read callback sets it while it processes
     * the result and clears it afterwards.
     */
    boolean loadingOfertas = false;
    /**
     * Holds the pending task that re-runs initOfertas; the read callback replaces it and onDestroy
     * cancels it.
     */
    private Timer timerOfertas;
    private FirebaseRemoteConfig mFirebaseRemoteConfig;
    private FirebaseAuth mAuth;
    Intent intent;

    //Para recibir las urls mandadas desde la extension
    private BroadcastReceiver mReceiver;
    /**
     * Matches the "RECEIVED_URL_FROM_EXTENSION" action; the receiver is registered in onResume and
     * unregistered in onPause, so broadcasts are handled only while the activity is in the
     * foreground.
     */
    private IntentFilter mIntentFilter;


    /**
     * Primary toolbar: installs it as the action bar and attaches the drawer toggle.
     */
    public void updateToolbar(Toolbar toolbar) {
        updateToolbar(toolbar, null, false);
    }

    /**
     * Secondary toolbar: installs it as the action bar without a drawer toggle.
     */
    public void updateSecondaryToolbar(Toolbar toolbar) {
        updateToolbar(toolbar, null, true);
    }

    /**
     * Makes the toolbar the action bar with its title hidden, gives it a 4dp shadow on phones and
     * none on tablets, and for primary toolbars links the drawer to it through an
     * ActionBarDrawerToggle.
     */
    public void updateToolbar(Toolbar toolbar, String toolbarTitle, boolean secondary) {

        setSupportActionBar(toolbar);
        // get a reference to the action bar and initialize it
        if (getSupportActionBar() == null) {
            return;
        }

        getSupportActionBar().setDisplayShowTitleEnabled(false);

        if (!utilsService.isTablet(this)) {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setElevation(4.0f);
            }
            // View elevation exists only from API 21; on older phones only the action bar
            // elevation is applied.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                toolbar.setElevation(4.0f);
            }
        } else {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setElevation(0f);
            }
        }

        // Only primary toolbars get the hamburger toggle; secondary toolbars are left with
        // whatever navigation icon they already have.
        if (!secondary) {
            ActionBarDrawerToggle toggle =
                    new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            // Toggle icon color follows the theme: white in dark mode, the primary color
            // otherwise.
            toggle.getDrawerArrowDrawable().setColor(getResources().getColor(utilsService.isDarkMode(this) ? R.color.white : R.color.colorPrimary));
            drawer.setDrawerListener(toggle);
            // syncState makes the icon match whether the drawer is currently open or closed;
            // without it the icon can show the wrong state after setup.
            toggle.syncState();
        }
    }



    /**
     * Runs once views are bound. Order matters: the drawer listener and orientation come first,
     * then the offer read, then initView picks the screen, updateMenu hides items that do not
     * apply, and the intro tutorial comes last.
     */
    @AfterViews
    void updateViews() {
        Log.d(TAG, "updateViews");
        // Attach the listener to the AppCompatActivity


        navigationView.setNavigationItemSelectedListener(this);
        Log.d(TAG, "PREFS :" + prefs.getSharedPreferences().toString());

        // Tablets are locked to landscape and phones to portrait, matching the two-pane and
        // single-pane layouts that the rest of the routing assumes.
        if (utilsService.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        }

        // Shown only when automatic updates are off; its action opens PreferenceFragment so the
        // user can turn them back on.
        if (showSnackbarAutoUpdate && !prefs.actualizarAuto().get()) {
            Snackbar snackbar = Snackbar.make(drawer, R.string.home_update_desactivado, Snackbar.LENGTH_LONG);
            snackbar.setAction(R.string.activar, v -> {
                showFragment(PreferenceFragment.newInstance());
            });
            snackbar.show();
        }

        // A read starts only when no offer list is held yet; later reads come from the timer chain
        // in initOfertas.
        if (ofertas == null) {
            initOfertas();
        }

        initView();
        updateMenu();

        // The flag is stored before the tutorial opens, so the tutorial is shown on a single
        // launch even if it is closed early.
        if (!prefs.tutorialPrincipal().get()) {
            prefs.tutorialPrincipal().put(true);
            utilsService.showTutorial(this, Constantes.TUTORIAL_INTRO, null);
        }
    }



    /**
     * Reads offers only when the home-promotions pref is on, no read is in progress and the
     * country pref equals Pais.ESPANA's code (case-insensitive). Otherwise it only clears
     * ofertasNuevas and leaves ofertas untouched.
     */
    public void initOfertas() {
        if (prefs.mostrarPromocionesNuevaEnHome().get() && !loadingOfertas && prefs.pais().get().equalsIgnoreCase(Pais.ESPANA.getCodigo())) {
            Log.d(TAG, "Leyendo ofertas");
            remoteDatabaseService.readOfertas(result -> {
                loadingOfertas = true;
                // Both arrays are cleared first, so a null or non-List result leaves them null
                // rather than holding the previous read.
                this.ofertasNuevas = null;
                this.ofertas = null;
                if (result != null && result instanceof List) {
                    // The elements must be Oferta instances for toArray into an Oferta[] to
                    // succeed.
                    this.ofertas = (Oferta[]) ((List) result).toArray(new Oferta[]{});
                    if (this.ofertas != null && this.ofertas.length > 0) {
                        List<Oferta> ofertasNuevas = new ArrayList<>();
                        for (final Oferta oferta : this.ofertas) {
                            // An offer counts as new only if fechaAlta is set and later than the
                            // stored timestamp. Example: timestamp 1000 with offers dated 900,
                            // 1500 and null keeps only the one dated 1500.
                            if (oferta.fechaAlta != null && oferta.fechaAlta.toDate().getTime() > prefs.lastOfertaViewTimestamp().get()) {
                                ofertasNuevas.add(oferta);
                            }
                        }
                        if (!ofertasNuevas.isEmpty()) {
                            this.ofertasNuevas = ofertasNuevas.toArray(new Oferta[]{});

                            // Only a visible home fragment is told to reload its offers; other
                            // screens read the arrays when they next need them.
                            if (getVisibleFragment() instanceof HomeFragment) {
                                ((HomeFragment) getVisibleFragment()).loadOfertas();
                            }
                        }
                    }
                }

                loadingOfertas = false;

                // Each completed read starts a new Timer that calls initOfertas again after 300000
                // ms. Timer runs its task on its own thread, not the main thread. The new Timer
                // replaces the one before it, so one chain runs per activity; onDestroy cancels
                // it, and a read that ends after that schedules nothing.
                if (timerOfertas != null) {
                    timerOfertas.cancel();
                }
                if (!isDestroyed()) {
                    timerOfertas = new Timer();
                    timerOfertas.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            initOfertas();
                        }
                    }, TimeUnit.MINUTES.toMillis(5));
                }
            });
        } else {
            // With loading disabled no offer counts as new, while the last full list in ofertas is
            // kept.
            this.ofertasNuevas = null;
        }
    }

    /**
     * Chooses the first screen from the extras, testing keys in a fixed order: change_daily_offer,
     * from_notification with url, from_notification with url_buy, device_paired,
     * send_from_extension, url_wishlist, id_producto, then a share action, then a plain launch.
     * Most branches place the home fragment first so the target opens on top of it and Back
     * returns home.
     */
    public void initView() {
        Log.d(TAG, "initView");
        if (extras != null && extras.containsKey("change_daily_offer")) {

            // Home is installed before the store picker so the dialog has a screen behind it.
            initializeFragment();

            //Cogemos la tienda seleccionada...
            List<TiendaAmazonAbstract> tiendasOfertaDia = tiendasService.getTiendasAmazon();
            // Single-choice list with no preselection (-1); picking a store saves its code as the
            // daily-offers store and opens that store's offers; returning true accepts the choice.
            new MaterialDialog.Builder(this)
                    .title(R.string.customtabs_seleccione_tienda)
                    .items(tiendasOfertaDia)
                    .theme(utilsService.getDialogTheme(this))
                    .itemsCallbackSingleChoice(-1, (dialog, itemView, which, text) -> {
                        prefs.tiendasOfertasDiaAmazon().put(tiendasOfertaDia.get(which).getCodigo().getCodigo());
                        openAmazonDailyOffers();
                        return true;
                    })
                    .show();


        } else if (extras != null && extras.containsKey("from_notification") && extras.containsKey("url")) {
            //Abrimos la notificacion si hay una url
            if (extras.containsKey("notification_id")) {
                //Quitamos la notificacion
                Long notificationId = extras.getLong("notification_id");
                // The notification id arrives as a long and is cancelled with intValue, which
                // keeps the low 32 bits; for an id such as 42 the value is unchanged.
                NotificationManager notificationManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                notificationManager.cancel(notificationId.intValue());
            }
            // The link is opened in the in-app browser after home is installed, so closing the
            // browser lands on home.
            String url = extras.getString("url");

            initializeFragment();

            utilsService.openInternalBrowser(this, url);
        } else if (extras != null && extras.containsKey("from_notification") && extras.containsKey("url_buy")) {
            //Abrimos la notificacion con la url de compra
            if (extras.containsKey("notification_id")) {
                //Quitamos la notificacion
                Long notificationId = extras.getLong("notification_id");
                NotificationManager notificationManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                notificationManager.cancel(notificationId.intValue());
            }

            // Same handling as the url case, using the purchase link instead.
            String url = extras.getString("url_buy");

            initializeFragment();

            utilsService.openInternalBrowser(this, url);
        } else if (extras != null && extras.containsKey("device_paired")) {
            // Pairing a device only needs the home screen.
            initializeFragment();
        } else if (extras != null && extras.containsKey("send_from_extension")) {
            //Si se ha mandado desde la extension de browser
            String url = extras.getString("url");
            // The link sent from the browser extension is processed in a ProcesandoURLFragment
            // dialog shown over home.
            initializeFragment();
            showDialogFragment(ProcesandoURLFragment.newInstance(url, true));
        } else if (extras != null && extras.containsKey("url_wishlist")) {
            //Si se ha pinchado sobre una notificacion de una lista de deseos de amazon
            ImportarListaDeseosFragment importarListaDeseosFragment = ImportarListaDeseosFragment.newInstance(
                    extras.getString("url_wishlist"),
                    TiendaAmazonAbstract.newInstance(this, TiendasEnum.fromCodigo(extras.getString("tienda"))));
            // The importer is built first with the wishlist link and the store resolved from the
            // "tienda" code, then shown in the tablet pane or full screen after home is placed.
            initializeFragment();

            showFragmentAnyDevice(importarListaDeseosFragment, null);

        } else if (extras != null && extras.containsKey("id_producto")) {
            //Si se ha pinchado sobre una notificacion

            if (extras.containsKey("notification_id")) {
                //Quitamos la notificacion
                Long notificationId = extras.getLong("notification_id");
                NotificationManager notificationManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                notificationManager.cancel(notificationId.intValue());
            }
            // The product id is read as a Serializable Long.
            Long idProducto = (Long) extras.getSerializable("id_producto");

            // The stack is emptied so the product screen is not stacked on whatever was open
            // before.
            clearBackStack();

            //En tablet mostramos la pantalla del producto
            if (utilsService.isTablet(this)) {
                // On tablets the home fragment opens the product in its own detail pane; on phones
                // the detail screen goes on top of home.
                showFragment(HomeFragment.newInstanceWithInitialProducto(idProducto));
            } else {
                initializeFragment();
                showFragment(DetalleFragment.newInstance(idProducto, null, null));
            }
        } else {
            // For shared content the link is looked up in "url", then in a package-specific share
            // extra, then in EXTRA_TEXT. A fixed Spanish share prefix is removed so only the link
            // is parsed.
            if (Intent.ACTION_SEND.equals(action)) {

                Log.d(TAG, "Intent recibido con extras: " + extras.toString());

                Uri uri = null;

                if (extras.containsKey("url")) {
                    uri = Uri.parse(extras.getString("url")
                            //Quitamos el texto de mandar desde Ebay...
                            .replace("Mira esto en eBay "
                                    , ""));
                } else if (extras.containsKey("com.alibaba.aliexpresshd.share.FB_CONTENT_URL")) {
                    uri = Uri.parse(extras.getString("com.alibaba.aliexpresshd.share.FB_CONTENT_URL"));
                } else if (extras.containsKey(Intent.EXTRA_TEXT)) {
                    uri = Uri.parse(extras.getString(Intent.EXTRA_TEXT).replace("Mira esto en eBay "
                            , ""));
                }

                // When none of the three keys is present, no fragment is shown here.
                if (uri != null) {
                    Log.d(TAG, "URI recibido: " + uri);
                    // The received link is logged to analytics before processing starts.
                    analytics.logAddProductFromExternal(uri.toString());
                    initializeFragment();
                    showDialogFragment(ProcesandoURLFragment.newInstance(uri.toString(), true));
                }

            } else {
                // A plain launch with no matching extras opens the home screen.
                initializeFragment();
            }
        }

    }

    /**
     * Uses the saved daily-offers store code; when none is saved it picks one from the country
     * pref (Spain, UK or USA map to TiendasEnum.AMAZON_ESPANA, AMAZON_UK or AMAZON_USA, anything
     * else to AMAZON_ESPANA) and saves it, so later calls reuse the same store. Example: country
     * UK with nothing saved stores and opens AMAZON_UK.
     */
    private void openAmazonDailyOffers() {
        String tiendaSeleccionada;
        if (TextUtils.isEmpty(prefs.tiendasOfertasDiaAmazon().get())) {
            if (Pais.ESPANA.equals(Pais.fromCodigo(prefs.pais().get()))) {
                tiendaSeleccionada = TiendasEnum.AMAZON_ESPANA.getCodigo();
                prefs.tiendasOfertasDiaAmazon().put(TiendasEnum.AMAZON_ESPANA.getCodigo());
            } else if (Pais.UK.equals(Pais.fromCodigo(prefs.pais().get()))) {
                tiendaSeleccionada = TiendasEnum.AMAZON_UK.getCodigo();
                prefs.tiendasOfertasDiaAmazon().put(TiendasEnum.AMAZON_UK.getCodigo());
            } else if (Pais.USA.equals(Pais.fromCodigo(prefs.pais().get()))) {
                tiendaSeleccionada = TiendasEnum.AMAZON_USA.getCodigo();
                prefs.tiendasOfertasDiaAmazon().put(TiendasEnum.AMAZON_USA.getCodigo());
            } else {
                tiendaSeleccionada = TiendasEnum.AMAZON_ESPANA.getCodigo();
                prefs.tiendasOfertasDiaAmazon().put(TiendasEnum.AMAZON_ESPANA.getCodigo());
            }

        } else {
            tiendaSeleccionada = prefs.tiendasOfertasDiaAmazon().get();
        }
        // The cast needs the store registered for that code to be a TiendaAmazonAbstract.
        TiendaAmazonAbstract tiendaAmazonAbstract = ((TiendaAmazonAbstract) tiendasService.getTienda(TiendasEnum.fromCodigo(tiendaSeleccionada)));
        // The offers URL is built from a string resource filled with the store host, then passed
        // through getURLAff before opening in the in-app browser.
        String url = tiendaAmazonAbstract.getURLAff(getString(R.string.url_ofertas_amazon_es, tiendaAmazonAbstract.getHost()));
        utilsService.openInternalBrowserOfertasDia(this, url);
    }

    /**
     * Uses its own transaction and commits it at once; see the overload for how duplicates are
     * handled.
     */
    private void replaceFragment(Fragment fragment) {
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = supportFragmentManager.beginTransaction();
        replaceFragment(supportFragmentManager, transaction, fragment);
        transaction.commit();
    }

    /**
     * Tags every fragment by its class name so one back-stack entry per class exists.
     */
    private void replaceFragment(FragmentManager supportFragmentManager, FragmentTransaction transaction, Fragment fragment) {

        String tag = fragment.getClass().getName();
        // Pops every entry above the most recent entry tagged with this class, leaving it on top;
        // returns true only if something was popped. Example: stack [Home, Search, Settings] and a
        // new SearchFragment pops Settings, Search shows again and the new instance is never
        // added.
        boolean fragmentPopped = supportFragmentManager.popBackStackImmediate(tag, 0);

        // Below API 21 the fragment gets a slide enter and explode exit; the second
        // setEnterTransition replaces the inflated one.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) //API 21
        {
            fragment.setSharedElementEnterTransition(TransitionInflater.from(this).inflateTransition(R.transition.default_transition));
            fragment.setEnterTransition(TransitionInflater.from(this).inflateTransition(R.transition.default_transition));
            fragment.setEnterTransition(new Slide());
            fragment.setExitTransition(new Explode());
        }

        // A fragment of this class already present (popped to or on top) is reused as it is, so
        // arguments of the new instance are not applied; only otherwise is the new fragment placed
        // and recorded under its tag.
        if (!fragmentPopped && supportFragmentManager.findFragmentByTag(tag) == null) { //fragment not in back stack, create it.
            transaction.replace(R.id.fContent, fragment, tag);
            transaction.addToBackStack(tag);
        }
    }

    /**
     * Resets to the home screen without a snackbar message.
     */
    public void initializeFragment() {
        initializeFragment(null);
    }

    /**
     * Empties the back stack, shows a new home fragment and remembers it in weakHome for tablet
     * routing, optionally shows message, and marks the products item as the checked drawer item.
     */
    public void initializeFragment(String message) {
        clearBackStack();
        HomeFragment homeFragment = HomeFragment.newInstance();
        weakHome = new WeakReference<>(homeFragment);
        showFragment(homeFragment);

        if (message != null) {
            Snackbar snackbar = Snackbar.make(drawer, message, Snackbar.LENGTH_SHORT);
            snackbar.show();
        }

        // The products item is checked and the previously checked item unchecked, so only one item
        // shows as selected.
        MenuItem menuItem = navigationView.getMenu().findItem(R.id.nav_productos);
        menuItem.setChecked(true);

        if (currentItemChecked != null) {
            currentItemChecked.setChecked(false);
        }
        currentItemChecked = menuItem;
    }

    /**
     * Shows the home screen after a product was added, telling home which id was inserted. Phones
     * start from an empty stack and show message in a snackbar; tablets keep their stack and open
     * the product's detail in the right pane.
     */
    public void initializeFragmentProductAdded(String message, long id) {

        if (!utilsService.isTablet(this)) {
            clearBackStack();
        }

        //En tablets, hay que mantener nuestra navegavilidad siempre en el home
        if (utilsService.isTablet(this)) {
            HomeFragment homeFragment = null;

            // The existing home is reused when still alive so it is updated in place; otherwise a
            // new one is created, remembered and shown.
            if (weakHome != null && weakHome.get() != null) {
                homeFragment = weakHome.get();
                homeFragment.productInserted(id);
                homeFragment.loadListas();
            } else {
                homeFragment = HomeFragment.newInstance();
                weakHome = new WeakReference<>(homeFragment);
                homeFragment.productInserted(id);
                showFragment(homeFragment);
            }

            showFragmentInTablet(DetalleFragment.newInstance(id, null, null), message);
        } else {
            HomeFragment homeFragment = HomeFragment.newInstance();
            homeFragment.productInserted(id);
            showFragment(homeFragment);

            if (message != null) {
                Snackbar snackbar = Snackbar.make(drawer, message, Snackbar.LENGTH_LONG);
                snackbar.show();
            }
        }
    }

    /**
     * An already running instance receives later intents here; the new extras and action replace
     * the fields and initView routes them just as on creation.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Log.d(TAG, "Tratando nuevo intent: " + intent.toString());
        //Cogemos nuestros extras del intent
        extras = intent.getExtras();
        action = intent.getAction();
        initView();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The offer arrays are saved only when a full list exists.
        if (ofertas != null) {
            utilsService.putArrayToBundle(savedInstanceState, ofertas, "ofertas");
            utilsService.putArrayToBundle(savedInstanceState, ofertasNuevas, "ofertasNuevas");
        }
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Runs after attachBaseContext, so the locale and prefs are already set. Besides reading the
     * launch intent it creates the extension receiver, stores the instance token, starts anonymous
     * sign-in, fixes language and country-dependent prefs, and cleans stores before the UI is
     * built.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate: " + this);
        super.onCreate(savedInstanceState);

        Log.d(TAG, "getSharedPreferences: " + prefs.getSharedPreferences().getAll().toString());


        intent = getIntent();
        extras = intent.getExtras();
        action = intent.getAction();

        //Broadcast con la url mandada desde la extension: la abrimos en AddFromBrowserActivity
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "Recibido broadcast RECEIVED_URL_FROM_EXTENSION : " + intent.getStringExtra("url"));
                final Intent intentEnvio = new Intent(MainActivity.this, AddFromBrowserActivity_.class);
                intentEnvio.putExtra("url", intent.getStringExtra("url"));
                startActivity(intentEnvio);

            }
        };
        mIntentFilter = new IntentFilter("RECEIVED_URL_FROM_EXTENSION");

        // The token is stored in prefs.firebaseInstanceID; the listener is tied to this activity,
        // so the Tasks API drops it when the activity stops.
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(this, instanceIdResult -> {
            String newToken = instanceIdResult.getToken();
            Log.e("newToken", newToken);
            prefs.firebaseInstanceID().put(newToken);
            Log.e("newToken new value", prefs.firebaseInstanceID().get());
        });

        // Init speech recognizer
        Speech.init(this, getPackageName());


        // Anonymous sign-in runs only when no user exists; success updates currentUser and failure
        // shows a toast.
        mAuth = FirebaseAuth.getInstance();
        // Check auth on Activity start
        currentUser = mAuth.getCurrentUser();
        if (currentUser == null) {
            mAuth.signInAnonymously()
                    .addOnCompleteListener(this, task -> {
                        if (task.isSuccessful()) {
                            // Sign in success, update UI with the signed-in user's information
                            Log.d(TAG, "signInAnonymously:success");
                            currentUser = mAuth.getCurrentUser();
                        } else {
                            // If sign in fails, display a message to the user.
                            Log.w(TAG, "signInAnonymously:failure", task.getException());
                            Toast.makeText(MainActivity.this, "Authentication failed.",
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
        }


        // When no language is stored it is derived from the system locale: a language containing
        // "es" gives "es", one containing "en" gives "en", anything else falls back to "es".
        // Example: "fr" is stored as "es".
        if (TextUtils.isEmpty(prefs.idioma().get())) {
            //Cualquier variante de castellano la forzamos a 'es'
            String language = getResources().getConfiguration().locale.getLanguage();
            if (language != null && language.contains("es")) {
                prefs.idioma().put("es");
            } else if (language != null && language.contains("en")) {
                prefs.idioma().put("en");
            } else {
                prefs.idioma().put("es");
            }
        }

        // When the country changed since stores were configured, store search, favourites and the
        // daily-offers store are reset and the new country is recorded. Example: pais "uk" with
        // tiendasConfigPais "es" triggers the reset once.
        if (!prefs.pais().get().equalsIgnoreCase(prefs.tiendasConfigPais().get())) {
            prefs.tiendasBusqueda().put(null);
            prefs.tiendasFav().put(new HashSet<>());
            prefs.tiendasOfertasDiaAmazon().put(null);
            prefs.tiendasConfigPais().put(prefs.pais().get());
        }
        utilsService.updateAndroidSecurityProvider(this);


        showSnackbarAutoUpdate = true;

        // put(get()) writes the current value, or its declared default when none is stored, so the
        // key exists in the preferences file.
        prefs.notificacionEnviarOrdenador().put(prefs.notificacionEnviarOrdenador().get());

        //Solo se hace una vez
        if (!prefs.prefsInitialized().get()) {
            prefs.notificacionesOfertas().put(prefs.notificacionesOfertas().get());
            prefs.prefsInitialized().put(prefs.notificacionesOfertas().get());
            prefs.logged().put(prefs.logged().get());
            prefs.lastAmazonRequest().put(prefs.lastAmazonRequest().get());
            prefs.amazonRequestThrottle().put(prefs.amazonRequestThrottle().get());
            prefs.tiendasFav().put(prefs.tiendasFav().get());
            prefs.jobId().put(prefs.jobId().get());
            prefs.jobIdPrioritario().put(prefs.jobIdPrioritario().get());
            prefs.mostrarNotificacionActualizando().put(prefs.mostrarNotificacionActualizando().get());
            prefs.actualizarSoloWifi().put(prefs.actualizarSoloWifi().get());
            prefs.actualizarAuto().put(prefs.actualizarAuto().get());
            prefs.tiempoActualizacion().put(prefs.tiempoActualizacion().get());
            prefs.tiempoActualizacionPrioritarios().put(prefs.tiempoActualizacionPrioritarios().get());
            prefs.notificacionesOfertas().put(prefs.notificacionesOfertas().get());
            prefs.ordenHome().put(prefs.ordenHome().get());
            prefs.notificacionGlobalBajadaPrecio().put(prefs.notificacionGlobalBajadaPrecio().get());
            prefs.notificacionGlobalDisponibilidad().put(prefs.notificacionGlobalDisponibilidad().get());
            prefs.tutorialBrowserVisto().put(prefs.tutorialBrowserVisto().get());
            prefs.umbralNotificacion().put(prefs.umbralNotificacion().get());
            prefs.pais().put(prefs.pais().get());
            prefs.idioma().put(prefs.idioma().get());
            prefs.umbralNotificacion().put(prefs.umbralNotificacion().get());
            prefs.prefsInitialized().put(true);
        }

        UtilsService.readRemoteConfiguration(this, null);

        // Language and country are attached to crash reports as custom keys.
        FirebaseCrashlytics.getInstance().setCustomKey("idioma", prefs.idioma().get());
        FirebaseCrashlytics.getInstance().setCustomKey("pais", prefs.pais().get());

        utilsService.createNotificationsChannel(getApplicationContext());
        if (utilsService.isDebug()) {
            Toast.makeText(this, "Modo DEBUG activo", Toast.LENGTH_SHORT).show();
        }
        // The false argument is passed on to showDialogNovedades as is.
        utilsService.showDialogNovedades(this, false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setupStatusBar();
        }


        // Runs on every creation, not once per version.
        updateVersion();
    }

    /**
     * Makes the status bar transparent with content laid out beneath it, on API 21 and later.
     */
    public void setupStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();

            // clear FLAG_TRANSLUCENT_STATUS flag:
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            // finally change the color
            window.setStatusBarColor(Color.TRANSPARENT);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            // setSystemUiVisibility sets the whole flag set, so on API 23+ the value written here
            // is what remains: dark icons in light mode, no flags in dark mode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                View decor = getWindow().getDecorView();
                //Fondo oscuro el status bar en oscuro, icon blanco
                if (!utilsService.isDarkMode(this)) {
                    decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                } else {
                    decor.setSystemUiVisibility(0);
                }
            }
        }
    }

    /**
     * On every start, each listed store is cleared through clearTienda, then products whose TIENDA
     * is one of these codes or one further code are deleted, as are products with a null nombre.
     */
    void updateVersion() {
        //Limpiamos las tiendas que ya no se soportan y sus productos
        String tiendas[] = new String[]{"DVDGO", "CASADELLIBRO", "TPOINFORMATICA", "ALIEXPRESS", "ALIEXPRESSUSA", "ALTERNATE", "THEPHONEHOUSE", "DEALEXTREME", "GEARBESTES", "MINIINTHEBOX", "GEARBEST", "WALMART", "BESTBUY", "ARGOS", "COOLMOD", "HPSTORE_ES", "OPIRATA"};
        for (String tienda : tiendas) {
            utilsService.clearTienda(tienda, prefs);
        }
        for (Producto producto : Producto.find(Producto.class, "TIENDA IN ('DVDGO','CASADELLIBRO','TPOINFORMATICA','ALIEXPRESS','ALIEXPRESSUSA','ALTERNATE','THEPHONEHOUSE','DEALEXTREME','GEARBESTES','MINIINTHEBOX','GEARBEST','WALMART','BESTBUY','ARGOS','COOLMOD','HPSTORE_ES','OPIRATA','ELCORTEINGLES')")) {
            producto.delete();
        }

        for (Producto producto : Producto.find(Producto.class, "nombre is null")) {
            producto.delete();
        }


    }


    /**
     * The draw item is shown only when its pref is on and the country is Pais.ESPANA; the log item
     * only in debug builds; the offers item only for Pais.ESPANA.
     */
    private void updateMenu() {
        navigationView.getMenu().findItem(R.id.nav_mirobex).setVisible(prefs.mostrarSorteoMirobex().get() && Pais.ESPANA == Pais.fromCodigo(prefs.pais().get()));
        navigationView.getMenu().findItem(R.id.nav_log).setVisible(utilsService.isDebug());
        navigationView.getMenu().findItem(R.id.nav_ofertas).setVisible(Pais.ESPANA == Pais.fromCodigo(prefs.pais().get()));
    }

    /**
     * Returns the first fragment in the support manager's list that is visible, or null. Child
     * fragments are not searched.
     */
    @Nullable
    public Fragment getVisibleFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        List<Fragment> fragments = fragmentManager.getFragments();
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment != null && fragment.isVisible())
                    return fragment;
            }
        }
        return null;
    }

    /**
     * Back is handled in order: close an open drawer; let a visible home fragment consume it
     * (popBackStack returns true when it did); pop the visible fragment's child stack; confirm
     * exit when one entry is left; otherwise use the default behaviour.
     */
    @Override
    public void onBackPressed() {
        if (drawer != null && drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            boolean backOk = true;

            Fragment currentFragment = getVisibleFragment();
            if (currentFragment != null && currentFragment instanceof HomeFragment) {
                backOk = !((HomeFragment) currentFragment).popBackStack();
                //Si consumido el back no cerramos la actividad
            }

            if (backOk) {

                if (currentFragment != null && currentFragment.isVisible() && currentFragment.getChildFragmentManager() != null && currentFragment.getChildFragmentManager().getBackStackEntryCount() > 0) {
                    currentFragment.getChildFragmentManager().popBackStack();
                } else {
                    //Si solo queda una pantalla, avisamos de que se cerrara la app
                    if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
                        new MaterialDialog.Builder(this)
                                .title(getString(R.string.home_salir, getString(R.string.app_name)))
                                .content(R.string.home_cerrar_app)
                                .positiveText(R.string.cerrar)
                                .positiveColor(getResources().getColor(R.color.colorAccent))
                                .onPositive((dialog, which) -> {
                                    finish();
                                })
                                .negativeText(R.string.cancelar)
                                .onNegative((dialog, which) -> {
                                    dialog.dismiss();
                                }).show();
                    } else {
                        //Nos vamos para atras
                        //Ponemos el boton de back por defecto
                        super.onBackPressed();
                    }
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A barcode result is handled only when data is present; its raw value is shown in a
        // toast.
        if (requestCode == BARCODE_READER_ACTIVITY_REQUEST && data != null) {
            Barcode barcode = data.getParcelableExtra(BarcodeReaderActivity.KEY_CAPTURED_BARCODE);
            Toast.makeText(this, barcode.rawValue, Toast.LENGTH_SHORT).show();
        } else if (requestCode == REQUEST_INVITE) {
            if (resultCode == RESULT_OK) {
                // Get the invitation IDs of all sent messages
                String[] ids = AppInviteInvitation.getInvitationIds(resultCode, data);
                for (String id : ids) {
                    Log.d(TAG, "onActivityResult: sent invitation " + id);
                }
            } else {
                Log.e(TAG, "No se ha podido enviar la invitación code:" + resultCode + ", data: " + (data != null ? data.getExtras() : ""));
            }
        }
    }


    /**
     * Sets fragment only for screens that always open full screen; cases that open a pane, dialog
     * or browser do it themselves and leave fragment null. The handler always returns true and
     * closes the drawer.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        Fragment fragment = null;

        switch (id) {
            case R.id.nav_ofertas_dia:
                openAmazonDailyOffers();
                break;
            case R.id.nav_productos:
                // Tablets put HomeTabletFragment through tablet routing; phones get a full-screen
                // HomeFragment.
                if (utilsService.isTablet(this)) {
                    showFragmentInTablet(HomeTabletFragment.newInstance(), null);
                } else {
                    fragment = HomeFragment.newInstance();
                }

                break;
            case R.id.nav_search:
                showFragmentAnyDevice(SearchFragment.newInstance(), null);
                break;
            case R.id.nav_add:
                fragment = ListadoTiendasFragment.newInstance();
                if (utilsService.isTablet(this)) {
                    // On tablets this cast requires ListadoTiendasFragment to be a DialogFragment,
                    // or it throws ClassCastException. The same applies to SorteoMirobexFragment
                    // on 10-inch tablets.
                    showDialogFragment((DialogFragment) fragment);
                    fragment = null;
                }
                break;
            case R.id.nav_import:
                showFragmentAnyDevice(ImportarListaDeseosFragment.newInstance(), null);
                break;
            case R.id.nav_sync:
                showFragmentAnyDevice(SyncFragment.newInstance(), null);
                break;
            case R.id.nav_ofertas:
                showFragmentAnyDevice(OfertasFragment.newInstance(), null);
                break;
            case R.id.nav_listas:
                showFragmentAnyDevice(ListasFragment.newInstance(), null);
                break;
            case R.id.nav_settings:
                showFragmentAnyDevice(PreferenceFragment.newInstance(), null);
                break;
            case R.id.nav_mirobex:
                fragment = SorteoMirobexFragment.newInstance();
                // Size decides how the draw screen opens: a dialog when isTablet10 is true, the
                // tablet pane when isTablet7 is true, full screen otherwise.
                if (utilsService.isTablet10(this)) {
                    showDialogFragment((DialogFragment) fragment);
                    fragment = null;
                } else if (utilsService.isTablet7(this)) {
                    showFragmentInTablet(fragment , null);
                    fragment = null;
                }
                break;
            case R.id.nav_help:
                fragment = AboutFragment.newInstance();
                if (utilsService.isTablet(this)) {
                    showFragmentInTablet(fragment, "");
                    fragment = null;
                }
                break;
            case R.id.nav_log:
                fragment = DebugFragment.newInstance();
                break;
            default:
                break;
        }
        // Only screens left in fragment are shown through showFragment.
        if (fragment != null) {
            showFragment(fragment);
        }

        //Marcamos el item seleccionado, salvo las ofertas del dia que se abren fuera
        if (id != R.id.nav_ofertas_dia) {
            item.setChecked(true);

            if (currentItemChecked != null) {
                currentItemChecked.setChecked(false);
            }

            currentItemChecked = item;
        }

        drawer.closeDrawer(GravityCompat.START);

        return true;

    }


    /**
     * Tablets show the fragment through the home fragment's pane; phones show it full screen.
     */
    public void showFragmentAnyDevice(Fragment fragment, String title) {
        if (utilsService.isTablet(this)) {
            showFragmentInTablet(fragment, title);
        } else {
            showFragment(fragment);
        }
    }

    /**
     * Metodo para que tablet muestre en la pantalla de la derecha el contenido del fragment mostrado en el home
     *
     * @param fragment
     */
    public void showFragmentInTablet(Fragment fragment, String title) {
        // A HomeFragment always replaces the whole content; other fragments go into the live
        // home's pane, or full screen when weakHome holds no live home.
        if (fragment instanceof HomeFragment) {
            showFragment(fragment);
        } else if (weakHome != null && weakHome.get() instanceof HomeFragment) {
            weakHome.get().loadFragmentInTablet(fragment);
        } else {
            showFragment(fragment);
        }
    }

    /**
     * All full-screen screens pass through replaceFragment, so its reuse-by-class rule applies.
     */
    public void showFragment(Fragment fragment) {
        replaceFragment(fragment);
    }

    /**
     * On phones with API 21+, sets fade transitions on both screens and shares six views by their
     * transition names, so each must be non-null and named. On tablets the detail goes to the pane
     * without animation.
     */
    public void showDetailFragment(DetalleFragment fragment, View observableView, View transitionImage, View transitionTitulo, View transitionPrecio, View transitionCodigo, View transitionDescuento, View transitionBar) {

        if (utilsService.isTablet(this)) {
            showFragmentInTablet(fragment, null);
        } else {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();

            Fragment currentFragment = getVisibleFragment();
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP && currentFragment != null) {
                currentFragment.setSharedElementReturnTransition(TransitionInflater.from(this).inflateTransition(R.transition.default_transition));
                currentFragment.setExitTransition(TransitionInflater.from(this).inflateTransition(android.R.transition.fade));
                currentFragment.setReturnTransition(TransitionInflater.from(this).inflateTransition(android.R.transition.fade));

                // The inflated exit transition is a Fade; observableView is excluded so it does
                // not fade while the other views do.
                if (currentFragment.getExitTransition() != null) {
                    ((Fade) currentFragment.getExitTransition()).excludeTarget(observableView, true);
                }
                fragment.setSharedElementEnterTransition(TransitionInflater.from(this).inflateTransition(R.transition.default_transition));
                fragment.setEnterTransition(TransitionInflater.from(this).inflateTransition(android.R.transition.fade));
                fragment.setExitTransition(TransitionInflater.from(this).inflateTransition(android.R.transition.fade));


                transaction
                        .addSharedElement(transitionBar, transitionBar.getTransitionName())
                        .addSharedElement(transitionCodigo, transitionCodigo.getTransitionName())
                        .addSharedElement(transitionDescuento, transitionDescuento.getTransitionName())
                        .addSharedElement(transitionPrecio, transitionPrecio.getTransitionName())
                        .addSharedElement(transitionTitulo, transitionTitulo.getTransitionName())
                        .addSharedElement(transitionImage, transitionImage.getTransitionName());
                transaction.addToBackStack(fragment.getClass().getName());
            }
            replaceFragment(fragmentManager, transaction, fragment);
            transaction.commit();
        }
    }

    /**
     * Each dialog is shown under the tag "dialog" in a new transaction.
     */
    public void showDialogFragment(DialogFragment dialogFragment) {
        dialogFragment.show(getSupportFragmentManager().beginTransaction(), "dialog");
    }


    /**
     * Content is laid out behind a translucent status bar, on API 21 and later.
     */
    public void hideStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();

        // A drawer left open when the activity was paused is closed on return.
        if (drawer != null) {
            if (drawer.isDrawerOpen(GravityCompat.START)) {
                drawer.closeDrawer(GravityCompat.START);
            }
        }

        //Receptor para poder recibir las urls mandadas desde la extension
        ContextCompat.registerReceiver(this, mReceiver, mIntentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

    }

    /**
     * popBackStack is queued rather than immediate, so the count stays the same while looping and
     * one pop is queued per entry. Example: 3 entries queue 3 pops, leaving the stack empty once
     * they run.
     */
    void clearBackStack() {
        FragmentManager fm = getSupportFragmentManager();
        for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
            fm.popBackStack();
        }
    }

    public void updateListHome(Long listaId) {
        // A home already in the stack is brought back by showFragment without the new argument,
        // so the list is then selected on it.
        if (!(getVisibleFragment() instanceof HomeFragment)) {
            showFragment(HomeFragment.newInstance(listaId));
        }
        // Whichever home is visible at this point is asked to select listaId.
        if (getVisibleFragment() instanceof HomeFragment) {
            ((HomeFragment) getVisibleFragment()).selectList(listaId);
        }
    }

    /**
     * Refreshes the product's row only when home is visible; other screens are left alone.
     */
    public void updateProductList(Producto producto) {
        if (getVisibleFragment() instanceof HomeFragment) {
            ((HomeFragment) getVisibleFragment()).updateAdapterByProduct(producto);
        }
    }

    /**
     * After a removal only the visible home's spinner is refreshed.
     */
    public void updateProductListRemoved(Producto producto) {
        if (getVisibleFragment() instanceof HomeFragment) {
            ((HomeFragment) getVisibleFragment()).updateSpinner();
        }
    }

    @Override
    protected void onPause() {
        // Pairs with the registration in onResume.
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
        }
        super.onPause();
    }

    /**
     * This shuts down the Speech instance set up in onCreate, and the offers' next read.
     */
    @Override
    protected void onDestroy() {
        // Shutdown text-to-speech
        Speech.getInstance().shutdown();
        if (timerOfertas != null) {
            timerOfertas.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    /**
     * Records the moment the activity stops; initOfertas compares fechaAlta with it, so offers
     * added before this moment no longer count as new on the next read.
     */
    @Override
    protected void onStop() {
        super.onStop();
        prefs.lastOfertaViewTimestamp().put(new Date().getTime());
    }

    /**
     * Called before onCreate, when injected fields may not be set yet, so prefs is created here if
     * null. The base context gets the stored language and is then wrapped by ViewPump.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        if (prefs == null) {
            prefs = new Prefs_(newBase);
        }
        super.attachBaseContext(ViewPumpContextWrapper.wrap(wrap(newBase, new Locale(prefs.idioma().get()))));
    }

    /**
     * Applies language to the context: API 24+ sets a one-entry LocaleList as the process default
     * and builds a configuration context; API 17 to 23 builds a configuration context; older
     * versions update the resources in place.
     */
    public static ContextWrapper wrap(Context context, Locale language) {
        Resources res = context.getResources();
        Configuration configuration = res.getConfiguration();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            configuration.setLocale(language);
            LocaleList localeList = new LocaleList(language);
            LocaleList.setDefault(localeList);
            configuration.setLocales(localeList);
            context = context.createConfigurationContext(configuration);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            configuration.setLocale(language);
            context = context.createConfigurationContext(configuration);
        } else {
            configuration.locale = language;
            res.updateConfiguration(configuration, res.getDisplayMetrics());
        }
        return new ContextWrapper(context);
    }

    /**
     * Switches only when lang is non-empty and differs from the first system locale's language,
     * also setting the JVM default Locale. Example: system "en" with lang "es" switches; lang "en"
     * returns a wrapper over the unchanged context.
     */
    public static ContextWrapper changeLang(Context context, String lang) {
        Configuration configuration = context.getResources().getConfiguration();
        Locale sysLocale = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            sysLocale = configuration.getLocales().get(0);
        } else {
            sysLocale = configuration.locale;
        }

        if (!lang.equals("") && !sysLocale.getLanguage().equals(lang)) {
            Locale locale = new Locale(lang);
            Locale.setDefault(locale);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                configuration.setLocale(locale);
            } else {
                configuration.locale = locale;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                context = context.createConfigurationContext(configuration);
            } else {
                context.getResources().updateConfiguration(configuration, context.getResources().getDisplayMetrics());
            }
        }

        return new ContextWrapper(context);
    }
}
