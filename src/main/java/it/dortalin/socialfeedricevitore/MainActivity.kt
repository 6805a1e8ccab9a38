/*
 * Lets the user edit the settings that ServizioAscoltoUdp reads, start and stop that service, and
 * send commands to SocialFeed. Each field is loaded from the private SharedPreferences file in
 * onCreate, and saved back by two separate buttons. Start and stop go through intents, and the
 * immediate check goes through a static call on the service. The restart command runs on a worker
 * thread, and its result comes back to the UI thread through esitoUltimoComando. Between onResume
 * and onPause, a main-thread Handler redraws the status every 2 seconds from prefs and from the
 * service's listening check.
 */
package it.dortalin.socialfeedricevitore

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView

// Schermata principale: impostazioni di SocialFeed e del monitoraggio, avvio e
// arresto del servizio di ascolto, comandi e stato.
class MainActivity : Activity() {

    /**
     * The value is lazy because the Activity has no attached context while it is being
     * constructed, so getSharedPreferences can only be called from onCreate onward.
     */
    private val prefs by lazy { getSharedPreferences("cfg_normale_SocialFeedRicevitoreAndroid", MODE_PRIVATE) }
    /**
     * The Handler is bound to the main looper, so the periodic runnable runs on the UI thread and
     * can update views directly.
     */
    private val gestore = Handler(Looper.getMainLooper())
    /**
     * This holds the last restart outcome and is kept only in memory; an empty value hides the
     * second status line, and the text is lost when the activity is recreated.
     */
    private var esitoUltimoComando = ""

    // Rilegge lo stato finché la schermata è aperta.
    private val aggiornamentoPeriodico = object : Runnable {
        override fun run() {
            aggiornaStatoFnz()
            // Each run re-posts itself, which makes a loop with a 2-second period; only the
            // removeCallbacks call in onPause stops it.
            gestore.postDelayed(this, 2000L)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Chiavi e predefiniti sono quelli letti dal servizio.
        campo(R.id.campoIpSocialFeed).setText(prefs.getString("IpSocialFeed", "") ?: "")
        campo(R.id.campoIpVpnSocialFeed).setText(prefs.getString("IpVpnSocialFeed", "") ?: "")
        campo(R.id.campoPorta).setText(prefs.getInt("NotificaLanPorta", 47811).toString())
        campo(R.id.campoIntervallo).setText(prefs.getInt("IntervalloVerificaSocialFeedSecondi", 60).toString())
        campo(R.id.campoSoglia).setText(prefs.getInt("SogliaFallimentiSocialFeed", 3).toString())
        campo(R.id.campoTolleranzaWindows).setText(prefs.getInt("TolleranzaWindowsSecondi", 60).toString())
        campo(R.id.campoAttesaLunga).setText(prefs.getInt("AttesaLungaWindowsSecondi", 7200).toString())

        // The runtime notification permission exists only from API 33, so older versions skip the
        // request; this class never reads the answer, so request code 1 is not used here.
        if (Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        }

        // Both addresses are trimmed and saved even when blank, while the port is saved only if it
        // parses. With the port set to "47a", the addresses are still stored and the old port
        // stays.
        findViewById<View>(R.id.btnSalvaSocialFeed).setOnClickListener {
            val ed = prefs.edit()
                .putString("IpSocialFeed", campo(R.id.campoIpSocialFeed).text.toString().trim())
                .putString("IpVpnSocialFeed", campo(R.id.campoIpVpnSocialFeed).text.toString().trim())
            salvainterofnz(ed, R.id.campoPorta, "NotificaLanPorta")
            ed.apply()
        }
        // The four numbers are checked one by one. Valid ones are written in the same apply and
        // invalid ones keep their previous stored value.
        findViewById<View>(R.id.btnSalvaMonitoraggio).setOnClickListener {
            val ed = prefs.edit()
            salvainterofnz(ed, R.id.campoIntervallo, "IntervalloVerificaSocialFeedSecondi")
            salvainterofnz(ed, R.id.campoSoglia, "SogliaFallimentiSocialFeed")
            salvainterofnz(ed, R.id.campoTolleranzaWindows, "TolleranzaWindowsSecondi")
            salvainterofnz(ed, R.id.campoAttesaLunga, "AttesaLungaWindowsSecondi")
            ed.apply()
        }
        findViewById<View>(R.id.btnAvvia).setOnClickListener {
            // This call obliges the service to promote itself to the foreground shortly after it
            // starts, as Android requires for startForegroundService.
            startForegroundService(Intent(this, ServizioAscoltoUdp::class.java))
        }
        findViewById<View>(R.id.btnFerma).setOnClickListener {
            stopService(Intent(this, ServizioAscoltoUdp::class.java))
        }
        findViewById<View>(R.id.btnControlla).setOnClickListener {
            ServizioAscoltoUdp.richiediVerificaImmediataFnz()
        }
        findViewById<View>(R.id.btnRiavviaSocial).setOnClickListener {
            // The pending text is shown at once, because the confirmation arrives only after a
            // network round trip.
            esitoUltimoComando = "Riavvio di SocialFeed: invio in corso"
            aggiornaStatoFnz()
            // La rete non si usa sul thread principale.
            Thread {
                // This blocking call returns true only when SocialFeed confirms; it runs here to
                // keep network I/O off the main thread.
                val confermato = ScopertaSocialFeed.inviacomandofnz(applicationContext, "RIAVVIA")
                // Both the field and the views are touched only on the UI thread, so the result is
                // handed back through runOnUiThread.
                runOnUiThread {
                    esitoUltimoComando = if (confermato) "Riavvio confermato da SocialFeed"
                        else "SocialFeed non ha confermato il riavvio"
                    aggiornaStatoFnz()
                }
            }.apply { isDaemon = true }.start()
        }
    }

    /**
     * Posting from onResume starts one refresh loop each time the screen becomes visible.
     */
    override fun onResume() {
        super.onResume()
        gestore.post(aggiornamentoPeriodico)
    }

    override fun onPause() {
        // Removing the runnable before super stops the refreshes while the screen is hidden, and
        // stops the queue from holding the activity.
        gestore.removeCallbacks(aggiornamentoPeriodico)
        super.onPause()
    }

    private fun campo(id: Int): EditText = findViewById(id)

    // Un numero vuoto o non intero non viene salvato: il campo lo segnala.
    private fun salvainterofnz(ed: SharedPreferences.Editor, id: Int, chiave: String) {
        // Surrounding spaces are trimmed, so " 30 " saves 30, while "" or "47a" gives null. No
        // range check is applied, so "-5" is saved as -5.
        val valore = campo(id).text.toString().trim().toIntOrNull()
        if (valore == null) campo(id).error = "Numero intero richiesto"
        else ed.putInt(chiave, valore)
    }

    private fun aggiornaStatoFnz() {
        // The state string is written to prefs outside this class. For example, "guastorosso" with
        // the fault text "database bloccato" shows "SocialFeed: guastorosso - database bloccato".
        val stato = prefs.getString("UltimoStatoSocialFeed", "") ?: ""
        findViewById<TextView>(R.id.testoStatoSocial).text = when (stato) {
            "" -> "SocialFeed: nessuna verifica"
            "guastogiallo", "guastorosso" ->
                "SocialFeed: $stato - " + (prefs.getString("UltimoTestoGuastoSocialFeed", "") ?: "")
            else -> "SocialFeed: $stato"
        }
        // The listening line comes from ServizioAscoltoUdp.orecchiorispondibilefnz(); the command
        // outcome is added as a second line only when it is not blank.
        val ascolto = if (ServizioAscoltoUdp.orecchiorispondibilefnz()) "Ascolto attivo" else "Ascolto non attivo"
        findViewById<TextView>(R.id.testoStatoDettaglio).text =
            if (esitoUltimoComando.isBlank()) ascolto else "$ascolto\n$esitoUltimoComando"
    }
}
