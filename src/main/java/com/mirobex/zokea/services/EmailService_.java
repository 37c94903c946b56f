/*
 * Subclass that gives EmailService its threading. Both send methods are queued on
 * BackgroundExecutor and then run the superclass body. callbackOnUi is posted to the main thread
 * through UiThreadExecutor. getInstance_ hands out one shared instance built on the application
 * context.
 */
package com.mirobex.zokea.services;

import android.content.Context;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class EmailService_
        extends EmailService {

    private Context context_;
    private Object rootFragment_;
    private static EmailService_ instance_;

    private EmailService_(Context context) {
        context_ = context;
    }

    private EmailService_(Context context, Object rootFragment) {
        context_ = context;
        rootFragment_ = rootFragment;
    }

    /**
     * Lazy singleton on the application context.
     */
    public static EmailService_ getInstance_(Context context) {
        if (instance_ == null) {
            // The notifier is cleared while the instance is built, so the singleton does not
            // attach to any view being set up at that moment. The previous notifier is put back
            // afterwards.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new EmailService_(context.getApplicationContext());
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    @Override
    public void sendAlerta(final Context context, final String to, final String mensaje, final String nombreProducto,
                           final String nombreCorto, final String imagenUrl, final String url, final String tienda) {
        // The empty id and serial and the zero delay mean the task starts as soon as a worker is
        // free and is not serialized with other tasks.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    EmailService_.super.sendAlerta(context, to, mensaje, nombreProducto, nombreCorto, imagenUrl, url, tienda);
                } catch (Throwable e) {
                    // Any Throwable from the body goes to the default uncaught-exception handler,
                    // so it is not silently lost on the worker thread.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void sendCodigoEmail(final Context context, final String to, final String codigo,
                                final UtilsService.Callback onSent, final UtilsService.Callback onError) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    EmailService_.super.sendCodigoEmail(context, to, codigo, onSent, onError);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    void callbackOnUi(final UtilsService.Callback callback, final Object param) {
        // The callback is posted to the main looper rather than run inline, so it runs after the
        // work the main thread is doing now.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                EmailService_.super.callbackOnUi(callback, param);
            }
        }, 0L);
    }
}
