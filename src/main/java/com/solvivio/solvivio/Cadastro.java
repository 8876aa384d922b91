/*
 * Registration screen that collects personal, phone and vehicle fields plus an optional photo,
 * validates them and sends them to a server over plain sockets. The photo path is selectOrigem,
 * then the camera or gallery intent (the gallery only after the storage permission is granted),
 * then onActivityResult, which stores the picture in bMap. okCad runs valido, which stops at the
 * first failing rule with a Toast, then joins the fields with ';' and starts TarefaCad. A non-zero
 * id from the server finishes the activity with RESULT_OK and that id, and starts TarefaEnviaFoto
 * on a second port when a photo was chosen.
 */
package com.solvivio.solvivio;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Scanner;

public class Cadastro extends AppCompatActivity {
    private EditText cpf;
    private EditText ddd;
    private EditText tel;
    private EditText nome;
    private EditText email;
    private EditText marca;
    private EditText modelo;
    private EditText cor;
    private EditText placa;
    private ImageView foto;
    private TextView tv_foto;
    /**
     * Host name used by both TarefaCad and TarefaEnviaFoto.
     */
    private String server = "app-server.example";
    /**
     * Photo shared by the pickers, the Cancel option and the upload task; null means no photo, and
     * then no upload is started.
     */
    private Bitmap bMap = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cadastro);

        // okCad strips '.' and '-' from this field before validation, so any punctuation shown
        // here does not reach the server.
        cpf = (EditText) findViewById(R.id.cpf); cpf.addTextChangedListener(Mask.insert(Mask.CPF_MASK,cpf));
        ddd = (EditText) findViewById(R.id.ddd);
        tel = (EditText) findViewById(R.id.tel);
        nome = (EditText) findViewById(R.id.nome);
        email = (EditText) findViewById(R.id.email);
        marca = (EditText) findViewById(R.id.marca);
        modelo = (EditText) findViewById(R.id.modelo);
        cor = (EditText) findViewById(R.id.cor);
        placa = (EditText) findViewById(R.id.placa); placa.addTextChangedListener(Mask.insert(Mask.PLACA_MASK,placa));

        foto = (ImageView) findViewById(R.id.foto);
        tv_foto = (TextView) findViewById(R.id.tv_foto);
    }
    //****************** Foto *****************************************************************
    public void getImage (View view){
        selectOrigem();
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the answer to request 31, which readPermissao issues, opens the gallery once
        // permission is granted; a denial does nothing, and the user must pick the option again.
        if ((requestCode == 31) && (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            galeriaIntent();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker or a null Intent leaves the current photo as it is.
        if ((resultCode == RESULT_OK) && (data != null)) {
            switch (requestCode) {
                case 3134 : { // Galeria
                    pegaGaleria(data);
                    break;
                }
                case 3135 : { // Camera
                    pegaCamera(data);
                    break;
                }
            }
        }
    }
    public void pegaGaleria (Intent data) {
        try {
            // An IOException leaves bMap null, so the placeholder text is shown again below.
            bMap = MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), data.getData());
        } catch (IOException e) {
            e.printStackTrace();
            bMap = null; // Não foi possível ler a foto
        }
        // Landscape images are turned to portrait; for example, 4000x3000 becomes 3000 wide by
        // 4000 high after the 270 degree rotation.
        if (bMap != null && bMap.getWidth() > bMap.getHeight()) {
            Matrix matrix = new Matrix();
            matrix.postRotate(270);
            bMap = Bitmap.createBitmap(bMap,0,0,bMap.getWidth(),bMap.getHeight(),matrix,true);
        }
        tv_foto.setVisibility(bMap == null ? View.VISIBLE : View.INVISIBLE);
        foto.setImageBitmap(bMap);
    }
    public void pegaCamera (Intent data){
        // Because cameraIntent sets no EXTRA_OUTPUT, the camera app returns only a small thumbnail
        // bitmap in the "data" extra.
        bMap = (Bitmap) data.getExtras().get("data");
        tv_foto.setVisibility(View.INVISIBLE);
        foto.setImageBitmap(bMap);
    }
    //****************** Botões ****************************************************************
    public void cancelouCad (View view) {
        Intent intent = new Intent();
        // The caller receives RESULT_CANCELED, the same code TarefaCad uses when the server
        // refuses the record.
        setResult(RESULT_CANCELED, intent);
        finish();
    }
    public void okCad (View view) {
        // Lower-casing here lets the lower-case-only e-mail pattern in valido accept mixed-case
        // input.
        String emailV = email.getText().toString().toLowerCase(); // lower case
        // Upper-casing lets the [A-Z] plate pattern accept "abc-1234".
        String placaV = placa.getText().toString().toUpperCase(); // upper case

        // Remove pontos e traço CPF :
        String cpfV = cpf.getText().toString().replaceAll("[.]","").replaceAll("[-]","");
        // The zero padding that valido applies to the CPF is local to that method, so the record
        // below carries cpfV without it.
        if (valido(cpfV,ddd.getText().toString().trim(),tel.getText().toString().trim(),nome.getText().toString().trim(),
                   marca.getText().toString().trim(),modelo.getText().toString().trim(),placaV,emailV.trim(),cor.getText().toString().trim())) {
            // Builds "CPF;DDD;TEL;Nome;Marca;Modelo;Placa;Email;cor;" with a trailing ';' after
            // every field; TarefaCad adds the "mt;0;" prefix.
            String msgSend = cpfV+";";
            msgSend += ddd.getText().toString().trim()+";";
            msgSend += tel.getText().toString().trim()+";";
            msgSend += nome.getText().toString().trim()+";";
            msgSend += marca.getText().toString().trim()+";";
            msgSend += modelo.getText().toString().trim()+";";
            msgSend += placaV+";";
            msgSend += emailV.trim()+";";
            msgSend += cor.getText().toString().trim()+";";
            TarefaCad taskCad = new TarefaCad();
            taskCad.execute(msgSend);
        }
    }
    /**
     * Checks the fields in a fixed order: blanks, CPF length and check digits, DDD length, phone
     * length, name, e-mail, brand, model, color and plate. Only the first failing rule shows a
     * Toast, and true is returned only when every rule passes.
     */
    public boolean valido (String v_cpf, String v_ddd, String v_tel, String v_nome, String v_marca, String v_modelo, String v_placa, String v_email, String v_cor){
        // Valida os campos do cadastro
        boolean resultado = false;

        // Valida campo em branco
        if ((v_cpf.length() == 0) || (v_ddd.length() == 0) || (v_tel.length() == 0) || (v_nome.length() == 0) || (v_marca.length() == 0)
            || (v_modelo.length() == 0) || (v_placa.length() == 0) || (v_email.length() == 0) || (v_cor.length() == 0))
            Toast.makeText(this, "Não pode deixar campos em branco", Toast.LENGTH_LONG).show();
        else {
            // Valida CPF
            // Valida tamanho total
            if (v_cpf.length() > 11)
                Toast.makeText(this, "CPF deve ter até 11 digitos", Toast.LENGTH_LONG).show();
            else {
                // Shorter CPFs get leading zeros, so "1234567890" becomes "01234567890" before the
                // digit check.
                if (v_cpf.length() < 11) {
                    int dz = 11 - v_cpf.length();
                    for (int i = 0; i < dz; i++)
                        v_cpf= "0" + v_cpf;
                }
                // Valida o cpf
                if (!validaCPF(v_cpf))
                    Toast.makeText(this, "CPF Inválido", Toast.LENGTH_LONG).show();
                else {
                    // Valida tamanho do ddd
                    if (v_ddd.length() != 2)
                        Toast.makeText(this, "DDD deve conter 2 digitos", Toast.LENGTH_LONG).show();
                    else {
                        // Valida tamanho do tel
                        if (v_tel.length() < 8 || v_tel.length() > 9)
                            Toast.makeText(this, "Tel deve conter 8 ou 9 digitos", Toast.LENGTH_LONG).show();
                        else {
                            // Valida nome
                            if (!v_nome.matches("[\\p{L} ]+"))
                                Toast.makeText(this, "Nome possui caracteres inválidos", Toast.LENGTH_LONG).show();
                            else {
                                // Valida email
                                if (!v_email.matches("^[a-z0-9_]([a-z0-9_\\.\\-]+)?@[a-z0-9_\\-]+(\\.[a-z0-9_\\-]+)*\\.[a-z]{2,}"))
                                    Toast.makeText(this, "E-mail inválido", Toast.LENGTH_LONG).show();
                                else {
                                    // Valida marca
                                    if (!v_marca.matches("[a-zA-Z0-9_\\- ]+"))
                                        Toast.makeText(this, "Marca possui caracteres inválidos", Toast.LENGTH_LONG).show();
                                    else {
                                        // Valida modelo
                                        if (!v_modelo.matches("[a-zA-Z0-9_\\- ]+"))
                                            Toast.makeText(this, "Modelo possui caracteres inválidos", Toast.LENGTH_LONG).show();
                                        else {
                                            // Valida cor
                                            if (!v_cor.matches("[a-zA-Z]+"))
                                                Toast.makeText(this, "Cor possui caracteres inválidos", Toast.LENGTH_LONG).show();
                                            else {
                                                // Valida placa
                                                if (!v_placa.matches("[A-Z]{3}\\-[0-9]{4}"))
                                                    Toast.makeText(this, "Placa deve seguir o padrão: AAA-9999", Toast.LENGTH_LONG).show();
                                                else
                                                    resultado = true;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return resultado;
    }
    /**
     * strCpf must be exactly 11 decimal digits: any other character makes Integer.parseInt throw
     * NumberFormatException, and a shorter string makes substring throw.
     */
    public boolean validaCPF (String strCpf) {
        // Recebe um String de 11 caracteres contendo apenas números
        // Valida algoritmo
        boolean resultado = false;
        int[] digito = new int[11];
        //converte String em int e armazena no vetor
        for (int i = 0; i < 11; i++){
            digito[i] = Integer.parseInt(strCpf.substring(i, i + 1));
        }
        // Example with 11144477735: the first nine digits weighted 10 down to 2 sum to 162.
        int df = 0; // Digito calculado
        int peso = 10;
        //Verifica 1o Digito
        for (int i = 0; i < 9; i++) {
            df += digito[i] * peso;
            peso--;
        }
        // A remainder below 2 gives digit 0, otherwise 11 minus the remainder; 162 % 11 = 8 gives
        // 3, which matches digito[9].
        df = df % 11;
        if (df < 2)
            df = 0;
        else
            df = 11 - df;
        // The second digit is checked only when the first one matches; otherwise the result stays
        // false.
        if (digito[9] == df) {
            //Verifica 2o Digito
            df = 0;
            // Weights now run 11 down to 2 over ten digits and include the first check digit; for
            // 11144477735 the sum is 204, 204 % 11 = 6, and 11 - 6 = 5 matches digito[10].
            peso = 11;
            for (int i = 0; i < 10; i++) {
                df += digito[i] * peso;
                peso--;
            }
            df = df % 11;
            if (df < 2)
                df = 0;
            else
                df = 11 - df;
            if (digito[10] == df)
                resultado = true;
        }
        return resultado;
    }
    //************************** Photo Origem **********************************************************
    public void selectOrigem () {
        // The option positions are the which values handled in the switch below, so reordering
        // this array needs matching case changes.
        CharSequence options[] = new CharSequence[]{"Tirar Foto", "Escolher da Galeria", "Cancel"};
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setTitle("Adicionar Foto").setItems(options, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0 : { // Tirar foto
                        cameraIntent();
                        break;
                    }
                    case 1 : { // Escolher da galeria
                        // When permission is missing, readPermissao only asks for it, and the
                        // gallery opens later from onRequestPermissionsResult.
                        if (readPermissao())
                            galeriaIntent();
                        break;
                    }
                    case 2 : { // Cancelar
                        // Cancel also discards any photo already chosen and shows the placeholder
                        // text again.
                        bMap = null;
                        foto.setImageBitmap(bMap);
                        tv_foto.setVisibility(View.VISIBLE);
                        dialog.cancel();
                        break;
                    }
                }
            }
        });
        AlertDialog alert = alertBuilder.create();
        alert.show();
    }
    public boolean readPermissao () {
        boolean resultado = false;
        // Request code 31 must match the check in onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},31);
        else
            resultado = true;
        return resultado;
    }
    public void cameraIntent(){
        Intent intent = new Intent();
        intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
        // Code 3135 routes the result to pegaCamera in onActivityResult.
        startActivityForResult(intent, 3135);
    }
    public void galeriaIntent(){
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // Code 3134 routes the result to pegaGaleria in onActivityResult.
        startActivityForResult(intent, 3134);
    }
    //****************** Enviar Cadastro para o Server ********************************
    private class TarefaCad extends AsyncTask <String, Void, Integer> {
        /*
            Envia para o Server:
                "mt;0;CPF;DDD;TEL;Nome;Marca;Modelo;Placa;Email;cor;"
        */

        @Override
        protected Integer doInBackground(String... params) {
            // param[0] := Campos
            int id = 0;

            // The request line is "mt;0;" followed by the record from okCad, sent as one println.
            String msgSend = "mt;0;";
            Socket socket = null;
            PrintWriter out = null;
            Scanner in = null;
            try {
                socket = new Socket(server, 3131);
                // Autoflush makes println push the line out at once, before the reply is awaited.
                out = new PrintWriter(socket.getOutputStream(), true);
                in = new Scanner(socket.getInputStream());
                // Monta msg e envia:
                msgSend += params[0];
                out.println(msgSend);
                // hasNextInt blocks until a token arrives or the server closes the stream; a
                // non-integer reply or an IOException leaves id at 0, which onPostExecute treats
                // as a refusal.
                if (in.hasNextInt()) id = in.nextInt();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (in != null) in.close();
                    if (out != null) out.close();
                    if (socket != null) socket.close();
                }catch (IOException e){
                    e.printStackTrace();
                }
            }
            return id;
        }
        protected void onPostExecute(Integer id) {
            // Any non-zero id counts as accepted and goes back to the caller in the "id" extra;
            // the photo upload is started before finish, so its Toast appears only after the
            // screen has closed.
            if (id != 0){ //Cadastro aceito
                if (bMap != null) {
                    TarefaEnviaFoto taskenvF = new TarefaEnviaFoto();
                    taskenvF.execute(id);
                }
                Intent intent = new Intent();
                intent.putExtra("id", id);
                setResult(RESULT_OK, intent);
                finish();
            }
            else { // Cadastro recusado
                Intent intent = new Intent();
                setResult(RESULT_CANCELED, intent);
                finish();
            }
        }
    }
    //****************** Tarefa Enviar Foto ****************************************************************
    private class  TarefaEnviaFoto extends AsyncTask <Integer, Void, String> {
        // param[0] := id

        @Override
        protected String doInBackground(Integer ... params) {
            // Stays null unless the server accepts the header and then answers with a line after
            // the image bytes.
            String cod2 = null;
            Socket socket = null;
            Scanner in = null;
            PrintWriter out = null;
            DataOutputStream dos = null;
            try{
                socket = new Socket(server,3134);
                in = new Scanner (socket.getInputStream());
                out = new PrintWriter (socket.getOutputStream(), true);
                // PrintWriter and DataOutputStream wrap the same socket stream; the autoflushed
                // header line goes out before the raw bytes.
                dos = new DataOutputStream (socket.getOutputStream());
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // Scaling to a fixed 150x200 without filtering ignores the aspect ratio and keeps
                // the upload small.
                Bitmap res_bMap = Bitmap.createScaledBitmap(bMap, 150, 200, false);

                res_bMap.compress(Bitmap.CompressFormat.JPEG, 90, bos); //(Formato, Qualidade, Saida)

                // The header gives the id and the JPEG byte count, so the server knows how many
                // bytes follow.
                String msgSend = "mt;1;"+params[0]+";"+bos.size()+";";
                out.println(msgSend);
                // The image is written only after an exact "ok" line; any other reply or a closed
                // stream skips the upload and returns null.
                String cod = in.hasNextLine() ? in.nextLine() : null;
                if (cod != null && cod.equals("ok")){ // Aceitou
                    dos.write(bos.toByteArray());
                    dos.flush();
                    if (in.hasNextLine()) cod2 = in.nextLine();
                }
                bos.close();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (dos != null) dos.close();
                    if (out != null) out.close();
                    if (in != null) in.close();
                    if (socket != null) socket.close();
                }catch (IOException e){
                    e.printStackTrace();
                }
            }
            return cod2;
        }

        protected void onPostExecute(String cod) {
            if (cod != null){
                // Only an exact "ok" counts as success; any other reply, or null when nothing came
                // back, shows the same error Toast.
                if (cod.equals("ok"))
                    Toast.makeText(getBaseContext(), "Foto Enviada", Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(getBaseContext(), "Erro no envio da foto", Toast.LENGTH_LONG).show();
            }
            else // Server does not response
                Toast.makeText(getBaseContext(), "Erro no envio da foto", Toast.LENGTH_LONG).show();
        }
    }
}
