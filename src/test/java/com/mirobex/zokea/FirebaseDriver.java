package com.mirobex.zokea;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.mirobex.zokea.utils.Prefs_;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Runs the app as a new user would for the Firebase tests. Each test gets what a freshly
 * installed app has: the seeded database, no signed-in user and no service singletons left over
 * from an earlier test's application (they live in static fields, which outlive a Robolectric
 * test). WorkManager is set up as the manifest's androidx.startup provider does on a device.
 */
final class FirebaseDriver {

    static final String TOKEN = "FAKE-DEVICE-TOKEN-0000";
    static final String BROWSER = "FAKE-BROWSER-ID-0001";

    private FirebaseDriver() {
    }

    static Context freshInstall() throws Exception {
        FirebaseFirestore.reset();
        Field user = FirebaseAuth.class.getDeclaredField("currentUser");
        user.setAccessible(true);
        user.set(FirebaseAuth.getInstance(), null);
        Context app = RuntimeEnvironment.getApplication();
        NewProcess.start(app);
        return app;
    }

    /** The country chosen in the settings, and the device token the messaging service made. */
    static void spainWithToken(Context app) {
        new Prefs_(app).pais().put("ES");
        app.getSharedPreferences("firebase_iid_standin", Context.MODE_PRIVATE).edit()
                .putString("token", TOKEN).commit();
    }

    static MainActivity_ start() throws Exception {
        MainActivity_ activity = Robolectric.buildActivity(MainActivity_.class).setup().get();
        settle();
        return activity;
    }

    static void open(MainActivity_ activity, int drawerItem) throws Exception {
        activity.onNavigationItemSelected(activity.navigationView.getMenu().findItem(drawerItem));
        settle();
    }

    /** Lets the main looper and the app's background threads finish (bounded). */
    static void settle() throws Exception {
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, 1080, view.getMeasuredHeight());
    }

    /** The shown view whose text is text, or null. */
    static TextView findText(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText()))
            return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /** Clicks the view showing text, or its nearest clickable parent. */
    static void click(View root, String text) throws Exception {
        View view = findText(root, text);
        while (!view.hasOnClickListeners())
            view = (View) view.getParent();
        view.performClick();
        settle();
    }

    static Map<String, Object> document(String path) {
        String[] parts = path.split("/");
        com.google.firebase.firestore.DocumentReference doc =
                FirebaseFirestore.getInstance().collection(parts[0]).document(parts[1]);
        for (int i = 2; i < parts.length; i += 2)
            doc = doc.collection(parts[i]).document(parts[i + 1]);
        return doc.get().getResult().getData();
    }

    static java.util.List<com.google.firebase.firestore.DocumentSnapshot> collection(String path) {
        String[] parts = path.split("/");
        com.google.firebase.firestore.CollectionReference col = FirebaseFirestore.getInstance().collection(parts[0]);
        for (int i = 1; i < parts.length; i += 2)
            col = col.document(parts[i]).collection(parts[i + 1]);
        return col.get().getResult().getDocuments();
    }
}
