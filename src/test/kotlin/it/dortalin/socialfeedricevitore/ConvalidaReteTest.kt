/*
 * Checks ConvalidaRete.origineconsentitafnz with literal addresses, which getByName parses without
 * a lookup. Local origins pass whatever the expected value is, and other origins pass only when
 * the expected value resolves to them.
 */
package it.dortalin.socialfeedricevitore

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.net.InetAddress

class ConvalidaReteTest {

    private fun ip(testo: String) = InetAddress.getByName(testo)

    @Test
    fun originiLocaliAccettateLeAltreSoloSeAttese() {
        assertTrue(ConvalidaRete.origineconsentitafnz(ip("192.168.77.20"), ""))
        assertTrue(ConvalidaRete.origineconsentitafnz(ip("127.0.0.1"), "localhost"))
        assertTrue(ConvalidaRete.origineconsentitafnz(ip("169.254.3.4"), "255.255.255.255"))
        // Indirizzi pubblici e CGNAT: solo quello atteso.
        assertFalse(ConvalidaRete.origineconsentitafnz(ip("203.0.113.7"), ""))
        assertFalse(ConvalidaRete.origineconsentitafnz(ip("100.64.1.1"), "255.255.255.255"))
        // The spaces around the expected value are trimmed before it is resolved.
        assertTrue(ConvalidaRete.origineconsentitafnz(ip("203.0.113.7"), " 203.0.113.7 "))
    }
}
