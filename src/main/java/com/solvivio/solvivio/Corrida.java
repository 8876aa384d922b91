/*
 * Dialog that shows a ride offer built from a ';'-separated argument string and asks for a price,
 * passing the answer to the host activity. onAttach binds the host as the ResultCorrida callback,
 * onCreateDialog parses the "dp" argument into five fields and builds the message with a numeric
 * input, and onClick reports the typed price, "err" for an empty one, or "no" on refusal.
 */
package com.solvivio.solvivio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

public class Corrida extends DialogFragment implements DialogInterface.OnClickListener {
    private EditText valor;
    private ResultCorrida valCorrida;

    public interface ResultCorrida{
        void onResultCorrida(String preco);
    }

    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        try{
            // The host must implement ResultCorrida; otherwise attaching throws a
            // ClassCastException that names the activity.
            valCorrida = (ResultCorrida)activity;
        } catch (final ClassCastException e){
            throw new ClassCastException(activity.toString()+" deve implementar Corrida.ResultCorrida");
        }
    }
    public Dialog onCreateDialog(Bundle savedInstanceState){
        String dados = getArguments().getString("dp");
        String[] campo = new String[5];
        int ini = -1;
        int fim = -1;
        // Fields are origin, destination, distance to the client, trip distance and suggested
        // price; for example, "A;B;1500;800;$12.00;" fills all five.
        for (int i = 0; i < 5; i++){
            ini = fim + 1;
            fim = dados.indexOf(';', ini);
            if (fim > -1)
                campo[i] = dados.substring(ini,fim);
            else {
                // A missing distance field becomes "0" so parseInt below does not fail and the
                // line is omitted; other missing fields become empty text.
                if (i == 2 || i == 3)
                    campo[i] = "0";
                else
                    campo[i] = "";
            }
        }

        String msg = "De: "+campo[0];
        msg += "\nPara: "+campo[1];
        int distmtcli = Integer.parseInt(campo[2]);
        if (distmtcli > 0) {
            String dmc;
            // Distances below 1000 show in meters, for example "800m"; 1500 shows as "1.5km", with
            // the decimal separator taken from the device locale.
            if (distmtcli < 1000) dmc = distmtcli+"m";
            else {
                dmc = String.format("%.1f", distmtcli/1000.0f);
                dmc += "km";
            }
            msg += "\nAté o Cliente: "+dmc;
        }
        int distdepara = Integer.parseInt(campo[3]);
        if (distdepara > 0) {
            String ddp;
            if (distdepara < 1000) ddp = distdepara+"m";
            else {
                ddp = String.format("%.1f", distdepara/1000.0f);
                ddp += "km";
            }
            msg += "\nCliente até o destino: "+ddp;
        }
        // The value is expected to carry its own "$", so "$12.00" reads "R$12.00"; both "0" and
        // "$0.00" hide the line.
        if (!campo[4].equals("0") && !campo[4].equals("$0.00"))
            msg += "\nValor Sugerido: R"+campo[4];
        msg += "\nEntre com o valor (R$): ";

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Aceitar Corrida?").setMessage(msg);
        valor = new EditText(getActivity());
        valor.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
        builder.setView(valor);
        builder.setNegativeButton("Não",this)
               .setPositiveButton("Sim",this);

        return builder.create();
    }
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Tapping outside the dialog does not dismiss it, so the user must answer with one of the
        // two buttons.
        getDialog().setCanceledOnTouchOutside(false);
        return super.onCreateView(inflater, container, savedInstanceState);
    }
    public void onClick(DialogInterface dialog, int which) {
        if (which == AlertDialog.BUTTON_POSITIVE){
            String preco = valor.getText().toString();
            // An empty price is reported as "err" rather than an empty string.
            if (preco.length() == 0) preco = "err";
            valCorrida.onResultCorrida(preco);
        }
        if (which == AlertDialog.BUTTON_NEGATIVE) {
            valCorrida.onResultCorrida("no");
        }

    }
}
