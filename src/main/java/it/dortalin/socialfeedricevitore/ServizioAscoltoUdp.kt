/*
 * Runs as a foreground service with two daemon threads. One thread binds a UDP port taken from the
 * preferences, filters datagrams by length and source, and turns "SFNOTIFY" and "SFACK" messages
 * into alert notifications. The other thread repeatedly asks ScopertaSocialFeed.cercafnz for the
 * server's condition and maps the result to a status shown in the permanent notification. Each
 * thread loops on its own AtomicBoolean flag, which onDestroy clears before interrupting it. The
 * listener stamps ultimocicloms on every receive or timeout, which the companion's
 * orecchiorispondibilefnz reads to judge liveness, and richiediVerificaImmediataFnz wakes the
 * verification thread early through attesaVerificaLock.
 */
package it.dortalin.socialfeedricevitore

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.wifi.WifiManager
import android.os.IBinder
import android.os.PowerManager
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.util.concurrent.atomic.AtomicBoolean

// Servizio in primo piano che ascolta le notifiche UDP del server SocialFeed
// e ne verifica periodicamente la raggiungibilità, mostrando il risultato
// in una notifica permanente.
class ServizioAscoltoUdp : Service() {

    /**
     * Listening thread; its outer loop rebinds a new socket after each failure until inAscolto is
     * cleared.
     */
    private var thread: Thread? = null
    private var threadVerifica: Thread? = null
    /**
     * Current socket, kept so onDestroy can close it and unblock a pending receive.
     */
    private var socket: DatagramSocket? = null
    /**
     * Each thread loops only while its flag is true, so clearing the flag is how onDestroy asks a
     * thread to finish.
     */
    private val inAscolto = AtomicBoolean(false)
    private val inVerifica = AtomicBoolean(false)
    /**
     * Counts verification rounds in a row that found nothing; only the verification thread touches
     * it, and fault, Windows, healthy and config outcomes all reset it to 0.
     */
    private var fallimentiConsecutivi = 0
    /**
     * Pre-incremented before use, so the first server notice gets ID 101, clear of
     * ID_NOTIFICA_SERVIZIO and ID_NOTIFICA_STATO_SOCIAL.
     */
    private var idNotificaProgressivo = 100

    // Blocchi che tengono svegli Wi-Fi e CPU.
    private var wakeLock: PowerManager.WakeLock? = null
    private var wifiLock: WifiManager.WifiLock? = null

    private val coloreOk = Color.parseColor("#64C864")
    private val coloreRic = Color.parseColor("#4AA3E0")
    private val coloreConfig = Color.parseColor("#FFB432")
    private val coloreProblema = Color.parseColor("#E05555")
    private val coloreNeutro = Color.parseColor("#C8C8D2")
    private val coloreAffidato = Color.parseColor("#64C864")

    override fun onCreate() {
        super.onCreate()
        // Set before anything else so orecchiorispondibilefnz reports true from now on; the fresh
        // ultimocicloms gives the liveness window a start before the first receive or timeout.
        servizioattivo.set(true)
        ultimocicloms = SystemClock.elapsedRealtime()
        // The channels must exist before startForeground posts its notification on
        // CANALE_SERVIZIO.
        creaCanaliNotificaFnz()
        startForeground(ID_NOTIFICA_SERVIZIO, costruisciNotificaServizioFnz("SocialFeed: verifica in corso", coloreNeutro))
        acquisisciLockFnz()
        avviaAscoltoFnz()
        avviaVerificaSocialFeedFnz()
        SegnaleRiapertura.avviafnz(applicationContext)
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed; all work starts in
     * onCreate, so onStartCommand does nothing else.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // Flags are cleared before the socket is closed, so the receive error caused by the close
        // cannot start another round of either loop.
        servizioattivo.set(false)
        SegnaleRiapertura.fermafnz()
        inAscolto.set(false)
        inVerifica.set(false)
        try { socket?.close() } catch (_: Exception) {}
        thread?.interrupt()
        threadVerifica?.interrupt()
        rilasciaLockFnz()
        super.onDestroy()
    }

    // ---- blocchi di sopravvivenza ----

    // Wi-Fi lock ad alte prestazioni e wake lock parziale sulla CPU, per
    // continuare a ricevere anche a schermo spento.
    private fun acquisisciLockFnz() {
        try {
            val wm = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            @Suppress("DEPRECATION")
            wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "SocialFeedRicevitore:wifi")
            // Not reference counted, so the single release in rilasciaLockFnz frees each lock
            // however many times acquire ran.
            wifiLock?.setReferenceCounted(false)
            wifiLock?.acquire()
            val pm = applicationContext.getSystemService(Context.POWER_SERVICE) as PowerManager
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SocialFeedRicevitore:cpu")
            wakeLock?.setReferenceCounted(false)
            wakeLock?.acquire()
        } catch (_: Exception) {}
    }

    private fun rilasciaLockFnz() {
        // The isHeld checks skip locks that were never acquired, as when acquisisciLockFnz failed
        // partway.
        try { if (wifiLock?.isHeld == true) wifiLock?.release() } catch (_: Exception) {}
        try { if (wakeLock?.isHeld == true) wakeLock?.release() } catch (_: Exception) {}
    }

    // ---- orecchio udp ----

    private fun avviaAscoltoFnz() {
        val prefs = getSharedPreferences("cfg_normale_SocialFeedRicevitoreAndroid", MODE_PRIVATE)
        val porta = prefs.getInt("NotificaLanPorta", 47811)
        val ipConfigurato = prefs.getString("IpSocialFeed", "") ?: ""
        // A configured server IP takes precedence and the VPN IP is used only when it is blank;
        // the value is read once here, so the listener keeps it until the service restarts.
        val ipVpn = if (ipConfigurato.isNotBlank()) ipConfigurato
                    else (prefs.getString("IpVpnSocialFeed", "") ?: "")
        inAscolto.set(true)
        thread = Thread {
            while (inAscolto.get()) {
                var sock: DatagramSocket? = null
                try {
                    // Created unbound so reuseAddress can be set before bind, which is when the
                    // option takes effect.
                    sock = DatagramSocket(null).apply {
                        reuseAddress = true; bind(InetSocketAddress(porta)); broadcast = true
                        // Il timeout fa battere ultimocicloms anche quando
                        // non arrivano pacchetti.
                        soTimeout = intervallocicloms.toInt()
                    }
                    socket = sock
                    // One 600-byte buffer is reused for every receive.
                    val buffer = ByteArray(600)
                    while (inAscolto.get()) {
                        val pacchetto = DatagramPacket(buffer, buffer.size)
                        try { socket?.receive(pacchetto) }
                        catch (e: SocketTimeoutException) {
                            // Nessun pacchetto: l'ascolto resta comunque vivo.
                            ultimocicloms = SystemClock.elapsedRealtime()
                            continue
                        }
                        ultimocicloms = SystemClock.elapsedRealtime()
                        val lunghezza = pacchetto.length
                        // An empty datagram is skipped, and so is one that fills all 600 bytes,
                        // because data beyond the buffer is discarded and the text may be cut off.
                        if (lunghezza < 1 || lunghezza >= buffer.size) continue
                        // Rejected packets still count as a heartbeat, since ultimocicloms was
                        // already stamped above.
                        if (!ConvalidaRete.origineconsentitafnz(pacchetto.address, ipVpn)) continue
                        // Only the first length bytes are decoded, because the reused buffer still
                        // holds bytes from earlier, longer packets.
                        elaboraPacchettoFnz(String(pacchetto.data, 0, pacchetto.length, Charsets.UTF_8))
                    }
                } catch (_: Exception) {
                    try { sock?.close() } catch (_: Exception) {}
                    // Every failure, the busy port included, waits 3 s before retrying. onDestroy
                    // closes the socket and then interrupts, which ends the thread in this sleep.
                    try { Thread.sleep(3000) } catch (_: InterruptedException) { return@Thread }
                }
            }
        }.apply { isDaemon = true }
        thread?.start()
    }

    // ---- verifica periodica ----

    private fun avviaVerificaSocialFeedFnz() {
        val prefs = getSharedPreferences("cfg_normale_SocialFeedRicevitoreAndroid", MODE_PRIVATE)
        // Read once: with the switch off no verification thread is created, and turning it on
        // later needs a new onCreate.
        if (!prefs.getBoolean("VerificaSocialFeedAttiva", true)) return
        inVerifica.set(true)
        fallimentiConsecutivi = 0
        threadVerifica = Thread {
            while (inVerifica.get()) {
                // Threshold, IPs and intervals are reread on every round, so preference changes
                // apply from the next round on.
                val soglia = prefs.getInt("SogliaFallimentiSocialFeed", 3)
                val ipConfigurato = prefs.getString("IpSocialFeed", "") ?: ""
                val ipVpn = prefs.getString("IpVpnSocialFeed", "") ?: ""

                // Called synchronously on this thread, and its result drives the whole round.
                val esito = ScopertaSocialFeed.cercafnz(applicationContext)
                // A fault report takes precedence over every other check, including control by
                // Windows.
                if (esito.trovato && esito.gravitaGuasto.isNotBlank()) {
                    // Il SocialFeed risponde ma segnala un guasto: giallo o rosso.
                    val rosso = esito.gravitaGuasto == "rosso"
                    val statoGuasto = if (rosso) "guastorosso" else "guastogiallo"
                    val coloreGuasto = if (rosso) coloreProblema else coloreConfig
                    // Read before the new state is saved below, so the alert fires only on the
                    // round that enters "guastorosso"; a run of red rounds posts it once.
                    val statoPrecedente = prefs.getString("UltimoStatoSocialFeed", "") ?: ""
                    val testoGuasto = esito.testoGuasto.ifBlank {
                        if (rosso) "problema bloccante" else "problema da controllare"
                    }
                    // Il guasto sostituisce l'avviso di mancata risposta: azzera
                    // il contatore e toglie la sua notifica.
                    if (fallimentiConsecutivi >= soglia) try {
                        getSystemService(NotificationManager::class.java).cancel(ID_NOTIFICA_STATO_SOCIAL)
                    } catch (_: Exception) {}
                    fallimentiConsecutivi = 0
                    try {
                        getSystemService(NotificationManager::class.java)
                            .notify(ID_NOTIFICA_SERVIZIO, costruisciNotificaServizioFnz(
                                "SocialFeed: " + testoGuasto, coloreGuasto))
                    } catch (_: Exception) {}
                    // Avviso solo al passaggio a rosso.
                    if (rosso && statoPrecedente != "guastorosso") {
                        mostraNotificaStatoSocialFeedFnz("SocialFeed bloccato", testoGuasto)
                    }
                    // Stores testoGuasto as reported, even if blank, not the fallback text used
                    // for the notification.
                    try { prefs.edit()
                        .putString("UltimoStatoSocialFeed", statoGuasto)
                        .putString("UltimoTestoGuastoSocialFeed", esito.testoGuasto)
                        .apply() } catch (_: Exception) {}
                    GestoreLog.scrivilogfnz(applicationContext, "ServizioAscoltoUdp.verifica",
                        "giro di verifica SocialFeed", "WARN",
                        "stato=$statoGuasto trovato=true canale=${esito.canale} gravitaGuasto=${esito.gravitaGuasto} testoGuasto=${esito.testoGuasto}")
                    // A fault round always waits the normal interval, never the long Windows wait,
                    // and skips the summary log at the end of the loop.
                    val intervallo = prefs.getInt("IntervalloVerificaSocialFeedSecondi", 60) * 1000L
                    attendiInterrompibileFnz(intervallo)
                    continue
                }
                // Windows counts as active when its age is within its step plus this tolerance:
                // with etaWindows 100, stepWindows 60 and tolleranza 60, 100 <= 120 gives true,
                // while an age of 121 or a negative age or step gives false.
                val tolleranza = prefs.getInt("TolleranzaWindowsSecondi", 60)
                val attesaWindows = prefs.getInt("AttesaLungaWindowsSecondi", 7200)
                // Windows ha dato segno di vita entro il suo passo più la tolleranza:
                // il controllo è affidato a Windows.
                val windowsAttivo = esito.trovato && esito.etaWindows >= 0
                        && esito.stepWindows >= 0 && esito.etaWindows <= esito.stepWindows + tolleranza
                val nuovoStato: String
                if (windowsAttivo) {
                    if (fallimentiConsecutivi >= soglia) try {
                        getSystemService(NotificationManager::class.java).cancel(ID_NOTIFICA_STATO_SOCIAL)
                    } catch (_: Exception) {}
                    fallimentiConsecutivi = 0
                    aggiornaNotificaStatoServizioFnz("affidato")
                    try { prefs.edit().putString("UltimoStatoSocialFeed", "affidato").apply() } catch (_: Exception) {}
                    nuovoStato = "affidato"
                } else {
                    // A last channel of "locale" keeps a setup with both IPs blank out of the
                    // "config" state.
                    val canaleAttuale = prefs.getString("UltimoCanaleSocialFeed", "") ?: ""
                    // Checked in order: a found server reporting "ricerca" beats "ok", and a
                    // server that is not found counts as "config" only with no IP set and a last
                    // channel other than "locale"; every other miss is a failure.
                    val statoRilevato = if (esito.trovato && esito.stato == "ricerca") "ricerca"
                        else if (esito.trovato) "ok"
                        else if (ipConfigurato.isBlank() && ipVpn.isBlank() && canaleAttuale != "locale") "config"
                        else "problema"
                    nuovoStato = when (statoRilevato) {
                        "ok", "ricerca" -> {
                            // Il controllo torna sano: cancella l'avviso.
                            if (fallimentiConsecutivi >= soglia)
                                try {
                                getSystemService(NotificationManager::class.java).cancel(ID_NOTIFICA_STATO_SOCIAL)
                            } catch (_: Exception) {}
                            fallimentiConsecutivi = 0
                            statoRilevato
                        }
                        "config" -> {
                            // No alert in this state, and the reset makes a later failure count
                            // from 1.
                            fallimentiConsecutivi = 0
                            "config"
                        }
                        else -> {
                            // With soglia 3 and a last state of "ok", the first and second
                            // failures keep showing "ok"; a last state that is blank, "problema"
                            // or "affidato" shows "attesa" instead.
                            fallimentiConsecutivi++
                            // Sotto soglia si resta nello stato precedente (o in
                            // "attesa"): il rosso nasce solo al raggiungimento della soglia.
                            if (fallimentiConsecutivi < soglia) (prefs.getString("UltimoStatoSocialFeed", "") ?: "")
                                .let { if (it.isBlank() || it == "problema" || it == "affidato") "attesa" else it }
                            else {
                                // Equality rather than >=, so the alert fires once per run of
                                // failures: with soglia 3 the third failure posts it, and the
                                // fourth and later failures only keep "problema".
                                if (fallimentiConsecutivi == soglia) {
                                    mostraNotificaStatoSocialFeedFnz(
                                        "SocialFeed non risponde",
                                        "SocialFeed non ha risposto su nessun canale (LAN, VPN, internet) per " + soglia +
                                            " controlli consecutivi. Verifica che sia in esecuzione e raggiungibile.")
                                }
                                "problema"
                            }
                        }
                    }
                    aggiornaNotificaStatoServizioFnz(nuovoStato)
                    try { prefs.edit().putString("UltimoStatoSocialFeed", nuovoStato).apply() } catch (_: Exception) {}
                }
                // Rounds under Windows control wait attesaWindows, 7200 s by default, instead of
                // the normal interval; richiediVerificaImmediataFnz can still cut the wait short.
                val attesaProssima = if (windowsAttivo) attesaWindows
                    else prefs.getInt("IntervalloVerificaSocialFeedSecondi", 60)
                GestoreLog.scrivilogfnz(applicationContext, "ServizioAscoltoUdp.verifica",
                    "giro di verifica SocialFeed", if (esito.trovato) "OK" else "WARN",
                    "stato=$nuovoStato trovato=${esito.trovato} canale=${esito.canale} " +
                    "statoSocial=${esito.stato} windowsAttivo=$windowsAttivo " +
                    "fallimenti=$fallimentiConsecutivi/$soglia prossimaAttesaSec=$attesaProssima")
                attendiInterrompibileFnz(attesaProssima * 1000L)
            }
        }.apply { isDaemon = true }
        threadVerifica?.start()
    }

    // Attende durataMs, uscendo prima se viene chiesta una verifica immediata
    // o se la verifica viene fermata.
    private fun attendiInterrompibileFnz(durataMs: Long) {
        // The deadline is fixed once, so repeated wakeups do not stretch the total wait; each pass
        // waits only for the time that remains.
        val fineMs = System.currentTimeMillis() + durataMs
        synchronized(attesaVerificaLock) {
            // Rechecked after every wakeup, so spurious wakeups go back to waiting.
            while (inVerifica.get() && !richiestaVerificaImmediata) {
                val resto = fineMs - System.currentTimeMillis()
                if (resto <= 0) break
                // An interrupt, as sent by onDestroy, returns at once.
                try { (attesaVerificaLock as Object).wait(resto) } catch (_: InterruptedException) { return }
            }
            // Cleared under the lock, so one request earns one early round; a request made while
            // no wait was running is still seen by the next wait, which then returns at once.
            richiestaVerificaImmediata = false
        }
    }

    /**
     * The same request code and intent give every notification the same PendingIntent;
     * FLAG_IMMUTABLE is required for apps that target Android 12 or later.
     */
    private fun creaPendingIntentAperturaFnz(): android.app.PendingIntent =
        android.app.PendingIntent.getActivity(this, 0,
            Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            android.app.PendingIntent.FLAG_IMMUTABLE or android.app.PendingIntent.FLAG_UPDATE_CURRENT)

    // Notifica minima e permanente dell'attività del servizio.
    private fun costruisciNotificaServizioFnz(testo: String, colore: Int): android.app.Notification {
        // Ongoing and low priority, and colorized with colore, a tint the platform applies mainly
        // to foreground-service notifications like this one.
        return NotificationCompat.Builder(this, CANALE_SERVIZIO)
            .setContentTitle(getString(R.string.app_name)).setContentText(testo)
            .setSmallIcon(android.R.drawable.ic_dialog_info).setOngoing(true).setPriority(NotificationCompat.PRIORITY_LOW)
            .setColor(colore).setColorized(true).setContentIntent(creaPendingIntentAperturaFnz()).build()
    }

    private fun aggiornaNotificaStatoServizioFnz(stato: String) {
        // Any state not listed falls to the red "NON RISPONDE" text, including "problema" and the
        // two fault states.
        val (colore, testo) = when (stato) {
            "attesa" -> coloreNeutro to "SocialFeed: verifica in corso"
            "config" -> coloreConfig to "SocialFeed: DA CONFIGURARE"
            "ok" -> coloreOk to "SocialFeed: FUNZIONA"
            "affidato" -> coloreAffidato to "Controllo affidato a Windows"
            "ricerca" -> coloreRic to "SocialFeed: RICERCA POST IN CORSO"
            else -> coloreProblema to "SocialFeed: NON RISPONDE"
        }
        // notify col medesimo ID aggiorna quella già mostrata.
        try { getSystemService(NotificationManager::class.java)
            .notify(ID_NOTIFICA_SERVIZIO, costruisciNotificaServizioFnz(testo, colore)) } catch (_: Exception) {}
    }

    // Notifica di stato del SocialFeed, sul canale degli avvisi ad alta priorità.
    private fun mostraNotificaStatoSocialFeedFnz(oggetto: String, corpo: String) {
        // The fixed ID_NOTIFICA_STATO_SOCIAL makes a newer status alert replace the older one and
        // lets the verification loop cancel it; auto-cancel removes it when tapped.
        val notifica = NotificationCompat.Builder(this, CANALE_AVVISI)
            .setContentTitle(oggetto).setContentText(corpo)
            .setStyle(NotificationCompat.BigTextStyle().bigText(corpo))
            .setSmallIcon(android.R.drawable.ic_dialog_alert)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(creaPendingIntentAperturaFnz())
            .build()
        try { getSystemService(NotificationManager::class.java).notify(ID_NOTIFICA_STATO_SOCIAL, notifica) } catch (_: Exception) {}
    }

    // ---- notifiche dal server ----

    private fun elaboraPacchettoFnz(testo: String) {
        // The limit of 4 keeps any further "|" inside the last part: "SFNOTIFY|x|Title|a|b" gives
        // title "Title" and body "a|b".
        val parti = testo.split("|", limit = 4)
        when {
            // The second field, parti[1], is not used.
            parti.size == 4 && parti[0] == "SFNOTIFY" -> mostraNotificaAvvisoFnz(parti[2], parti[3])
            // With "SFACK|x|cmd|more" the confirmed command shown is "cmd", because the rest stays
            // in parti[3].
            parti.size >= 3 && parti[0] == "SFACK" -> {
                // Il server conferma l'esecuzione di un comando.
                mostraNotificaAvvisoFnz("Server: comando confermato",
                    "Il server ha eseguito il comando: " + parti[2])
            }
        }
    }

    private fun mostraNotificaAvvisoFnz(oggetto: String, corpo: String) {
        val notifica = NotificationCompat.Builder(this, CANALE_AVVISI)
            .setContentTitle(oggetto).setContentText(corpo)
            .setStyle(NotificationCompat.BigTextStyle().bigText(corpo))
            .setSmallIcon(android.R.drawable.ic_dialog_alert)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(creaPendingIntentAperturaFnz())
            .build()
        // Runs on the listening thread; each notice takes a new ID, so notices pile up instead of
        // replacing one another.
        getSystemService(NotificationManager::class.java).notify(++idNotificaProgressivo, notifica)
    }

    // Crea i due canali notifica: quello del servizio a importanza bassa, quello
    // degli avvisi ad alta. Una volta creato un canale le sue qualità restano
    // fisse per quell'ID.
    private fun creaCanaliNotificaFnz() {
        val nm = getSystemService(NotificationManager::class.java)
        val canaleServizio = NotificationChannel(CANALE_SERVIZIO, "Servizio ascolto attivo",
            NotificationManager.IMPORTANCE_LOW)
        val canaleAvvisi = NotificationChannel(CANALE_AVVISI, "Avvisi SocialFeed",
            NotificationManager.IMPORTANCE_HIGH)
        nm.createNotificationChannel(canaleServizio)
        nm.createNotificationChannel(canaleAvvisi)
    }

    companion object {
        /**
         * Set by richiediVerificaImmediataFnz and cleared by attendiInterrompibileFnz, always
         * while holding attesaVerificaLock.
         */
        @Volatile private var richiestaVerificaImmediata = false

        @Volatile var ultimocicloms: Long = 0L

        /**
         * Callable from any thread; it wakes the verification thread so the next round starts now
         * instead of after the current interval.
         */
        fun richiediVerificaImmediataFnz() {
            synchronized(attesaVerificaLock) {
                richiestaVerificaImmediata = true
                (attesaVerificaLock as Object).notifyAll()
            }
        }

        // Vero se il servizio è attivo e il ciclo di ascolto ha battuto di recente.
        fun orecchiorispondibilefnz(): Boolean {
            if (!servizioattivo.get()) return false
            // Nessun ciclo ancora: vale lo stato del servizio già avviato.
            if (ultimocicloms == 0L) return true
            // The window is three timeouts but never less than 90 s: 30000 ms gives 90000 ms, and
            // 60000 ms gives 180000 ms.
            val finestra = maxOf(90_000L, intervallocicloms * 3)
            return SystemClock.elapsedRealtime() - ultimocicloms <= finestra
        }

        /**
         * Set true in onCreate and false in onDestroy.
         */
        val servizioattivo = AtomicBoolean(false)

        const val CANALE_SERVIZIO = "canale_servizio_socialfeed"
        const val CANALE_AVVISI = "canale_avvisi_socialfeed"
        const val ID_NOTIFICA_SERVIZIO = 1

        // ID della notifica di stato del SocialFeed, separato da quello del servizio.
        const val ID_NOTIFICA_STATO_SOCIAL = 2

        // Timeout di ricezione del socket UDP, in millisecondi.
        @Volatile var intervallocicloms: Long = 30000L

        /**
         * Lives in the companion, so the waiting thread and any caller of
         * richiediVerificaImmediataFnz always share this one monitor.
         */
        private val attesaVerificaLock = Any()
    }
}
