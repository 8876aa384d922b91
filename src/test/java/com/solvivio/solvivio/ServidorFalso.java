/*
 * Binds a local port and serves connections one at a time on a background thread, recording the
 * first line of each. It answers from a fixed list in connection order, and it also holds a helper
 * that clicks a view by its text.
 */
package com.solvivio.solvivio;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.DataInputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

/** Plays the server in the tests: each connection gets the next answer, op 1 also sends the photo's bytes. */
class ServidorFalso implements AutoCloseable {
    /**
     * Synchronized because the server thread adds to it while the test thread reads it.
     */
    final List<String> recebidas = Collections.synchronizedList(new ArrayList<>());
    byte[] foto;
    private final ServerSocket ss;

    ServidorFalso(int porta, String... respostas) throws Exception {
        ss = new ServerSocket();
        // Address reuse lets the next test bind the same port right after this one closes.
        ss.setReuseAddress(true);
        ss.bind(new InetSocketAddress(porta));
        new Thread(() -> {
            for (int i = 0; ; i++) {
                try (Socket s = ss.accept()) {
                    DataInputStream in = new DataInputStream(s.getInputStream());
                    PrintWriter out = new PrintWriter(s.getOutputStream(), true);
                    String linha = new Scanner(in).useDelimiter("\n").next();
                    if (linha.startsWith("mt;1;")) {
                        out.println("ok");
                        // Field 3 is the byte count, so "mt;1;42;N;" reads exactly N bytes after
                        // the "ok".
                        foto = new byte[Integer.parseInt(linha.split(";")[3])];
                        in.readFully(foto);
                    }
                    recebidas.add(linha);
                    if (i < respostas.length) out.println(respostas[i]); // past the answers: closed unanswered
                } catch (Exception e) {
                    // Closing the socket ends the thread. Other errors skip to the next
                    // connection, and that connection's answer slot is used up.
                    if (ss.isClosed()) return;
                }
            }
        }).start();
    }

    /** Clicks the view that shows this text, as a finger would. */
    static boolean clica(View v, String texto) {
        // Searches depth-first and clicks the first view whose text matches exactly; it returns
        // performClick's result, or false when no view matches.
        if (v instanceof TextView && texto.equals(((TextView) v).getText().toString())) return v.performClick();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (clica(((ViewGroup) v).getChildAt(i), texto)) return true;
        return false;
    }

    public void close() throws Exception {
        ss.close();
    }
}
