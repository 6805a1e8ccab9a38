/*
 * Tests ServizioAscoltoUdp through Robolectric. They cover foreground start and cleanup of its
 * locks, retries on a busy port, SFNOTIFY and SFACK datagrams, the notification tap, every state
 * of the periodic check, the unlock signal and the log lines. Rounds are counted from lines in the
 * log file, so giroVerifica requests a check and waits for the count to rise. @After destroys the
 * controller and closes the fake server.
 */
package it.dortalin.socialfeedricevitore

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.wifi.WifiManager
import finto.SocialFeedFinto
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowPowerManager
import java.lang.management.ManagementFactory
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

@RunWith(RobolectricTestRunner::class)
class ServizioAscoltoUdpTest {

    private val porta = portaLiberaTest()
    private var controllo: ServiceController<ServizioAscoltoUdp>? = null
    private var finto: SocialFeedFinto? = null

    /**
     * The settings are committed before the service is created.
     */
    private fun avviaServizio(): ServizioAscoltoUdp {
        impostaAtteseBreviTest(porta)
        return Robolectric.buildService(ServizioAscoltoUdp::class.java).create().also { controllo = it }.get()
    }

    /**
     * The datagram is sent to the phone's address on the test port, as SocialFeed would send it.
     */
    private fun inviaAlTelefono(testo: String) = DatagramSocket().use {
        val dati = testo.toByteArray(Charsets.UTF_8)
        it.send(DatagramPacket(dati, dati.size, InetAddress.getByName(IP_TELEFONO), porta))
    }

    // Chiede una verifica immediata e attende che il giro finisca.
    private fun giroVerifica() {
        // The count is taken before the request, so the wait ends only when a new round has
        // finished.
        val giri = giriVerificaTest()
        ServizioAscoltoUdp.richiediVerificaImmediataFnz()
        attendiTest("giro di verifica") { giriVerificaTest() > giri }
    }

    @After
    fun chiudi() {
        controllo?.destroy()
        finto?.close()
    }

    @Test
    fun avvioInPrimoPianoConBlocchiEArrestoPulito() {
        val servizio = avviaServizio()
        val wifi = shadowOf(contestoTest().getSystemService(WifiManager::class.java))
        assertEquals("SocialFeed: verifica in corso",
            shadowOf(servizio).lastForegroundNotification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // While the service runs it holds one Wi-Fi lock and one wake lock, and destroying it must
        // release both.
        assertEquals(1, wifi.activeLockCount)
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        assertTrue(ServizioAscoltoUdp.orecchiorispondibilefnz())

        controllo!!.destroy()
        controllo = null
        assertEquals(0, wifi.activeLockCount)
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
        assertFalse(ServizioAscoltoUdp.orecchiorispondibilefnz())
        // La porta di ascolto è di nuovo libera.
        attendiTest("porta liberata") { runCatching { DatagramSocket(porta).close() }.isSuccess }
    }

    @Test
    fun portaOccupataAttendePrimaDiRiprovare() = DatagramSocket(porta).use {
        avviaServizio()
        val cpu = ManagementFactory.getThreadMXBean()
        var ascolto: Thread? = null
        attendiTest("thread di ascolto") {
            // The listening thread is found by a stack frame whose name starts with
            // avviaAscoltoFnz.
            ascolto = Thread.getAllStackTraces().keys.find { t ->
                t.stackTrace.any { it.methodName.startsWith("avviaAscoltoFnz") } }
            ascolto != null
        }
        val inizio = cpu.getThreadCpuTime(ascolto!!.id)
        Thread.sleep(1000)
        // Fra un tentativo e l'altro il thread dorme, non gira a vuoto.
        assertTrue(cpu.getThreadCpuTime(ascolto!!.id) - inizio < 200_000_000)
    }

    @Test
    fun notificheDalServerEDatagrammiTroppoLunghiScartati() {
        avviaServizio()
        // L'ascolto si apre sul suo thread: finché non c'è, la porta resta libera.
        attendiTest("ascolto aperto") { runCatching { DatagramSocket(porta).close() }.isFailure }
        // The body keeps its "|", so only the leading fields are split off; this first
        // notification gets id 101.
        inviaAlTelefono("SFNOTIFY|1|Titolo|Corpo con | dentro")
        attendiTest("notifica SFNOTIFY") { notificaTest(101) != null }
        assertEquals("Titolo", titoloNotificaTest(101))
        assertEquals("Corpo con | dentro", testoNotificaTest(101))

        // The padding makes the datagram exactly 600 bytes, and it must produce no notification,
        // so 102 goes to the SFACK and 103 must stay absent.
        inviaAlTelefono("SFNOTIFY|1|Lungo|" + "x".repeat(600 - "SFNOTIFY|1|Lungo|".length))
        inviaAlTelefono("SFACK|1|RIAVVIA")
        attendiTest("conferma SFACK") { notificaTest(102) != null }
        assertEquals("Server: comando confermato", titoloNotificaTest(102))
        assertEquals("Il server ha eseguito il comando: RIAVVIA", testoNotificaTest(102))
        assertNull(notificaTest(103))
    }

    @Test
    fun toccoSullaNotificaApreLaSchermata() {
        val servizio = avviaServizio()
        shadowOf(servizio).lastForegroundNotification.contentIntent.send()
        val aperta = shadowOf(contestoTest() as android.app.Application).nextStartedActivity
        assertEquals(MainActivity::class.java.name, aperta.component?.className)
    }

    @Test
    fun ogniStatoDellaVerificaPeriodica() {
        // A threshold of 2 means the first failure only waits and the second one raises the alert.
        prefsTest().edit().putInt("SogliaFallimentiSocialFeed", 2).commit()
        avviaServizio()
        attendiTest("primo giro") { giriVerificaTest() >= 1 }
        // Nessun indirizzo e nessun canale locale valido: da configurare.
        assertEquals("SocialFeed: DA CONFIGURARE", testoNotificaTest(1))

        finto = SocialFeedFinto(IP_PC, porta)
        giroVerifica()
        assertEquals("SocialFeed: FUNZIONA", testoNotificaTest(1))
        assertEquals("ok", prefsTest().getString("UltimoStatoSocialFeed", ""))

        finto!!.stato = "ricerca"
        giroVerifica()
        assertEquals("SocialFeed: RICERCA POST IN CORSO", testoNotificaTest(1))

        // The fake server now reports Windows timing data, and the service is expected to hand the
        // check over to Windows.
        finto!!.etaWindows = 30
        finto!!.stepWindows = 60
        giroVerifica()
        assertEquals("Controllo affidato a Windows", testoNotificaTest(1))

        // Sotto soglia si attende, alla soglia parte l'avviso.
        finto!!.close()
        giroVerifica()
        assertEquals("SocialFeed: verifica in corso", testoNotificaTest(1))
        assertNull(notificaTest(ServizioAscoltoUdp.ID_NOTIFICA_STATO_SOCIAL))
        giroVerifica()
        assertEquals("SocialFeed: NON RISPONDE", testoNotificaTest(1))
        assertEquals("SocialFeed non risponde", titoloNotificaTest(ServizioAscoltoUdp.ID_NOTIFICA_STATO_SOCIAL))

        // Al ritorno l'avviso sparisce.
        finto = SocialFeedFinto(IP_PC, porta)
        giroVerifica()
        assertEquals("SocialFeed: FUNZIONA", testoNotificaTest(1))
        assertNull(notificaTest(ServizioAscoltoUdp.ID_NOTIFICA_STATO_SOCIAL))

        finto!!.gravita = "giallo"
        finto!!.testoGuasto = "disco quasi pieno"
        giroVerifica()
        assertEquals("SocialFeed: disco quasi pieno", testoNotificaTest(1))
        assertNull(notificaTest(ServizioAscoltoUdp.ID_NOTIFICA_STATO_SOCIAL))

        // Il rosso avvisa una volta sola, al passaggio.
        finto!!.gravita = "rosso"
        finto!!.testoGuasto = ""
        giroVerifica()
        assertEquals("SocialFeed: problema bloccante", testoNotificaTest(1))
        assertEquals("SocialFeed bloccato", titoloNotificaTest(ServizioAscoltoUdp.ID_NOTIFICA_STATO_SOCIAL))
        assertEquals("guastorosso", prefsTest().getString("UltimoStatoSocialFeed", ""))
        // Cancelling the notification stands in for the user dismissing it; with the state still
        // red, the next round must not post it again.
        contestoTest().getSystemService(NotificationManager::class.java).cancel(ServizioAscoltoUdp.ID_NOTIFICA_STATO_SOCIAL)
        giroVerifica()
        assertNull(notificaTest(ServizioAscoltoUdp.ID_NOTIFICA_STATO_SOCIAL))
    }

    @Test
    fun riaperturaChiedeUnaVerificaSoloAServizioAttivo() {
        avviaServizio()
        attendiTest("primo giro") { giriVerificaTest() >= 1 }
        // The broadcast reaches the receiver that SegnaleRiapertura registered, which requests an
        // immediate round.
        contestoTest().sendBroadcast(Intent(Intent.ACTION_USER_PRESENT))
        attendiTest("giro chiesto dalla riapertura") { giriVerificaTest() >= 2 }

        controllo!!.destroy()
        controllo = null
        // After destroy, no receiver for ACTION_USER_PRESENT may remain registered.
        assertTrue(shadowOf(contestoTest() as android.app.Application).registeredReceivers
            .none { it.intentFilter.hasAction(Intent.ACTION_USER_PRESENT) })
    }

    @Test
    fun ogniGiroLasciaLeSueRigheNelRegistro() {
        avviaServizio()
        attendiTest("primo giro") { giriVerificaTest() >= 1 }
        val righe = registroTest().lines()
        // The pattern matches GestoreLog's "yyyy-MM-dd HH:mm:ss.SSS | " prefix.
        val data = Regex("""^\d{4}-\d\d-\d\d \d\d:\d\d:\d\d\.\d{3} \| """)
        assertNotNull(righe.find { data.containsMatchIn(it) && it.contains("| ScopertaSocialFeed.cercafnz | canale locale invio SFPING | OK |") })
        // With nothing configured, the first round logs WARN with stato=config.
        assertNotNull(righe.find { data.containsMatchIn(it) && it.contains("| ServizioAscoltoUdp.verifica | giro di verifica SocialFeed | WARN | stato=config") })
    }
}
