/*
 * Subclass that wires up TiendasService's collaborators and serves it as a single process-wide
 * instance. getInstance_ builds it once from the application context. init_ then fills prefs, the
 * notification and utility services, and the context the base class uses for its stores.
 * updateProduct is moved onto a background thread, so callers return at once and their callbacks
 * run off the calling thread.
 */
package com.mirobex.zokea.services.tiendas;

import android.content.Context;

import com.mirobex.zokea.entities.Producto;
import com.mirobex.zokea.services.NotificacionesService_;
import com.mirobex.zokea.services.UtilsService;
import com.mirobex.zokea.services.UtilsService_;
import com.mirobex.zokea.utils.Prefs_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class TiendasService_ extends TiendasService {

    private Object rootFragment_;

    private Context context_;

    private TiendasService_(Context context_) {
        this.context_ = context_;
    }

    private TiendasService_(Context context_, Object rootFragment_) {
        this.context_ = context_;
        this.rootFragment_ = rootFragment_;
    }

    public static TiendasService_ getInstance_(Context context_) {
        if (instance_ == null) {
            // Any active OnViewChangedNotifier is swapped for null during construction and put
            // back afterwards.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // The application context is kept; later calls ignore their argument and return this
            // same instance.
            instance_ = new TiendasService_(context_.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private static TiendasService_ instance_;

    private void init_() {
        prefs = new Prefs_(context_);
        notificacionesService = NotificacionesService_.getInstance_(context_);
        utilsService = UtilsService_.getInstance_(context_);
        context = context_;
    }

    @Override
    public void updateProduct(final Producto p, final UtilsService.Callback callback, final UtilsService.ErrorCallback error) {
        // The task runs with no delay, and the base updateProduct, including its callbacks,
        // executes on the executor's thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    TiendasService_.super.updateProduct(p, callback, error);
                } catch (Throwable e) {
                    // Anything escaping the base method goes to the default uncaught handler
                    // instead of ending silently on the worker thread.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

}
