package com.mirobex.zokea;

import static com.mirobex.zokea.JobsDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.net.ConnectivityManager;

import androidx.work.WorkInfo;

import com.mirobex.zokea.entities.Producto;
import com.mirobex.zokea.fragments.PreferenceFragment;
import com.mirobex.zokea.jobs.BackgroundJobBase;
import com.mirobex.zokea.services.tiendas.TiendasService_;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.TimeUnit;

import standin.StandIns;

/** Automatic updates: the two periodic works that Settings schedules, their runs and changes. */
@RunWith(RobolectricTestRunner.class)
public class ScheduledUpdateTest {

    private static final String TECLADO = "https://www.pccomponentes.com/teclado-mecanico-tecla-k1";
    private static final String RATON = "https://www.pccomponentes.com/raton-optico-punto";

    @Before
    public void newProcess() throws Exception {
        StandIns.start();
        NewProcess.start(app());
    }

    @Test
    public void settingsScheduleBothWorksAndEachUpdatesItsProducts() throws Exception {
        MainActivity_ activity = start(new Intent()).get();
        Producto prioritario = producto(TECLADO, 100d, true);
        prioritario.prioritario = true;
        prioritario.save();
        Producto regular = producto(RATON, 20d, true);

        openSettings(activity);

        assertEquals(TimeUnit.MINUTES.toMillis(30), interval(BackgroundJobBase.PRIORITY_JOB_TAG));
        assertEquals(TimeUnit.MINUTES.toMillis(120), interval(BackgroundJobBase.REGULAR_JOB_TAG));
        runWork(BackgroundJobBase.PRIORITY_JOB_TAG);
        assertEquals(79.90, reload(prioritario).price, 0.001);
        assertEquals(20d, reload(regular).price, 0.001);
        assertNotNull(waitFor(() -> notification(R.string.notificaciones_baja_precio_title)));
        runWork(BackgroundJobBase.REGULAR_JOB_TAG);
        assertEquals(12.49, reload(regular).price, 0.001);
    }

    @Test
    public void anAmazonProductIsUpdatedOnceInItsStoresBatch() throws Exception {
        MainActivity_ activity = start(new Intent()).get();
        String url = "https://www.amazon.es/dp/B0STANDES4";
        Producto teclado = TiendasService_.getInstance_(app()).getTiendaByURL(url).getProductos(url).get(0);
        // A user of long standing: the product's id is past 127.
        teclado.setId(200L);
        teclado.price = 100d;
        teclado.save();
        openSettings(activity);

        runWork(BackgroundJobBase.REGULAR_JOB_TAG);
        assertEquals(89.90, reload(teclado).price, 0.001);
        assertEquals(1, reload(teclado).getPrecios().size());
    }

    @Test
    public void runsSkipWithoutWifiWhenWifiOnlyAndWithoutConnection() throws Exception {
        MainActivity_ activity = start(new Intent()).get();
        Producto prioritario = producto(TECLADO, 100d, true);
        prioritario.prioritario = true;
        prioritario.save();
        Producto regular = producto(RATON, 20d, true);
        PreferenceFragment settings = openSettings(activity);

        click(settings, "actualizarSoloWifi");
        network(ConnectivityManager.TYPE_MOBILE);
        runWork(BackgroundJobBase.PRIORITY_JOB_TAG);
        click(settings, "actualizarSoloWifi");
        network(-1);
        runWork(BackgroundJobBase.REGULAR_JOB_TAG);

        assertEquals(100d, reload(prioritario).price, 0.001);
        assertEquals(20d, reload(regular).price, 0.001);
    }

    @Test
    public void switchingOffCancelsAndANewIntervalReschedules() throws Exception {
        PreferenceFragment settings = openSettings(start(new Intent()).get());

        click(settings, "actualizarAuto");
        assertEquals(WorkInfo.State.CANCELLED, works(BackgroundJobBase.PRIORITY_JOB_TAG).get(0).getState());
        assertEquals(WorkInfo.State.CANCELLED, works(BackgroundJobBase.REGULAR_JOB_TAG).get(0).getState());

        click(settings, "actualizarAuto");
        choose(settings, "tiempoActualizacionPrioritarios", "60");
        assertEquals(TimeUnit.MINUTES.toMillis(60), interval(BackgroundJobBase.PRIORITY_JOB_TAG));
        assertEquals(TimeUnit.MINUTES.toMillis(120), interval(BackgroundJobBase.REGULAR_JOB_TAG));
    }

    /** The interval of the tag's one enqueued work. */
    private static long interval(String tag) throws Exception {
        List<WorkInfo> infos = works(tag);
        WorkInfo enqueued = null;
        for (WorkInfo info : infos) {
            if (info.getState() == WorkInfo.State.ENQUEUED) {
                assertNull(tag + " enqueued twice", enqueued);
                enqueued = info;
            }
        }
        assertNotNull(tag + " enqueued", enqueued);
        return spec(enqueued).intervalDuration;
    }
}
