/*
 * Background service that tracks the device location through Google Play services and, on each
 * fix, reports the user's id, coordinates and availability flag to a TCP server, then may raise a
 * notification from the server's integer reply. onCreate restores id, offset and disp from the
 * "MT31" preferences and starts connecting; onConnected then asks for location updates every
 * offset seconds. onStartCommand can change offset and disp, save them and, if already connected,
 * request updates again. Each fix overwrites localizacao and starts a new TarefaUpdateServer,
 * whose onPostExecute reads last_notify and the "notifica" preference to decide whether to notify.
 */
package com.solvivio.solvivio;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Scanner;

public class UpdateDisp extends Service implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener{

    /**
     * Set true in onCreate and false in onDestroy; being static, it can be read without a
     * reference to the service.
     */
    public static boolean running = false;
    /**
     * Sent to the server as 1 when true and 0 when false.
     */
    public static boolean disp = false;
    private String localizacao = "-22.0, -43.0";
    private GoogleApiClient apiClient;
    private int id;
    /**
     * Seconds between location updates, multiplied by 1000 into milliseconds in onConnected.
     */
    public int offset;
    private SharedPreferences prefs;
    private boolean notifica;
    private String server = "taxi-server.example";
    /**
     * Code of the last reply that raised a notification; held only in memory, so it is 0 again
     * whenever the service is recreated.
     */
    private int last_notify = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        Log.i("MotoTaxi","UpdateDis Criado");
        prefs = getSharedPreferences("MT31", MODE_PRIVATE);
        // 0 when no id is stored, which blocks every server update in onLocationChanged.
        id = prefs.getInt("id",0);
        apiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        offset = prefs.getInt("offset",60); //pega o offset da ultma sessao, caso exista
        disp = prefs.getBoolean("disp",true);
        // Connection is asynchronous; location requests start only when onConnected runs.
        apiClient.connect();
    }

    @Override
    public void onDestroy() {
        apiClient.disconnect();
        running = false;
        Log.i("MotoTaxi","UpdateDis Destruido");
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent!=null){ //offset e disp sao passados via intent
        // Missing extras fall back to 60 and true, so an intent without them resets both values.
        offset = intent.getIntExtra("offset", 60);
        disp = intent.getBooleanExtra("disp",true);
            SharedPreferences.Editor editPrefs = prefs.edit();
            editPrefs.putInt("offset", offset);
            editPrefs.putBoolean("disp",disp);
            editPrefs.apply();
            if (apiClient.isConnected()) onConnected(null); // refaz o pedido com o novo offset
        }
        // After a sticky restart the intent can be null, which is why the values then come from
        // the preferences read in onCreate.
        return START_STICKY;
    }

    @Override
    public void onConnected(Bundle bundle) {
        LocationRequest request = new LocationRequest();
        request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        Log.i("MotoTaxi","Offset = " + offset);
        // With the default offset of 60 the interval is 60000 ms.
        request.setInterval(offset*1000);
        LocationServices.FusedLocationApi.requestLocationUpdates(apiClient,request,this);
   }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    @Override
    public void onLocationChanged(Location location) {
            localizacao = String.valueOf(location.getLatitude());
            localizacao = localizacao + "," + String.valueOf(location.getLongitude());
        if (id > 0) { //Se o usuario esta cadastrado manda atualizar no servidor
            // A fresh task is built for each fix because an AsyncTask instance can be executed
            // only once.
            TarefaUpdateServer taskUS = new TarefaUpdateServer();
            taskUS.execute();
           }
    }

    /**
     * Sends one status line per run and returns the server's integer reply, or 0 when none is
     * read.
     */
    private class TarefaUpdateServer extends AsyncTask<Void,Void,Integer>{
        protected Integer doInBackground(Void... voids) {
            String msgSend; //vai a mensagem a ser enviada ao servidor
            Socket socket = null;
            PrintWriter out = null;
            Scanner in = null;
            int cod = 0;
            try {
                Log.i("MotoTaxi","Atualizando server");
                int d;
                if (disp){
                    d = 1;
                } else{
                    d = 0;
                }
                // For id 7, a fix of -22.9,-43.2 and disp true, this gives
                // "mt;7;2;-22.9,-43.2;1;".
                msgSend = "mt;" + String.valueOf(id) + ";2;" + localizacao + ";" + String.valueOf(d) + ";";
                socket = new Socket(server,3131);
                // Auto-flush makes println push the line to the socket at once.
                out = new PrintWriter(socket.getOutputStream(),true);
                in = new Scanner(socket.getInputStream());
                out.println(msgSend);
                // If the first token is not an int, or the connection failed, cod stays 0 and no
                // notification follows.
                if (in.hasNextInt()) {
                    cod = in.nextInt();
                }
            }catch (IOException e){
                e.printStackTrace();
            }finally {
                try {
                    // Closed in reverse order of opening, each only if it was created before any
                    // failure.
                    if (in != null) {in.close();}
                    if (out != null) {out.close();}
                    if (socket != null) {socket.close();}
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return cod;
        }

        protected void onPostExecute(Integer cod){
            Log.i("MotoTaxi", "Retorno do servidor, cod = " + cod);
            // Read fresh on each reply, defaulting to true when the preference was never written.
            notifica = prefs.getBoolean("notifica",true);
                // Only positive codes or -8 notify, and a code equal to last_notify repeats only
                // while "notifica" is true; for example cod 5 notifies, then a second 5 is skipped
                // because notifica was just cleared.
                if (((cod > 0) || (cod==-8)) && ((cod!=last_notify) || (notifica))){
                    last_notify = cod;
                    SharedPreferences.Editor editPrefs = prefs.edit();
                    // Cleared so repeats of the same code stay silent until the preference becomes
                    // true again.
                    editPrefs.putBoolean("notifica",false);
                    editPrefs.apply();
                    Intent it = new Intent(getApplicationContext(), MotoTaxi.class);
                    it.putExtra("notify",true);
                    it.putExtra("cod",cod);
                    // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and
                    // replaces its extras with the latest cod.
                    PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 0, it, PendingIntent.FLAG_UPDATE_CURRENT);
                    Notification.Builder nb = new Notification.Builder(getApplicationContext());
                    nb.setTicker("MotoTaxi");
                    nb.setContentTitle("MotoTaxi");
                    if (cod == -8) { //se for -8, ele tem uma mensagem para ser lida
                    nb.setContentText("MT31 MotoTaxi tem uma mensagem para você");
                    }else{
                        nb.setContentText("Você tem um pedido de Corrida");
                    }
                    nb.setSmallIcon(R.drawable.ic_stat_name);
                    nb.setContentIntent(pi);
                    nb.setAutoCancel(true);
                    Notification n = nb.build();
                    // Durations in milliseconds alternating off and on, starting with a 100 ms
                    // delay.
                    n.vibrate = new long[]{100, 300, 250, 300, 100, 300, 100, 300, 250, 300, 100, 300};
                    try {
                        // The sound is played directly; any failure is caught so the notification
                        // is still posted.
                        Uri som = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        Ringtone toque = RingtoneManager.getRingtone(getApplicationContext(), som);
                        toque.play();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    // The fixed id 31 makes each new notification replace the previous one.
                    nm.notify(31, n);
                }
        }
    }
}
