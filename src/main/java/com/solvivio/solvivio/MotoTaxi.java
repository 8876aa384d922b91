/*
 * Main driver screen. When no driver id is stored, it opens Cadastro for result and saves the
 * returned id. Once an id exists, it starts the UpdateDisp location service, asking for
 * fine-location permission first if needed. A "notify" intent from that service makes it talk to
 * the server through a one-line socket exchange: a positive code fetches the ride and shows the
 * Corrida dialog, whose price comes back through onResultCorrida and is sent on, and -8 fetches
 * and shows a message. The fields id, cod and dadosCorrida are shared between the activity and its
 * AsyncTask.
 */
package com.solvivio.solvivio;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Scanner;

public class MotoTaxi extends AppCompatActivity implements Corrida.ResultCorrida {
    /**
     * Holds "id", the checkbox's "disp" and the "notifica" flag; this class only ever writes "id"
     * and "notifica".
     */
    private SharedPreferences prefs;
    /**
     * A value of 0 means not registered. The id prefixes every server message.
     */
    private int id;
    /**
     * Code from the latest notification, reused by onResultCorrida, so a newer notification
     * arriving before the price is sent changes which ride gets it.
     */
    private int cod;
    /**
     * Raw reply of op 3, handed unparsed to the Corrida dialog as "dp".
     */
    private String dadosCorrida;
    private String server = "app-server.example";
    private CheckBox disponivel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mototaxi);
        disponivel = (CheckBox) findViewById(R.id.disponivel);
        prefs = getSharedPreferences("MT31", MODE_PRIVATE);
        id = prefs.getInt("id", 0);
        // Defaults to true when nothing is stored.
        disponivel.setChecked(prefs.getBoolean("disp", true));
        if (id == 0) // Ainda não cadastrado
            startActivityForResult(new Intent(this, Cadastro.class), 31);
        else {
            // Notifications are handled only for registered drivers; on a first launch the notify
            // extras are ignored.
            iniciaUpdate();
            notificacao(getIntent());
        }
    }
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        notificacao(intent);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 31) {
            // Any other result, or OK without data, finishes the activity, so the screen can't be
            // used unregistered.
            if ((resultCode == RESULT_OK) && (data != null)) { // Cadastro aceito
                // A missing extra gives 0, which is stored and makes the next launch ask for
                // registration again.
                id = data.getIntExtra("id", 0);
                SharedPreferences.Editor editPrefs = prefs.edit();
                editPrefs.putInt("id", id);
                editPrefs.apply();
                iniciaUpdate();
            }
            else
                finish();
        }
    }
    //****************** Serviço de localização ***********************************************
    public void iniciaUpdate() {
        // Without permission it only requests it; onRequestPermissionsResult calls back in on a
        // grant, and a denial leaves the service unstarted.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 32);
        else {
            Intent intent = new Intent(this, UpdateDisp.class);
            intent.putExtra("offset", 60);
            // Calling startService on a running service delivers a new start command rather than a
            // second instance, so each call passes the current checkbox state.
            intent.putExtra("disp", disponivel.isChecked());
            startService(intent);
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if ((requestCode == 32) && (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            iniciaUpdate();
    }
    //****************** Botões ****************************************************************
    public void onDisponivel(View view) {
        iniciaUpdate();
    }
    public void onRelatorio(View view) {
        startActivity(new Intent(this, Relatorio.class));
    }
    //****************** Notificação do UpdateDisp *********************************************
    public void notificacao(Intent intent) {
        if (intent.getBooleanExtra("notify", false)) {
            cod = intent.getIntExtra("cod", 0);
            TarefaServer taskS = new TarefaServer();
            // A code of 0, or any negative code other than -8, sends nothing. Each task is
            // executed at most once because the two codes exclude each other.
            if (cod > 0) taskS.execute("3", cod + ";"); // Pedido de corrida
            if (cod == -8) taskS.execute("8", ""); // Mensagem
        }
    }
    /**
     * The dialog is rebuilt from the stored reply, so re-showing it does not contact the server
     * again.
     */
    public void mostraCorrida() {
        Corrida corrida = new Corrida();
        Bundle args = new Bundle();
        args.putString("dp", dadosCorrida);
        corrida.setArguments(args);
        corrida.show(getFragmentManager(), "corrida");
    }
    public void onResultCorrida(String preco) {
        // "err" marks an empty price; the same ride is shown again and nothing is sent.
        if (preco.equals("err")) {
            Toast.makeText(this, "Entre com o valor da corrida", Toast.LENGTH_LONG).show();
            mostraCorrida();
        }
        else {
            TarefaServer taskS = new TarefaServer();
            // For id 5, cod 9 and price "15.50", the task sends "mt;5;4;9;15.50;".
            taskS.execute("4", cod + ";" + preco + ";");
        }
    }
    //****************** Consulta ao Server ****************************************************
    private class TarefaServer extends AsyncTask<String, Void, String> {
        /*
            Envia para o Server:
                "mt;id;3;cod;"       -> dados da corrida
                "mt;id;4;cod;preco;" -> resposta à corrida (preco ou "no")
                "mt;id;8;"           -> mensagem
        */
        private String op;

        /**
         * Builds "mt;" + id + ";" + op + ";" + fields; for id 5, op "3" and fields "9;" that gives
         * "mt;5;3;9;". A new socket is opened for every request, one line is sent and one line is
         * read. An IOException, or a server that closes without replying, yields "".
         */
        @Override
        protected String doInBackground(String... params) {
            // params[0] := op, params[1] := campos
            op = params[0];
            Socket socket = null;
            PrintWriter out = null;
            Scanner in = null;
            String respServer = "";

            try {
                String msgSend = "mt;" + id + ";" + op + ";" + params[1];

                socket = new Socket(server, 3131);
                out = new PrintWriter(socket.getOutputStream(), true);
                in = new Scanner(socket.getInputStream());

                out.println(msgSend);
                // Blocks until a line arrives or the server closes; in the second case the result
                // stays "".
                if (in.hasNextLine()) respServer = in.nextLine(); // Aguarda resposta do Server
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (in != null) in.close();
                    if (out != null) out.close();
                    if (socket != null) socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return respServer;
        }
        /**
         * Op 3 shows the ride dialog even when the reply is empty. Ops 4 and 8 both set "notifica"
         * whatever the reply says, but op 3 never does, as MotoTaxiTest checks.
         */
        protected void onPostExecute(String respServer) {
            if (op.equals("3")) {
                dadosCorrida = respServer;
                mostraCorrida();
            }
            else {
                if (op.equals("8")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MotoTaxi.this);
                    builder.setTitle("Mensagem").setMessage(respServer).setPositiveButton("OK", null);
                    builder.create().show();
                }
                SharedPreferences.Editor editPrefs = prefs.edit();
                editPrefs.putBoolean("notifica", true);
                editPrefs.apply();
            }
        }
    }
}
