/*
 * Reformats an EditText while the user types so its text fits a pattern in which each '#' takes
 * the next typed character and every other mask character is inserted literally.
 */
package com.solvivio.solvivio;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public abstract class Mask {
    // '#' recebe um caractere digitado, os demais são inseridos pela máscara
    public static final String CPF_MASK = "###.###.###-##";
    public static final String PLACA_MASK = "###-####";

    /**
     * The loop stops as soon as the input runs out, so "529" under CPF_MASK stays "529" with no
     * trailing dot, while characters beyond the last '#' are dropped.
     */
    public static TextWatcher insert(final String mask, final EditText field) {
        return new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            public void afterTextChanged(Editable s) {
                // Remove pontos e traço e os recoloca conforme a máscara
                String str = s.toString().replaceAll("[.]","").replaceAll("[-]","");
                String mascara = "";
                int i = 0;
                for (char m : mask.toCharArray()) {
                    if (i == str.length()) break;
                    if (m == '#') mascara += str.charAt(i++);
                    else mascara += m;
                }
                // setText fires afterTextChanged again; the second pass rebuilds the same string,
                // so this check ends the recursion. The caret then goes to the end.
                if (!mascara.equals(s.toString())) {
                    field.setText(mascara);
                    field.setSelection(mascara.length());
                }
            }
        };
    }
}
