/*
 * Report screen that fetches the current or previous month's report for the stored id from the
 * server and caches each one, so later taps reuse it. Each button starts a TarefaRelatorio only
 * when its cache string is empty; the task sends one line, reads one reply line, formats it and
 * stores the result in the matching cache.
 */
package com.solvivio.solvivio;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Scanner;

public class Relatorio extends AppCompatActivity {
    private SharedPreferences prefs;
    private int id;
    private String server = "app-server.example";
    private TextView relatorio;
    String relMesCor = "";
    String relMesAnt = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_relatorio);
        relatorio = (TextView) findViewById(R.id.relatorio);
        prefs = getSharedPreferences("MT31",MODE_PRIVATE);
        // Without a saved id, 0 is sent to the server.
        id = prefs.getInt("id",0);
    }

    public void onVoltar (View view){
        finish();
    }
    public void onMesCorrente (View view){
        if (relMesCor.length() == 0){
            // Setting "Aguarde" before the task starts makes repeated taps show that text instead
            // of starting more requests.
            relMesCor = "Aguarde";
            TarefaRelatorio taskR = new TarefaRelatorio();
            taskR.execute(0);
        }
        else
            relatorio.setText(relMesCor);
    }
    public void onMesAnterior (View view){
        if (relMesAnt.length() == 0){
            relMesAnt = "Aguarde";
            TarefaRelatorio taskR = new TarefaRelatorio();
            taskR.execute(1);
        }
        else
            relatorio.setText(relMesAnt);
    }

    private class TarefaRelatorio extends AsyncTask<Integer, Void, String> {
        /*
            * Envia para o Server:
            "mt;id;10;0|1;" -> 0 - mes atual, 1 - mes anterior
        */
        private int mes;

        @Override
        protected String doInBackground(Integer... params) {
            mes = params[0];
            Socket socket = null;
            PrintWriter out = null;
            Scanner in = null;
            String respServer = "";

            try {
                // The month argument is 0 for the current month and 1 for the previous one; for
                // example, id 7 and the previous month give "mt;7;10;1;".
                String msgSend = "mt;"+id+";10;"+params[0]+";";

                socket = new Socket(server,3131);
                out = new PrintWriter(socket.getOutputStream(), true);
                in = new Scanner (socket.getInputStream());

                out.println(msgSend); // Envia pro server o id e o mês
                // When nothing arrives, or the connection fails, respServer stays empty; the cache
                // is then reset to "", so the next tap asks again.
                if (in.hasNextLine()) respServer = in.nextLine(); // Aguarda resposta do Server
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try{
                    if (in != null) in.close();
                    if (out != null) out.close();
                    if (socket != null) socket.close();
                }catch (IOException e){
                    e.printStackTrace();
                }
            }
            return respServer;
        }
        protected void onPostExecute(String respServer){
            // "Corridas|5;Total|100" becomes "Corridas:\n5\n\nTotal:\n100": each '|' starts a
            // value line and each ';' leaves a blank line between entries.
            String s = respServer.replaceAll("\\|",":\n").replaceAll(";","\n\n");
            // The month saved in doInBackground picks the cache that the reply fills.
            if (mes == 0) relMesCor = s;
            if (mes == 1) relMesAnt = s;
            relatorio.setText(s);
        }
    }
}
