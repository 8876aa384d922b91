// Stand-in for the MotoTaxi server (app-server.example, taxi-server.example), which can't be had.
// Keeps drivers, photos (files foto_ID.jpg), locations, rides, answers and messages in memory.
// Run: java stubs/ServidorMT.java   (ports 3131 and 3134). Standard input, one a line:
//   corrida;ID;De;Para;LAT,LNG;LAT,LNG;VALOR   a ride for driver ID, from the client to the destination
//   msg;ID;text                                 a message for driver ID
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.time.LocalDate;
import java.util.*;

public class ServidorMT {
    static class Motorista {
        String cpf;
        double[] local;
        boolean disp;
        Deque<String> mensagens = new ArrayDeque<>();
    }

    static class Corrida {
        int id;
        String de, para, valor, preco;
        double[] cliente, destino;
        LocalDate data;
    }

    static final Map<Integer, Motorista> motoristas = new HashMap<>();
    static final Map<Integer, Corrida> corridas = new LinkedHashMap<>();

    public static void main(String[] args) throws Exception {
        escuta(3134);
        escuta(3131);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String linha; (linha = in.readLine()) != null; ) {
            String[] f = linha.split(";", 7);
            synchronized (motoristas) {
                try {
                    Motorista m = motoristas.get(Integer.parseInt(f[1]));
                    if (m == null) System.out.println("motorista desconhecido: " + f[1]);
                    else if (f[0].equals("msg")) m.mensagens.add(linha.split(";", 3)[2]);
                    else if (f[0].equals("corrida")) {
                        Corrida c = new Corrida();
                        c.id = Integer.parseInt(f[1]);
                        c.de = f[2];
                        c.para = f[3];
                        c.cliente = ponto(f[4]);
                        c.destino = ponto(f[5]);
                        c.valor = f.length > 6 && !f[6].isBlank() ? String.format(Locale.US, "$%.2f", Double.parseDouble(f[6])) : "0";
                        corridas.put(corridas.size() + 1, c);
                        System.out.println("corrida " + corridas.size() + " para " + c.id);
                    }
                    else System.out.println("linha desconhecida: " + linha);
                } catch (RuntimeException e) {
                    System.out.println("linha inválida: " + linha);
                }
            }
        }
    }

    static void escuta(int porta) throws IOException {
        ServerSocket ss = new ServerSocket(porta);
        new Thread(() -> {
            while (true) {
                try {
                    Socket s = ss.accept();
                    new Thread(() -> atende(s, porta)).start();
                } catch (IOException e) {
                    return;
                }
            }
        }).start();
    }

    static void atende(Socket s, int porta) {
        try (s) {
            InputStream in = s.getInputStream();
            PrintWriter out = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8), true);
            String linha = linha(in);
            String[] f = linha.split(";", -1);
            System.out.println(porta + " <- " + linha);
            if (porta == 3134) { // mt;1;ID;SIZE;
                synchronized (motoristas) {
                    if (f.length < 4 || !f[1].equals("1") || !motoristas.containsKey(Integer.parseInt(f[2]))) {
                        out.println("no");
                        return;
                    }
                }
                out.println("ok");
                byte[] foto = in.readNBytes(Integer.parseInt(f[3]));
                Files.write(Paths.get("foto_" + f[2] + ".jpg"), foto);
                out.println("ok");
            }
            else {
                String resposta;
                synchronized (motoristas) {
                    resposta = responde(f);
                }
                System.out.println(porta + " -> " + resposta);
                out.println(resposta);
            }
        } catch (IOException | RuntimeException e) {
            System.out.println("conexão: " + e);
        }
    }

    // Lê uma linha byte a byte, para não tomar os bytes da foto que vêm depois
    static String linha(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != -1 && c != '\n'; ) if (c != '\r') b.write(c);
        return b.toString(StandardCharsets.UTF_8);
    }

    static String responde(String[] f) {
        if (f[1].equals("0")) { // mt;0;CPF;DDD;TEL;Nome;Marca;Modelo;Placa;Email;cor;
            for (Motorista m : motoristas.values()) if (m.cpf.equals(f[2])) return "0";
            Motorista m = new Motorista();
            m.cpf = f[2];
            motoristas.put(motoristas.size() + 1, m);
            return String.valueOf(motoristas.size());
        }
        int id = Integer.parseInt(f[1]);
        Motorista m = motoristas.get(id);
        if (m == null) return "0";
        switch (f[2]) {
            case "2": { // mt;ID;2;LAT,LNG;D;
                m.local = ponto(f[3]);
                m.disp = f[4].equals("1");
                if (m.disp)
                    for (Map.Entry<Integer, Corrida> e : corridas.entrySet())
                        if (e.getValue().id == id && e.getValue().preco == null) return String.valueOf(e.getKey());
                return m.mensagens.isEmpty() ? "0" : "-8";
            }
            case "3": { // mt;ID;3;COD;
                Corrida c = corridas.get(Integer.parseInt(f[3]));
                if (c == null || c.id != id) return "";
                long ate = m.local == null ? 0 : Math.round(metros(m.local, c.cliente));
                return c.de + ";" + c.para + ";" + ate + ";" + Math.round(metros(c.cliente, c.destino)) + ";" + c.valor + ";";
            }
            case "4": { // mt;ID;4;COD;PRECO;
                Corrida c = corridas.get(Integer.parseInt(f[3]));
                if (c == null || c.id != id || c.preco != null) return "0";
                c.preco = f[4];
                c.data = LocalDate.now();
                return "1";
            }
            case "8": { // mt;ID;8;
                String msg = m.mensagens.poll();
                return msg == null ? "" : msg;
            }
            case "10": { // mt;ID;10;M;
                LocalDate mes = LocalDate.now().minusMonths(Integer.parseInt(f[3]));
                int n = 0;
                double total = 0;
                for (Corrida c : corridas.values())
                    if (c.id == id && c.preco != null && !c.preco.equals("no") && c.data.getYear() == mes.getYear()
                            && c.data.getMonth() == mes.getMonth()) {
                        n++;
                        total += Double.parseDouble(c.preco.replace(',', '.'));
                    }
                return "Corridas|" + n + ";Total|R$ " + String.format(Locale.US, "%.2f", total) + ";";
            }
        }
        return "0";
    }

    static double[] ponto(String latLng) {
        String[] p = latLng.split(",");
        return new double[] {Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim())};
    }

    // Distância de círculo máximo (haversine), em metros
    static double metros(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]), dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }
}
