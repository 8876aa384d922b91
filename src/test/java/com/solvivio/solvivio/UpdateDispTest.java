/*
 * Robolectric tests of the UpdateDisp service. On start it stores offset and disp in the
 * preferences and asks for GPS updates every offset seconds. On each location it sends op 2 with
 * "lat,lng;" and disp as 1 or 0, but only while an id is stored. A positive answer or -8 posts
 * notification 31, which opens MotoTaxi with notify and cod. A repeated code is notified again
 * only once "notifica" is true.
 */
package com.solvivio.solvivio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class UpdateDispTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = ctx.getSharedPreferences("MT31", Context.MODE_PRIVATE);
    private final LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
    private final NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void prepara() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every test starts registered; the first test removes the id to check the unregistered
        // case.
        prefs.edit().putInt("id", 5).apply();
    }

    // As MotoTaxi starts it
    private ServiceController<UpdateDisp> inicia(boolean disp) {
        // An offset of 30 should give the 30000 ms request interval checked below.
        Intent intent = new Intent(ctx, UpdateDisp.class).putExtra("offset", 30).putExtra("disp", disp);
        ServiceController<UpdateDisp> servico = Robolectric.buildService(UpdateDisp.class, intent).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // onConnected
        return servico;
    }

    private void fix() {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30)); // the request's interval
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(-22.5);
        location.setLongitude(-43.25);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Notification notificacao() {
        // 31 is the id the service posts its notification under.
        return shadowOf(nm).getNotification(31);
    }

    @Test
    public void fixEnviaLocalizacaoEDispSoQuandoCadastrado() throws Exception {
        // The service started without an id is destroyed before its location arrives. The single
        // recorded message below shows that nothing was sent for it.
        try (ServidorFalso server = new ServidorFalso(3131, "0")) {
            prefs.edit().remove("id").apply();
            inicia(true).destroy();
            fix();
            prefs.edit().putInt("id", 5).apply();
            inicia(false);
            assertEquals(30, prefs.getInt("offset", 0));
            assertFalse(prefs.getBoolean("disp", true));
            assertEquals(30000, shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());
            fix();
            // disp false is sent as 0, and the answer "0" posts no notification.
            assertEquals("mt;5;2;-22.5,-43.25;0;", server.recebidas.get(0));
            assertEquals(1, server.recebidas.size());
            assertNull(notificacao());
        }
    }

    @Test
    public void corridaEMensagemNotificamAbrindoMotoTaxi() throws Exception {
        // The first location is answered with ride 9 and the second with -8. Both notifications
        // use id 31, so the message replaces the ride.
        try (ServidorFalso server = new ServidorFalso(3131, "9", "-8")) {
            inicia(true);
            fix();
            assertEquals("mt;5;2;-22.5,-43.25;1;", server.recebidas.get(0));
            assertEquals("Você tem um pedido de Corrida", shadowOf(notificacao()).getContentText());
            Intent abre = shadowOf(notificacao().contentIntent).getSavedIntent();
            assertEquals(MotoTaxi.class.getName(), abre.getComponent().getClassName());
            assertTrue(abre.getBooleanExtra("notify", false));
            assertEquals(9, abre.getIntExtra("cod", 0));
            fix();
            assertEquals("MT31 MotoTaxi tem uma mensagem para você", shadowOf(notificacao()).getContentText());
            assertEquals(-8, shadowOf(notificacao().contentIntent).getSavedIntent().getIntExtra("cod", 0));
        }
    }

    @Test
    public void mesmoCodigoSoNotificaDeNovoComNotifica() throws Exception {
        // Three answers of the same code: after cancelAll the second 9 is not notified, and only
        // once "notifica" is set does the third notify again.
        try (ServidorFalso server = new ServidorFalso(3131, "9", "9", "9")) {
            inicia(true);
            fix();
            nm.cancelAll();
            fix();
            assertEquals(2, server.recebidas.size());
            assertNull(notificacao());
            prefs.edit().putBoolean("notifica", true).apply();
            fix();
            assertEquals(9, shadowOf(notificacao().contentIntent).getSavedIntent().getIntExtra("cod", 0));
        }
    }
}
