/*
 * Subclass that provides the shared RemoteDatabaseService instance and fills its inherited prefs
 * field. getInstance_ builds it once on the application context and calls init_ straight away, so
 * prefs is set before anyone receives the object. Later calls return the same instance and ignore
 * their context.
 */
package com.mirobex.zokea.services;

import android.content.Context;

import com.mirobex.zokea.utils.Prefs_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class RemoteDatabaseService_
        extends RemoteDatabaseService {

    private Context context_;
    private Object rootFragment_;
    private static RemoteDatabaseService_ instance_;

    private RemoteDatabaseService_(Context context) {
        context_ = context;
    }

    private RemoteDatabaseService_(Context context, Object rootFragment) {
        context_ = context;
        rootFragment_ = rootFragment;
    }

    /**
     * Lazy singleton on the application context, so no Activity is kept.
     */
    public static RemoteDatabaseService_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new RemoteDatabaseService_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    /**
     * Called only from getInstance_, right after construction.
     */
    private void init_() {
        prefs = new Prefs_(context_);
    }
}
