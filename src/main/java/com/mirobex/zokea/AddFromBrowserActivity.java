package com.mirobex.zokea;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.mirobex.zokea.fragments.ProcesandoURLFragment;
import com.mirobex.zokea.utils.Prefs_;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.Locale;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.sharedpreferences.Pref;

/**
 * Window with no content of its own that processes a url sent from a browser (the extension
 * broadcast, its notification or the custom tab action) in ProcesandoURLFragment, shown as a
 * dialog over whatever was on screen. The dialogs finish it when the user cancels or goes back to
 * the browser.
 */
@EActivity
public class AddFromBrowserActivity extends AppCompatActivity {

    private static final String TAG = "AddFromBrowserActivity";

    @Pref
    Prefs_ prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a recreation the retained dialog is restored by the fragment manager.
        if (savedInstanceState == null) {
            processIntent(getIntent());
        }
    }

    /**
     * The notification starts this activity with CLEAR_TOP|SINGLE_TOP, so a later url may arrive
     * here instead of in onCreate.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        processIntent(intent);
    }

    /**
     * The url comes in the "url" extra, or as shared text. Without one there is nothing to do.
     */
    void processIntent(Intent intent) {
        String url = intent.getStringExtra("url");
        if (TextUtils.isEmpty(url)) {
            url = intent.getStringExtra(Intent.EXTRA_TEXT);
        }
        Log.d(TAG, "URL recibida: " + url);

        if (TextUtils.isEmpty(url)) {
            finish();
            return;
        }
        showDialogFragment(ProcesandoURLFragment.newInstance(url, false));
    }

    /**
     * Every dialog is shown under the same "dialog" tag, as in MainActivity.
     */
    public void showDialogFragment(DialogFragment dialogFragment) {
        dialogFragment.show(getSupportFragmentManager().beginTransaction(), "dialog");
    }

    /**
     * Same language handling as MainActivity: the injected prefs do not exist yet here.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        if (prefs == null) {
            prefs = new Prefs_(newBase);
        }
        super.attachBaseContext(ViewPumpContextWrapper.wrap(MainActivity.wrap(newBase, new Locale(prefs.idioma().get()))));
    }
}
