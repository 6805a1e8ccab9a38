/*
 * Tests ScopertaSocialFeed.cercafnz and inviacomandofnz against a SocialFeedFinto on the fixed
 * addresses of the test network. Before each test, the port and short waits are set so that
 * channels with no answer give up quickly. The tests check the returned trovato, canale, ip and
 * stato, and the addresses and channel the search stores in prefs.
 */
package it.dortalin.socialfeedricevitore

import finto.SocialFeedFinto
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScopertaSocialFeedTest {

    private val porta = portaLiberaTest()
    private var finto: SocialFeedFinto? = null

    @Before
    fun imposta() = impostaAtteseBreviTest(porta)

    @After
    fun chiudi() { finto?.close() }

    @Test
    fun trovatoSulCanaleLocaleConLoSweepEIndirizziAppresi() {
        // The fake server reports VPN and Windows addresses and a state, and the assertions expect
        // these to be stored as learned values.
        finto = SocialFeedFinto(IP_PC, porta).apply { ipVpn = "127.0.0.2"; ipWindows = "127.0.0.3"; stato = "ricerca" }
        val esito = ScopertaSocialFeed.cercafnz(contestoTest())
        assertTrue(esito.trovato)
        assertEquals("locale", esito.canale)
        assertEquals(IP_PC, esito.ip)
        assertEquals("ricerca", esito.stato)
        val prefs = prefsTest()
        assertEquals("locale", prefs.getString("UltimoCanaleSocialFeed", ""))
        assertEquals(IP_PC, prefs.getString("UltimoIpServer_locale", ""))
        assertEquals(IP_PC, prefs.getString("IpServerLanAppreso", ""))
        assertEquals("127.0.0.2", prefs.getString("IpServerVpnAppreso", ""))
        assertEquals("127.0.0.3", prefs.getString("IpWindowsAppreso", ""))
        // The phone's own address is expected to be in the 192.168.77. network of the test setup.
        assertTrue(prefs.getString("IpAppAppreso", "")!!.startsWith("192.168.77."))
    }

    @Test
    fun ilCanaleValidoDellUltimaVoltaVienePrimo() {
        finto = SocialFeedFinto(IP_PC, porta)
        // The stored last channel is "vpn", and the VPN address reaches the fake server, so the
        // VPN channel is reported even though the previous test shows the local channel also finds
        // IP_PC.
        prefsTest().edit().putString("UltimoCanaleSocialFeed", "vpn").putString("IpVpnSocialFeed", IP_PC).commit()
        val esito = ScopertaSocialFeed.cercafnz(contestoTest())
        assertEquals("vpn", esito.canale)
        assertEquals(IP_PC, prefsTest().getString("UltimoIpServer_vpn", ""))
    }

    @Test
    fun trovatoSuInternetPerNome() {
        finto = SocialFeedFinto("127.0.0.1", porta)
        prefsTest().edit().putString("IpSocialFeed", "localhost").commit()
        val esito = ScopertaSocialFeed.cercafnz(contestoTest())
        assertEquals("internet", esito.canale)
        assertEquals("127.0.0.1", esito.ip)
    }

    @Test
    fun nonTrovatoSuNessunCanale() {
        // No fake server listens on either address, so no channel is saved.
        prefsTest().edit().putString("IpVpnSocialFeed", "127.0.0.2").putString("IpSocialFeed", "127.0.0.3").commit()
        val esito = ScopertaSocialFeed.cercafnz(contestoTest())
        assertFalse(esito.trovato)
        assertEquals("", prefsTest().getString("UltimoCanaleSocialFeed", ""))
    }

    @Test
    fun comandoConfermatoSoloConSfack() {
        prefsTest().edit().putString("IpVpnSocialFeed", IP_PC).commit()
        // Without a server there is no SFACK, so the command counts as not confirmed.
        assertFalse(ScopertaSocialFeed.inviacomandofnz(contestoTest(), "RIAVVIA"))
        finto = SocialFeedFinto(IP_PC, porta)
        assertTrue(ScopertaSocialFeed.inviacomandofnz(contestoTest(), "RIAVVIA"))
    }
}
