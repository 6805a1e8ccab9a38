// Stand-in (finto) del programma SocialFeed per PC, che qui non si può avere.
// Parla solo il protocollo UDP che l'app usa:
//   SFPING|...        -> risponde al mittente SFALIVE|1|modalita||stato|etaWindows|stepWindows|
//                        proprioIp|ipVpn|ipWindows|ipMittente|gravita|testoGuasto
//   SFCONTROL|1|cmd   -> risponde SFACK|1|cmd al mittente e all'indirizzo del mittente sulla
//                        porta di ascolto, come conferma del comando eseguito
// Le righe dello standard input impostano lo stato (chiave=valore: modalita, stato, eta, step,
// gravita, testo, ipvpn, ipwindows); quelle che iniziano con SF partono come sono verso l'app
// sentita per ultima, sulla porta di ascolto (SFNOTIFY|1|Titolo|Testo arriva al telefono).
// Uso: stubs/rete/bin/java stubs/SocialFeedFinto.java [indirizzo] [porta]
package finto;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;

public class SocialFeedFinto implements AutoCloseable {

    public volatile String modalita = "normale";
    public volatile String stato = "ok";
    public volatile int etaWindows = -1;
    public volatile int stepWindows = -1;
    public volatile String gravita = "";
    public volatile String testoGuasto = "";
    public volatile String ipVpn = "";
    public volatile String ipWindows = "";

    private final DatagramSocket socket;
    private final String indirizzo;
    private final int porta;
    private volatile InetAddress ultimaApp;

    public SocialFeedFinto(String indirizzo, int porta) throws IOException {
        this.indirizzo = indirizzo;
        this.porta = porta;
        socket = new DatagramSocket(null);
        // L'ascolto dell'app occupa la stessa porta su tutti gli indirizzi.
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(indirizzo, porta));
        Thread t = new Thread(this::ascolta, "SocialFeedFinto");
        t.setDaemon(true);
        t.start();
    }

    private void ascolta() {
        byte[] buf = new byte[1024];
        while (!socket.isClosed()) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(p);
            } catch (IOException e) {
                return;
            }
            String msg = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
            ultimaApp = p.getAddress();
            String mittente = p.getAddress().getHostAddress();
            try {
                if (msg.startsWith("SFPING|")) {
                    invia(String.join("|", "SFALIVE", "1", modalita, "", stato, String.valueOf(etaWindows),
                            String.valueOf(stepWindows), indirizzo, ipVpn, ipWindows, mittente, gravita, testoGuasto),
                            p.getSocketAddress());
                } else if (msg.startsWith("SFCONTROL|1|")) {
                    String ack = "SFACK|1|" + msg.substring("SFCONTROL|1|".length());
                    System.out.println("comando ricevuto da " + mittente + ": " + msg);
                    invia(ack, p.getSocketAddress());
                    invia(ack, new InetSocketAddress(p.getAddress(), porta));
                }
            } catch (IOException e) {
                System.err.println("invio fallito: " + e);
            }
        }
    }

    private void invia(String testo, SocketAddress dest) throws IOException {
        byte[] dati = testo.getBytes(StandardCharsets.UTF_8);
        socket.send(new DatagramPacket(dati, dati.length, dest));
    }

    // Una riga dello standard input: imposta lo stato o spedisce un messaggio all'app.
    public void riga(String riga) throws IOException {
        riga = riga.trim();
        if (riga.startsWith("SF")) {
            if (ultimaApp == null) {
                System.err.println("nessuna app sentita finora");
                return;
            }
            invia(riga, new InetSocketAddress(ultimaApp, porta));
            return;
        }
        int uguale = riga.indexOf('=');
        if (uguale < 0) return;
        String valore = riga.substring(uguale + 1).trim();
        switch (riga.substring(0, uguale).trim()) {
            case "modalita": modalita = valore; break;
            case "stato": stato = valore; break;
            case "eta": etaWindows = Integer.parseInt(valore); break;
            case "step": stepWindows = Integer.parseInt(valore); break;
            case "gravita": gravita = valore; break;
            case "testo": testoGuasto = valore; break;
            case "ipvpn": ipVpn = valore; break;
            case "ipwindows": ipWindows = valore; break;
            default: System.err.println("chiave sconosciuta: " + riga);
        }
    }

    @Override
    public void close() {
        socket.close();
    }

    public static void main(String[] args) throws IOException {
        String indirizzo = args.length > 0 ? args[0] : "192.168.77.20";
        int porta = args.length > 1 ? Integer.parseInt(args[1]) : 47811;
        try (SocialFeedFinto finto = new SocialFeedFinto(indirizzo, porta)) {
            System.out.println("SocialFeed finto in ascolto su " + indirizzo + ":" + porta);
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            String riga;
            while ((riga = in.readLine()) != null) {
                try {
                    finto.riga(riga);
                } catch (RuntimeException | IOException e) {
                    System.err.println("riga non eseguita: " + riga + " (" + e + ")");
                }
            }
            // Senza standard input (avviato in sottofondo) resta in ascolto.
            while (true) {
                try {
                    Thread.sleep(60_000);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }
}
