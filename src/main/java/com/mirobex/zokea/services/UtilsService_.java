/*
 * Provides a single app-wide UtilsService: getInstance_ builds it once from the application
 * context, sets the inherited prefs and context fields in init_, and returns the same object on
 * later calls. showError is overridden so that the parent's implementation always runs as a task
 * on the UI thread.
 */
package com.mirobex.zokea.services;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.mirobex.zokea.utils.Prefs_;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class UtilsService_
        extends UtilsService {

    private Context context_;
    private Object rootFragment_;
    private static UtilsService_ instance_;

    private UtilsService_(Context context) {
        context_ = context;
    }

    private UtilsService_(Context context, Object rootFragment) {
        context_ = context;
        rootFragment_ = rootFragment;
    }

    public static UtilsService_ getInstance_(Context context) {
        if (instance_ == null) {
            // The view notifier is cleared while the instance is built and then restored, so
            // construction leaves the caller's notifier unchanged.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // The application context is used so the long-lived instance does not hold on to an
            // Activity.
            instance_ = new UtilsService_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        prefs = new Prefs_(context_);
        context = context_;
    }

    @Override
    public void showError(final Fragment fragment, final String message) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                UtilsService_.super.showError(fragment, message);
            }
        }, 0L);
    }
}
