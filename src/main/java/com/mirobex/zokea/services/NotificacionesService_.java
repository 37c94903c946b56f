/*
 * Generated singleton subclass that wires up the notification service. getInstance_ builds it once
 * from the application context, fills every injected field and then calls updateBean. Its override
 * of createNewNotification moves that method onto a background executor.
 */
package com.mirobex.zokea.services;

import android.app.NotificationManager;
import android.content.Context;

import com.mirobex.zokea.Application_;
import com.mirobex.zokea.entities.Producto;
import com.mirobex.zokea.services.tiendas.TiendaInterface;
import com.mirobex.zokea.utils.Analytics_;
import com.mirobex.zokea.utils.Prefs_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class NotificacionesService_ extends NotificacionesService {
  private Context context_;

  private NotificacionesService_(Context context) {
      context_ = context;
  }

  public static NotificacionesService_ getInstance_(Context context) {
      if (instance_ == null) {
          // Clears the current view-change notifier while the bean is built and restores it
          // afterwards, leaving the caller's notifier as it was.
          OnViewChangedNotifier previousNotifier_ = OnViewChangedNotifier.replaceNotifier(null);
          instance_ = new NotificacionesService_(context.getApplicationContext());
          instance_.init_();
          OnViewChangedNotifier.replaceNotifier(previousNotifier_);
      }
      return instance_;
  }

  private static NotificacionesService_ instance_;

  private NotificacionesService_(Context context, Object rootFragment) {
      context_ = context;
      rootFragment_ = rootFragment;
  }

  private void init_() {
      prefs = new Prefs_(context_);
      notificationManager = ((NotificationManager) context_.getSystemService(Context.NOTIFICATION_SERVICE));
      app = Application_.getInstance();
      emailService = EmailService_.getInstance_(context_);
      remoteDatabaseService = RemoteDatabaseService_.getInstance_(context_);
      utilsService = UtilsService_.getInstance_(context_);
      analytics = Analytics_.getInstance_(context_);
      // Called last because it reads app and prefs, which must be injected first.
      updateBean();
  }

  private Object rootFragment_;

  @Override
  void createNewNotification(final Context context, final Producto producto, final TiendaInterface tienda, final String tickerText, final String contentTitle, final String contentText, final String bigMessage) {
      // The task has an empty id and serial and no delay, so several alerts may run at once, which
      // is why getNotificationId is synchronized. Any throwable goes to the default uncaught
      // handler rather than being dropped.
      BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

          @Override
          public void execute() {
              try {
                  NotificacionesService_.super.createNewNotification(context, producto, tienda, tickerText, contentTitle, contentText, bigMessage);

              } catch (Throwable e) {
                  Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
              }
          }
      }
      );
  }

}
