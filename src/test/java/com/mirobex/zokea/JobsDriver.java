/*
 * Static helpers that drive the app from Robolectric tests. They start MainActivity_, walk the
 * drawer to the settings screen, click, type and choose in preference dialogs, and accept the
 * latest MaterialDialog. They also seed and reload Producto rows, set the fake network and read
 * posted notifications. runWork starts WorkManager's enqueued work at once, then uses waitFor to
 * poll the work database until each started spec shows a period start. Nearly every action ends
 * with idle(), which drains the main looper so posted UI callbacks settle before the test reads
 * state.
 */
package com.mirobex.zokea;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.ListPreference;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.navigation.NavigationView;
import com.mirobex.zokea.entities.Producto;
import com.mirobex.zokea.fragments.PreferenceFragment;
import com.mirobex.zokea.services.tiendas.TiendasService_;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

/** Drives the app as a user and as the system do, for the jobs' tests. */
final class JobsDriver {

    /**
     * Tag the androidx preference library gives the dialog fragment it shows for a clicked
     * preference; type and choose look the dialog up by it in the settings fragment's parent
     * manager.
     */
    static final String PREFERENCE_DIALOG = "androidx.preference.PreferenceFragment.DIALOG";

    /**
     * Private constructor, so the class is used only through its static helpers.
     */
    private JobsDriver() {
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static ActivityController<MainActivity_> start(Intent intent) {
        // setup() takes the activity through create, start, resume and visible; the idle then lets
        // work posted during startup run. The controller is returned so tests can drive later
        // lifecycle steps.
        ActivityController<MainActivity_> controller = Robolectric.buildActivity(MainActivity_.class, intent).setup();
        idle();
        return controller;
    }

    /** The drawer's Settings item. */
    static PreferenceFragment openSettings(MainActivity_ activity) {
        NavigationView nav = activity.findViewById(R.id.navigation_view);
        activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_settings));
        idle();
        // The cast assumes that selecting Settings leaves a PreferenceFragment as the visible
        // fragment; anything else throws ClassCastException.
        return (PreferenceFragment) activity.getVisibleFragment();
    }

    static void click(PreferenceFragment settings, String key) {
        // findPreference returns null for an unknown key, so a wrong key throws
        // NullPointerException here. The idle lets the dialog or value change caused by the click
        // land.
        settings.findPreference(key).performClick();
        idle();
    }

    /** Types into a text setting's dialog and presses OK. */
    static void type(PreferenceFragment settings, String key, String text) {
        click(settings, key);
        // The dialog fragment is looked up only after click() has idled, because the transaction
        // that shows it is committed asynchronously.
        AlertDialog dialog = (AlertDialog) ((DialogFragment) settings.getParentFragmentManager().findFragmentByTag(PREFERENCE_DIALOG)).getDialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText(text);
        // Pressing the positive button is what makes the preference dialog store the text; setText
        // alone only changes the field.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Picks a value in a list setting's dialog. */
    static void choose(PreferenceFragment settings, String key, String value) {
        click(settings, key);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) settings.getParentFragmentManager().findFragmentByTag(PREFERENCE_DIALOG)).getDialog();
        // The position comes from the preference's entry values, so value must be one of those
        // values, not a shown label; findIndexOfValue gives -1 when it is absent.
        int index = ((ListPreference) settings.findPreference(key)).findIndexOfValue(value);
        dialog.getListView().performItemClick(null, index, index);
        idle();
    }

    static MaterialDialog latestDialog() {
        // ShadowDialog keeps the last dialog shown in the test; the cast fails if that dialog is
        // not a MaterialDialog.
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    static void accept() {
        latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
        idle();
    }

    /** A product the user added from the store's page, then stored with its own price and stock. */
    static Producto producto(String url, double price, boolean disponible) throws Exception {
        // Asks the store service for the store that handles url and takes the first product it
        // returns for that page, as adding from the store's page would. Price and stock are then
        // overwritten and saved, so the test fixes the stored state whatever the page gave.
        Producto p = TiendasService_.getInstance_(app()).getTiendaByURL(url).getProductos(url).get(0);
        p.price = price;
        p.disponible = disponible;
        p.save();
        return p;
    }

    static Producto reload(Producto p) {
        // Reads a fresh row by id, so changes made by work or services become visible; the passed
        // object itself is not updated.
        return Producto.findById(Producto.class, p.getId());
    }

    static List<WorkInfo> works(String tag) throws Exception {
        // get() blocks on the future until WorkManager's database answers.
        return WorkManager.getInstance(app()).getWorkInfosByTag(tag).get();
    }

    static WorkSpec spec(WorkInfo info) {
        // Reads the raw WorkSpec row, which holds scheduling fields such as periodStartTime that
        // WorkInfo does not expose.
        return WorkManagerImpl.getInstance(app()).getWorkDatabase().workSpecDao().getWorkSpec(info.getId().toString());
    }

    /** The system runs the tag's enqueued periodic work, as when its time comes; waits for its end. */
    static void runWork(String tag) throws Exception {
        List<String> ids = new ArrayList<>();
        for (WorkInfo info : works(tag)) {
            // Only ENQUEUED work is started; running, blocked or finished work is neither started
            // nor waited on.
            if (info.getState() == WorkInfo.State.ENQUEUED) {
                ids.add(info.getId().toString());
                WorkManagerImpl.getInstance(app()).startWork(info.getId().toString());
            }
        }
        // A zero periodStartTime counts as not yet run. With no enqueued work the supplier stays
        // null, so the wait uses all its rounds and then returns.
        waitFor(() -> {
            for (String id : ids) {
                if (WorkManagerImpl.getInstance(app()).getWorkDatabase().workSpecDao().getWorkSpec(id).periodStartTime == 0) {
                    return null;
                }
            }
            return ids.isEmpty() ? null : true;
        });
    }

    /** type: a ConnectivityManager.TYPE_ network, or -1 for none. */
    static void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A negative type clears the active network, so the app sees no connection. Otherwise it
        // is a connected, available network of that type with subtype 0.
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    static List<Notification> notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** The alert titled titleRes in the app's language (Spanish since its first start), not the device's. */
    static Notification notification(int titleRes) {
        // The copy changes only the locale, so the title resolves from the Spanish resources while
        // the app's own configuration stays as it is.
        Configuration spanish = new Configuration(app().getResources().getConfiguration());
        spanish.setLocale(new Locale("es"));
        String title = app().createConfigurationContext(spanish).getString(titleRes);
        // Returns the first notification whose EXTRA_TITLE equals that text; notifications without
        // a title are skipped, and null means none matched.
        for (Notification n : notifications()) {
            CharSequence t = n.extras.getCharSequence(Notification.EXTRA_TITLE);
            if (t != null && t.toString().equals(title)) {
                return n;
            }
        }
        return null;
    }

    /** Polls, idling the main looper, for at most 20 seconds. */
    static <T> T waitFor(Supplier<T> what) throws InterruptedException {
        // 200 rounds with a 100 ms sleep give the 20 seconds. The looper is idled before each
        // check so posted results arrive. After the last round it returns null instead of failing,
        // so callers must assert the result themselves.
        for (int i = 0; i < 200; i++) {
            idle();
            T t = what.get();
            if (t != null) {
                return t;
            }
            Thread.sleep(100);
        }
        return null;
    }

    static void idle() {
        // Runs the tasks on the main looper that are due now; tasks delayed to a later time stay
        // queued.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
