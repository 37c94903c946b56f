/*
 * Lazily builds one process-wide Analytics_ and wires in its shop service. getInstance_ creates
 * the instance on the first call from the application context, so it holds no activity, and init_
 * assigns tiendasService before the instance is returned.
 */
package com.mirobex.zokea.utils;

import android.content.Context;

import com.mirobex.zokea.services.tiendas.TiendasService_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class Analytics_
    extends Analytics
{

    private static Analytics_ instance_;
    private Context context_;
    private Object rootFragment_;

    private Analytics_(Context context) {
        super(context);
        context_ = context;
    }

    private Analytics_(Context context, Object rootFragment) {
        super(context);
        context_ = context;
        rootFragment_ = rootFragment;
    }

    public static Analytics_ getInstance_(Context context) {
        if (instance_ == null) {
            // The view-change notifier is cleared during construction and restored afterwards,
            // which leaves the caller's notifier as it was.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new Analytics_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        tiendasService = TiendasService_.getInstance_(context_);
    }



}
