/*
 * Drives the app by hand for manual runs rather than asserting anything. avvia parses the actions,
 * vistaFnz turns each name into a view through the resource id of the same name,
 * gestisciServizioFnz empties Robolectric's queues of service start and stop requests, and
 * stampaFnz dumps the screen. The servizio and notificheStampate fields carry state across all the
 * actions of one run.
 */
package it.dortalin.socialfeedricevitore

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.time.Duration

// Avvio dell'app: Robolectric fa da Android. Lancia MainActivity come il launcher, applica le
// azioni di -Dazioni in ordine (id=testo scrive nella vista, id la tocca, attendi=N lascia girare
// l'app N secondi), crea o distrugge ServizioAscoltoUdp quando l'app lo chiede e dopo ogni azione
// stampa la schermata e le notifiche arrivate nel frattempo.
//   mvn -q test -Dtest=AvvioApp -Dazioni='campoIpVpnSocialFeed=192.168.77.20;btnSalvaSocialFeed;btnAvvia;attendi=20'
@RunWith(RobolectricTestRunner::class)
class AvvioApp {

    /**
     * There is at most one service controller, and null means the service is not running; start
     * requests that arrive while it runs are drained and ignored.
     */
    private var servizio: ServiceController<ServizioAscoltoUdp>? = null
    /**
     * This maps each notification id to the last text printed for it, so a notification is printed
     * again only when its title or text changes.
     */
    private val notificheStampate = mutableMapOf<Int, String>()

    @Test
    fun avvia() {
        val lancio = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // setup() goes through create, start and resume, so onResume has already posted the
        // periodic status refresh.
        val schermata = Robolectric.buildActivity(MainActivity::class.java, lancio).setup().get()
        val looper = shadowOf(Looper.getMainLooper())
        stampaFnz(schermata, "avvio")
        // A missing property or extra semicolons produce no actions. For example, "a;;b" runs only
        // a and b, and "" prints only the launch screen.
        for (azione in (System.getProperty("azioni") ?: "").split(';').map { it.trim() }.filter { it.isNotEmpty() }) {
            // Appending "" guarantees two parts, so "btnAvvia" gives ("btnAvvia", "") and
            // "campo=a=b" gives ("campo", "a=b").
            val (nome, valore) = (azione.split('=', limit = 2) + "").take(2)
            when {
                // attendi=20 gives 200 steps, each with a real 100 ms sleep plus 100 ms of looper
                // time, so worker threads and posted main-thread work advance together. A value
                // that is missing or not an integer makes toInt throw.
                nome == "attendi" -> repeat(valore.toInt() * 10) {
                    Thread.sleep(100)
                    looper.idleFor(Duration.ofMillis(100))
                    gestisciServizioFnz()
                }
                // The '=' test comes after the attendi branch, so attendi is never typed into a
                // view; "campo=" clears the field.
                azione.contains('=') -> vistaFnz(schermata, nome).let { (it as TextView).text = valore }
                else -> vistaFnz(schermata, nome).performClick()
            }
            // Pending main-thread work is run first, so the printout shows the effects of the
            // action.
            looper.idle()
            gestisciServizioFnz()
            stampaFnz(schermata, azione)
        }
        // Destroying the service that is still running at the end makes its onDestroy run before
        // the test finishes.
        servizio?.destroy()
    }

    private fun vistaFnz(schermata: Activity, nome: String): View =
        schermata.findViewById(schermata.resources.getIdentifier(nome, "id", schermata.packageName))
            ?: error("nessuna vista con id $nome")

    // Fa la parte di Android: crea o distrugge il servizio chiesto dall'app.
    private fun gestisciServizioFnz() {
        val app = shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
        while (true) {
            // Robolectric only records startService intents; this loop drains every queued one and
            // builds the real service once, with start flags 0 and startId 1.
            val avvio = app.nextStartedService ?: break
            if (servizio == null && avvio.component?.className == ServizioAscoltoUdp::class.java.name)
                servizio = Robolectric.buildService(ServizioAscoltoUdp::class.java, avvio).create().startCommand(0, 1)
        }
        while (true) {
            val arresto = app.nextStoppedService ?: break
            // Stop requests for other classes are drained and ignored.
            if (arresto.component?.className == ServizioAscoltoUdp::class.java.name) {
                servizio?.destroy()
                servizio = null
            }
        }
    }

    private fun stampaFnz(schermata: Activity, azione: String) {
        println("== dopo: $azione")
        fun visita(vista: View) {
            if (vista.id != View.NO_ID && vista is TextView)
                // Newlines become " / " so each view fits on one printed line; views without an id
                // are not printed, but their children are still visited.
                println("  ${schermata.resources.getResourceEntryName(vista.id)}: ${vista.text.toString().replace("\n", " / ")}")
            if (vista is ViewGroup) for (i in 0 until vista.childCount) visita(vista.getChildAt(i))
        }
        // Starting at the decor view walks the whole window, including the inflated layout.
        visita(schermata.window.decorView)
        for (attiva in schermata.getSystemService(NotificationManager::class.java).activeNotifications) {
            val extras = attiva.notification.extras
            val testo = "${extras.getCharSequence(Notification.EXTRA_TITLE)}: ${extras.getCharSequence(Notification.EXTRA_TEXT)}"
            // put returns the previous text, so a line is printed only for a new id or a changed
            // text.
            if (notificheStampate.put(attiva.id, testo) != testo) println("  notifica ${attiva.id} -> $testo")
        }
    }
}
