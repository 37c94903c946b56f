package com.mirobex.zokea;

import android.content.Context;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.mirobex.zokea.services.EmailService_;
import com.mirobex.zokea.services.NotificacionesService_;
import com.mirobex.zokea.services.RemoteDatabaseService_;
import com.mirobex.zokea.services.UtilsService_;
import com.mirobex.zokea.services.tiendas.TiendasService;
import com.mirobex.zokea.services.tiendas.TiendasService_;
import com.mirobex.zokea.utils.Analytics_;

import java.lang.reflect.Field;

/**
 * On a device each start of the app is a new process: the singleton beans are built afresh on
 * the new application, and the manifest's androidx.startup provider initialises WorkManager.
 * Robolectric keeps static fields from one test to the next and creates no content provider at
 * start, so a test that starts the app calls this first: the singletons are dropped, and the
 * test's application gets its own WorkManager (default configuration, work database in memory).
 */
final class NewProcess {

    private NewProcess() {
    }

    static void start(Context context) throws ReflectiveOperationException {
        for (Class<?> bean : new Class<?>[]{UtilsService_.class, RemoteDatabaseService_.class, EmailService_.class,
                TiendasService_.class, NotificacionesService_.class, Analytics_.class}) {
            Field instance = bean.getDeclaredField("instance_");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // The store lists are built once per process, for the country chosen then.
        TiendasService.tiendas = null;
        TiendasService.tiendasAmazon = null;
        Configuration configuration = new Configuration.Builder().build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(context.getApplicationContext(), configuration,
                new WorkManagerTaskExecutor(configuration.getTaskExecutor()), true));
    }
}
