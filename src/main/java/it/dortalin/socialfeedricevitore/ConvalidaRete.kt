package it.dortalin.socialfeedricevitore

import java.net.InetAddress

// Decide se un datagramma può essere accettato in base al suo indirizzo di origine.
object ConvalidaRete {

    // Consentite le origini della rete locale (loopback, private, link-local) e
    // quelle che ipAtteso nomina; un nome viene risolto, uno vuoto o irrisolvibile
    // non nomina nessuno. Il CGNAT 100.64/10 non è locale, come nello sweep.
    fun origineconsentitafnz(origine: InetAddress, ipAtteso: String): Boolean {
        if (origine.isLoopbackAddress || origine.isSiteLocalAddress || origine.isLinkLocalAddress) return true
        if (ipAtteso.isBlank()) return false
        return try {
            InetAddress.getAllByName(ipAtteso.trim()).any { it == origine }
        } catch (_: Exception) { false }
    }
}
