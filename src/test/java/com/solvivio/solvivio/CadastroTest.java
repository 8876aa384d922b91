/*
 * Robolectric tests of the registration screen Cadastro, run against a ServidorFalso on port 3131
 * and, for the photo, 3134. They check field masking, the exact registration line, the result code
 * returned to the caller, one toast per invalid field, the photo upload after registration, and
 * the gallery path with its permission request and rotation of a landscape picture.
 */
package com.solvivio.solvivio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;


@RunWith(RobolectricTestRunner.class)
public class CadastroTest {
    /**
     * CAMPOS and BONS are index-aligned, and the field numbers in the validation cases index into
     * both.
     */
    private static final int[] CAMPOS = {R.id.cpf, R.id.ddd, R.id.tel, R.id.nome, R.id.marca, R.id.modelo, R.id.placa, R.id.email, R.id.cor};
    /**
     * A fully valid entry. The lower-case plate and mixed-case e-mail let the first test see how
     * each is normalised before sending.
     */
    private static final String[] BONS = {"52998224725", "21", "987654321", "Joao Silva", "Honda", "CG 160", "abc1234", "Joao@Mail.Meu-Provedor.info", "Preta"};
    private Cadastro cadastro;

    @Before
    public void abre() {
        // Background work runs on the calling thread, so the socket exchange completes inside the
        // click. onPostExecute is still queued on the main looper, hence the idle in ok().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        cadastro = Robolectric.buildActivity(Cadastro.class).setup().get();
    }

    /**
     * The varargs must have one value per entry of CAMPOS.
     */
    private void preenche(String... valores) {
        for (int i = 0; i < CAMPOS.length; i++)
            ((EditText) cadastro.findViewById(CAMPOS[i])).setText(valores[i]);
    }

    /**
     * assertTrue fails when no view shows exactly "OK".
     */
    private void ok() {
        assertTrue(ServidorFalso.clica(cadastro.getWindow().getDecorView(), "OK"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void cadastroEnviaCamposMascaradosEDevolveId() throws Exception {
        try (ServidorFalso server = new ServidorFalso(3131, "42")) {
            preenche(BONS);
            // setText triggers the Mask watcher, so the fields already hold the masked text.
            assertEquals("529.982.247-25", ((EditText) cadastro.findViewById(R.id.cpf)).getText().toString());
            assertEquals("abc-1234", ((EditText) cadastro.findViewById(R.id.placa)).getText().toString());
            ok();
            // Id 0 marks a registration. The CPF goes without mask punctuation, the plate keeps
            // its dash and is upper-cased, and the e-mail is lower-cased.
            assertEquals("mt;0;52998224725;21;987654321;Joao Silva;Honda;CG 160;ABC-1234;joao@mail.meu-provedor.info;Preta;", server.recebidas.get(0));
            assertTrue(cadastro.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(cadastro).getResultCode());
            assertEquals(42, shadowOf(cadastro).getResultIntent().getIntExtra("id", 0));
        }
    }

    @Test
    public void recusadoOuCanceladoDevolveCanceled() throws Exception {
        // The answer "0" means refused. abre() builds a new activity, but the server's answer
        // counter carries over, so the second registration gets no reply and must also cancel.
        try (ServidorFalso server = new ServidorFalso(3131, "0")) {
            preenche(BONS);
            ok();
            assertEquals(Activity.RESULT_CANCELED, shadowOf(cadastro).getResultCode());
            abre();
            preenche(BONS);
            ok(); // closed unanswered
            assertTrue(cadastro.isFinishing());
            assertEquals(Activity.RESULT_CANCELED, shadowOf(cadastro).getResultCode());
        }
        // The server is already closed here, and Cancelar needs none.
        abre();
        assertTrue(ServidorFalso.clica(cadastro.getWindow().getDecorView(), "Cancelar"));
        assertTrue(cadastro.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cadastro).getResultCode());
    }

    @Test
    public void cadaCampoInvalidoDaSuaMensagemENadaEnvia() {
        String[][] casos = { // campo, valor, mensagem
                {"0", "", "Não pode deixar campos em branco"},
                {"0", "52998224724", "CPF Inválido"},
                {"1", "2", "DDD deve conter 2 digitos"},
                {"2", "9876543", "Tel deve conter 8 ou 9 digitos"},
                {"3", "Joao 2", "Nome possui caracteres inválidos"},
                {"7", "joao@mail", "E-mail inválido"},
                {"4", "Hon@da", "Marca possui caracteres inválidos"},
                {"5", "CG#160", "Modelo possui caracteres inválidos"},
                {"8", "Preta1", "Cor possui caracteres inválidos"},
                {"6", "ab1234", "Placa deve seguir o padrão: AAA-9999"}};
        for (String[] caso : casos) {
            // The clone keeps BONS intact across cases, so each case breaks only its own field.
            String[] valores = BONS.clone();
            valores[Integer.parseInt(caso[0])] = caso[1];
            preenche(valores);
            ok();
            assertEquals(caso[2], ShadowToast.getTextOfLatestToast());
            // No server is open in this test, so staying open with the expected toast shows that
            // validation stopped before any send.
            assertFalse(cadastro.isFinishing());
        }
    }

    @Test
    public void fotoDaCameraEnviadaAposCadastro() throws Exception {
        // Registration is answered with 42 and then 43. The photo port answers "ok" once, so the
        // second upload is closed unanswered.
        try (ServidorFalso server = new ServidorFalso(3131, "42", "43"); ServidorFalso fotos = new ServidorFalso(3134, "ok")) {
            // Item 0 of the photo dialog starts the camera, and its bitmap comes back in the
            // "data" extra.
            shadowOf(escolhe(0)).receiveResult(proxima(MediaStore.ACTION_IMAGE_CAPTURE),
                    Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888)));
            // The label is hidden once a picture is shown.
            assertEquals(View.INVISIBLE, cadastro.findViewById(R.id.tv_foto).getVisibility());
            preenche(BONS);
            ok();
            // Op 1 carries the registered id and the byte count, and ServidorFalso read exactly
            // that many bytes, so the lengths must match.
            assertEquals("mt;1;42;" + fotos.foto.length + ";", fotos.recebidas.get(0));
            assertEquals("Foto Enviada", ShadowToast.getTextOfLatestToast());
            abre();
            shadowOf(escolhe(0)).receiveResult(proxima(MediaStore.ACTION_IMAGE_CAPTURE),
                    Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888)));
            preenche(BONS);
            // The second registration gets 43 but the photo exchange fails, giving the error
            // toast.
            ok(); // photo taken, then closed unanswered
            assertEquals("Erro no envio da foto", ShadowToast.getTextOfLatestToast());
        }
    }

    // The gallery's pictures: a landscape one, or one that can't be read (its file gone)
    @Implements(MediaStore.Images.Media.class)
    public static class GaleriaIlegivel {
        /**
         * Replaces getBitmap for this test: a path ending in "ilegivel" throws IOException, and
         * any other gives a 400x300 landscape bitmap.
         */
        @Implementation
        protected static Bitmap getBitmap(ContentResolver cr, Uri url) throws IOException {
            if (url.getPath().endsWith("ilegivel")) throw new IOException(url.toString());
            return Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        }
    }

    @Test
    @Config(shadows = GaleriaIlegivel.class)
    public void galeriaPedePermissaoEEndireitaFotoDeitada() {
        escolhe(1);
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(cadastro).getLastRequestedPermission().requestedPermissions[0]);
        // Activity.requestPermissions itself starts the system permission screen for result, so
        // the next started activity is that request with code 31, not the gallery.
        assertEquals(31, shadowOf(cadastro).getNextStartedActivityForResult().requestCode); // the request, no gallery yet
        // Granting through the callback is what makes Cadastro open the gallery.
        cadastro.onRequestPermissionsResult(31, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        Intent galeria = proxima(Intent.ACTION_GET_CONTENT);

        Uri uri = Uri.parse("content://galeria/1");
        shadowOf(cadastro).receiveResult(galeria, Activity.RESULT_OK, new Intent().setData(uri));
        // A 400x300 picture is shown as 300x400, turned to portrait.
        assertEquals(300, mostrada().getWidth());
        assertEquals(400, mostrada().getHeight());

        // Item 2 removes the picture and shows the label again.
        escolhe(2); // Cancel
        assertNull(mostrada());
        assertEquals(View.VISIBLE, cadastro.findViewById(R.id.tv_foto).getVisibility());

        shadowOf(cadastro).receiveResult(galeria, Activity.RESULT_OK, new Intent().setData(uri));
        // After a good pick, an unreadable one clears the picture rather than keeping the earlier
        // one.
        shadowOf(cadastro).receiveResult(galeria, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://galeria/ilegivel")));
        assertNull(mostrada());
        assertEquals(View.VISIBLE, cadastro.findViewById(R.id.tv_foto).getVisibility());
    }

    private Bitmap mostrada() {
        // The null checks above expect a BitmapDrawable holding null, because an absent drawable
        // would throw here.
        return ((BitmapDrawable) ((ImageView) cadastro.findViewById(R.id.foto)).getDrawable()).getBitmap();
    }

    /**
     * Clicks the photo view and picks an item of the dialog it opens; it returns the activity so
     * callers can chain shadowOf.
     */
    private Cadastro escolhe(int opcao) {
        assertTrue(cadastro.findViewById(R.id.foto).performClick());
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialogo).clickOnItem(opcao);
        return cadastro;
    }

    private Intent proxima(String acao) {
        // Pops the next activity started for result and fails if its action differs.
        Intent intent = shadowOf(cadastro).getNextStartedActivityForResult().intent;
        assertEquals(acao, intent.getAction());
        return intent;
    }
}
