/*
 * Robolectric tests of the MotoTaxi activity through its stored preferences and a ServidorFalso on
 * port 3131. They cover the first launch that registers and stores the id, the service start with
 * the checkbox state, the report button, the ride dialog with its empty-value retry and price
 * reply, and the message dialog. They also check when the "notifica" flag is set.
 */
package com.solvivio.solvivio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MotoTaxiTest {
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("MT31", Context.MODE_PRIVATE);

    @Before
    public void prepara() {
        // Background work runs inline, and only onPostExecute waits for the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // With the permission granted, iniciaUpdate starts UpdateDisp at once instead of
        // requesting it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    // As the launcher, or UpdateDisp's notice, starts it
    private MotoTaxi inicia(int cod) {
        // cod 0 gives a plain launch; any other value adds the extras notificacao reads. Pending
        // transactions and the looper are flushed so the dialog fragment and onPostExecute have
        // run on return.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        if (cod != 0) intent.putExtra("notify", true).putExtra("cod", cod);
        MotoTaxi motoTaxi = Robolectric.buildActivity(MotoTaxi.class, intent).setup().get();
        motoTaxi.getFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        return motoTaxi;
    }

    private Intent servico(MotoTaxi motoTaxi) {
        // Pops the next started service and checks it is UpdateDisp with offset 60; it fails if
        // none was started.
        Intent intent = shadowOf(motoTaxi).getNextStartedService();
        assertEquals(UpdateDisp.class.getName(), intent.getComponent().getClassName());
        assertEquals(60, intent.getIntExtra("offset", 0));
        return intent;
    }

    @Test
    public void primeiroInicioCadastraGuardaIdEIniciaServico() {
        MotoTaxi motoTaxi = inicia(0);
        // No id is stored, so onCreate started Cadastro for result.
        Intent cadastro = shadowOf(motoTaxi).getNextStartedActivityForResult().intent;
        assertEquals(Cadastro.class.getName(), cadastro.getComponent().getClassName());
        shadowOf(motoTaxi).receiveResult(cadastro, Activity.RESULT_OK, new Intent().putExtra("id", 7));
        assertEquals(7, prefs.getInt("id", 0));
        // True because the preferences hold no "disp" yet.
        assertTrue(servico(motoTaxi).getBooleanExtra("disp", false));

        // The click unchecks the box, and onDisponivel restarts the service with disp false.
        assertTrue(ServidorFalso.clica(motoTaxi.getWindow().getDecorView(), "Disponível"));
        assertFalse(servico(motoTaxi).getBooleanExtra("disp", true));
        assertTrue(ServidorFalso.clica(motoTaxi.getWindow().getDecorView(), "Relatório"));
        assertEquals(Relatorio.class.getName(), shadowOf(motoTaxi).getNextStartedActivity().getComponent().getClassName());

        // Without an id, the next launch registers again, and a cancelled registration finishes
        // the activity.
        prefs.edit().remove("id").apply();
        motoTaxi = inicia(0);
        shadowOf(motoTaxi).receiveResult(shadowOf(motoTaxi).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, new Intent());
        assertTrue(motoTaxi.isFinishing());
    }

    @Test
    public void corridaMostraPedidoEEnviaValor() throws Exception {
        // "notifica" starts false so the test can see that op 3 and an empty value leave it alone.
        prefs.edit().putInt("id", 5).putBoolean("notifica", false).apply();
        // The first answer is the ride reply to op 3, and "1" is the reply to op 4.
        try (ServidorFalso server = new ServidorFalso(3131, "Centro;Praia;500;2300;$12.50;", "1")) {
            MotoTaxi motoTaxi = inicia(9);
            assertEquals("mt;5;3;9;", server.recebidas.get(0));
            AlertDialog corrida = ShadowAlertDialog.getLatestAlertDialog();
            String pedido = shadowOf(corrida).getMessage().toString();
            assertTrue(pedido, pedido.startsWith("De: Centro\nPara: Praia\nAté o Cliente: 500m\nCliente até o destino: 2"));
            assertTrue(pedido, pedido.contains("Valor Sugerido: R$12.50"));

            // With no value the dialog reports "err", so MotoTaxi toasts and shows a fresh dialog
            // without sending op 4.
            corrida.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // no value
            motoTaxi.getFragmentManager().executePendingTransactions();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Entre com o valor da corrida", ShadowToast.getTextOfLatestToast());
            corrida = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(corrida.isShowing());
            assertFalse(prefs.getBoolean("notifica", true));

            ((EditText) shadowOf(corrida).getView()).setText("15.50");
            corrida.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Only now is op 4 sent, and its reply sets "notifica".
            assertEquals("mt;5;4;9;15.50;", server.recebidas.get(1));
            assertTrue(prefs.getBoolean("notifica", false));
        }
    }

    @Test
    public void mensagemMostraOTexto() throws Exception {
        prefs.edit().putInt("id", 5).putBoolean("notifica", false).apply();
        // One answer only, so the second message request is closed unanswered.
        try (ServidorFalso server = new ServidorFalso(3131, "Passe na base amanha")) {
            inicia(-8);
            assertEquals("mt;5;8;", server.recebidas.get(0));
            assertEquals("Passe na base amanha", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            assertTrue(prefs.getBoolean("notifica", false));
            inicia(-8); // closed unanswered
            // An unanswered request still shows a dialog, with empty text.
            assertEquals("", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        }
    }
}
