/*
 * Robolectric test of the report screen Relatorio. It shows that each month button sends op 10
 * with 0 or 1 months back and shows "label|value;" pairs as "label:\nvalue\n\n". Each month's
 * reply is kept, so a later tap on the same month does not reconnect. Voltar finishes the screen,
 * and an unanswered request leaves the text empty.
 */
package com.solvivio.solvivio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class RelatorioTest {
    @Test
    public void mesCorrenteMostraRespostaEGuardaParaOSegundoToque() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        RuntimeEnvironment.getApplication().getSharedPreferences("MT31", Context.MODE_PRIVATE).edit().putInt("id", 5).apply();
        Relatorio relatorio = Robolectric.buildActivity(Relatorio.class).setup().get();
        TextView texto = (TextView) relatorio.findViewById(R.id.relatorio);
        try (ServidorFalso server = new ServidorFalso(3131, "Corridas|3;Total|R$ 40.50;", "Corridas|1;Total|R$ 9.00;")) {
            assertTrue(ServidorFalso.clica(relatorio.getWindow().getDecorView(), "Mês corrente"));
            // Both requests go out inside their clicks, and only their onPostExecute steps wait
            // for the idle below.
            assertTrue(ServidorFalso.clica(relatorio.getWindow().getDecorView(), "Mês anterior")); // before the first answer
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("mt;5;10;0;", server.recebidas.get(0));
            assertEquals("mt;5;10;1;", server.recebidas.get(1));
            assertTrue(ServidorFalso.clica(relatorio.getWindow().getDecorView(), "Mês corrente"));
            // The count is still 2, so the third tap reused the stored reply instead of
            // connecting.
            assertEquals(2, server.recebidas.size());
            // "Corridas|3;Total|R$ 40.50;" becomes "Corridas:\n3\n\nTotal:\nR$ 40.50\n\n".
            assertEquals("Corridas:\n3\n\nTotal:\nR$ 40.50\n\n", texto.getText().toString());
            assertTrue(ServidorFalso.clica(relatorio.getWindow().getDecorView(), "Mês anterior"));
            assertEquals("Corridas:\n1\n\nTotal:\nR$ 9.00\n\n", texto.getText().toString());
        }
        assertTrue(ServidorFalso.clica(relatorio.getWindow().getDecorView(), "Voltar"));
        assertTrue(relatorio.isFinishing());

        relatorio = Robolectric.buildActivity(Relatorio.class).setup().get();
        // With no answers the connection is closed unanswered, and the text stays "".
        try (ServidorFalso server = new ServidorFalso(3131)) { // closed unanswered
            assertTrue(ServidorFalso.clica(relatorio.getWindow().getDecorView(), "Mês corrente"));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("", ((TextView) relatorio.findViewById(R.id.relatorio)).getText().toString());
        }
    }
}
