package com.mirobex.zokea;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.work.Configuration;

import com.mirobex.zokea.utils.Constantes;
import com.mirobex.zokea.utils.Prefs_;
import com.orm.SugarContext;

import org.androidannotations.annotations.EApplication;

/**
 * Opens the Sugar database and applies the stored theme when the process starts. WorkManager
 * starts from the manifest's start-up provider, or on its first use where no provider runs.
 */
@EApplication
public class Application extends android.app.Application implements Configuration.Provider {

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

    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }

    public static Context getAppContext() {
        return appContext;
    }
}
