package com.mirobex.zokea;

import android.content.Context;

import androidx.appcompat.app.AppCompatDelegate;

import com.mirobex.zokea.utils.Constantes;
import com.mirobex.zokea.utils.Prefs_;
import com.orm.SugarContext;

import org.androidannotations.annotations.EApplication;

/**
 * Opens the Sugar database and applies the stored theme when the process starts.
 */
@EApplication
public class Application extends android.app.Application {

    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        SugarContext.init(this);
        applyTema(new Prefs_(this).tema().get());
    }

    /**
     * The night mode chosen in the settings is not kept by AppCompat across process starts.
     */
    private void applyTema(String tema) {
        if (Constantes.PREF_TEMA_DARK.equals(tema)) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else if (Constantes.PREF_TEMA_LIGHT.equals(tema)) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        } else if (Constantes.PREF_TEMA_SISTEMA.equals(tema)) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        }
    }

    public static Context getAppContext() {
        return appContext;
    }
}
