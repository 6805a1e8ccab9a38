/*
 * Robolectric tests for MainActivity. They cover field loading, save validation, service intents,
 * immediate checks, the restart command against a SocialFeedFinto, and the status lines. Each test
 * writes short-wait settings before the screen is built, and @After tears down any service
 * controller and fake server the test opened. Three extension helpers type into, read and tap
 * views by id.
 */
package it.dortalin.socialfeedricevitore

import android.Manifest
import android.app.Application
import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import finto.SocialFeedFinto
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * JUnit creates a new instance for each test, so each test gets its own free port.
     */
    private val porta = portaLiberaTest()
    private var servizio: ServiceController<ServizioAscoltoUdp>? = null
    private var finto: SocialFeedFinto? = null

    private fun apriSchermata(): MainActivity {
        // The settings are written before buildActivity because onCreate copies prefs into the
        // fields.
        impostaAtteseBreviTest(porta)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun MainActivity.scrivi(id: Int, testo: String) = findViewById<EditText>(id).setText(testo)
    private fun MainActivity.testo(id: Int) = findViewById<TextView>(id).text.toString()
    private fun MainActivity.tocca(id: Int) = findViewById<TextView>(id).performClick()

    @After
    fun chiudi() {
        // The service is destroyed before the fake server is closed.
        servizio?.destroy()
        finto?.close()
    }

    @Test
    fun aperturaMostraLeImpostazioniEChiedeIlPermessoNotifiche() {
        // commit is synchronous, so the values are already stored when onCreate reads them.
        prefsTest().edit().putString("IpVpnSocialFeed", "10.8.0.2").putInt("SogliaFallimentiSocialFeed", 5).commit()
        val schermata = apriSchermata()
        assertEquals("10.8.0.2", schermata.testo(R.id.campoIpVpnSocialFeed))
        // The port comes from impostaAtteseBreviTest, and nothing stored the long wait, so its
        // default of 7200 shows.
        assertEquals(porta.toString(), schermata.testo(R.id.campoPorta))
        assertEquals("5", schermata.testo(R.id.campoSoglia))
        assertEquals("7200", schermata.testo(R.id.campoAttesaLunga))
        // This holds only because Robolectric runs here at SDK 33 or later, which is the condition
        // for the request in onCreate.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
            shadowOf(schermata).lastRequestedPermission.requestedPermissions.single())
    }

    @Test
    fun salvataggiConNumeriNonValidiRifiutati() {
        val schermata = apriSchermata()
        // The spaces around the address are expected to be trimmed on save.
        schermata.scrivi(R.id.campoIpSocialFeed, " casa.example.org ")
        schermata.scrivi(R.id.campoIpVpnSocialFeed, "10.8.0.2")
        schermata.scrivi(R.id.campoPorta, "47900")
        schermata.tocca(R.id.btnSalvaSocialFeed)
        val prefs = prefsTest()
        assertEquals("casa.example.org", prefs.getString("IpSocialFeed", ""))
        assertEquals("10.8.0.2", prefs.getString("IpVpnSocialFeed", ""))
        assertEquals(47900, prefs.getInt("NotificaLanPorta", 0))

        // The invalid port leaves 47900 stored and sets an error on the field.
        schermata.scrivi(R.id.campoPorta, "47a")
        schermata.tocca(R.id.btnSalvaSocialFeed)
        assertEquals(47900, prefs.getInt("NotificaLanPorta", 0))
        assertNotNull(schermata.findViewById<EditText>(R.id.campoPorta).error)

        schermata.scrivi(R.id.campoIntervallo, "30")
        schermata.scrivi(R.id.campoSoglia, "4")
        schermata.scrivi(R.id.campoTolleranzaWindows, "90")
        // The empty field is never written, so getInt returns the -1 fallback, while the other
        // three values are saved by the same tap and carry no error.
        schermata.scrivi(R.id.campoAttesaLunga, "")
        schermata.tocca(R.id.btnSalvaMonitoraggio)
        assertEquals(30, prefs.getInt("IntervalloVerificaSocialFeedSecondi", 0))
        assertEquals(4, prefs.getInt("SogliaFallimentiSocialFeed", 0))
        assertEquals(90, prefs.getInt("TolleranzaWindowsSecondi", 0))
        assertEquals(-1, prefs.getInt("AttesaLungaWindowsSecondi", -1))
        assertNotNull(schermata.findViewById<EditText>(R.id.campoAttesaLunga).error)
        assertNull(schermata.findViewById<EditText>(R.id.campoSoglia).error)
    }

    @Test
    fun avviaEFermaIlServizio() {
        val schermata = apriSchermata()
        val app = shadowOf(contestoTest() as Application)
        schermata.tocca(R.id.btnAvvia)
        // Robolectric only records the start, so the test checks the intent's target and not a
        // running service.
        assertEquals(ServizioAscoltoUdp::class.java.name, app.nextStartedService.component?.className)
        schermata.tocca(R.id.btnFerma)
        assertEquals(ServizioAscoltoUdp::class.java.name, app.nextStoppedService.component?.className)
    }

    @Test
    fun controllaFaPartireSubitoLaVerificaInAttesa() {
        val schermata = apriSchermata()
        // The service is only created, with no startCommand. The interval of 3600 seconds means a
        // second round can only come from the Controlla button.
        servizio = Robolectric.buildService(ServizioAscoltoUdp::class.java).create()
        attendiTest("primo giro") { giriVerificaTest() >= 1 }
        schermata.tocca(R.id.btnControlla)
        attendiTest("giro chiesto da Controlla") { giriVerificaTest() >= 2 }
    }

    @Test
    fun riavvioConfermatoSoloDaUnSocialFeedCheRisponde() {
        // The VPN address points at IP_PC, where the fake server will listen on the test port.
        prefsTest().edit().putString("IpVpnSocialFeed", IP_PC).commit()
        val schermata = apriSchermata()
        finto = SocialFeedFinto(IP_PC, porta)
        schermata.tocca(R.id.btnRiavviaSocial)
        attendiTest("conferma del riavvio") { schermata.testo(R.id.testoStatoDettaglio).endsWith("Riavvio confermato da SocialFeed") }

        // With the fake server closed, the same command must end as unconfirmed.
        finto!!.close()
        schermata.tocca(R.id.btnRiavviaSocial)
        attendiTest("riavvio non confermato") { schermata.testo(R.id.testoStatoDettaglio).endsWith("SocialFeed non ha confermato il riavvio") }
    }

    @Test
    fun statoEAscoltoSeguonoIlServizio() {
        prefsTest().edit().putBoolean("VerificaSocialFeedAttiva", false).commit()
        val schermata = apriSchermata()
        assertEquals("SocialFeed: nessuna verifica", schermata.testo(R.id.testoStatoSocial))
        assertEquals("Ascolto non attivo", schermata.testo(R.id.testoStatoDettaglio))

        servizio = Robolectric.buildService(ServizioAscoltoUdp::class.java).create()
        // The state is written straight into prefs, standing in for the service's own write.
        prefsTest().edit().putString("UltimoStatoSocialFeed", "guastorosso")
            .putString("UltimoTestoGuastoSocialFeed", "database bloccato").commit()
        // Advancing the clock by 2 seconds fires the periodic refresh, which rereads prefs and the
        // listening state.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals("SocialFeed: guastorosso - database bloccato", schermata.testo(R.id.testoStatoSocial))
        assertEquals("Ascolto attivo", schermata.testo(R.id.testoStatoDettaglio))
    }
}
