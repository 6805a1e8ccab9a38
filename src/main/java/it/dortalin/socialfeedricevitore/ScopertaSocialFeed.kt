package it.dortalin.socialfeedricevitore

import android.content.Context
import android.content.SharedPreferences
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.SocketTimeoutException

/**
 * Scoperta di SocialFeed su tutti i canali raggiungibili.
 *
 * Canali provati in ordine (col sticky sull'ultimo canale valido):
 *   locale    -> broadcast UDP globale + sweep unicast di TUTTE le sottoreti la scheda sta usando
 *                (una scheda puo' avere Wi-Fi e dati mobili insieme, ognuno con sottorete diversa)
 *   vpn       -> indirizzo VPN di SocialFeed
 *   internet  -> indirizzo pubblico reale / DNS
 *
 * UDP puro, timeout breve per tentativo.
 * Ogni passaggio significativo finisce nel registro (GestoreLog).
 */
object ScopertaSocialFeed {

	data class Esito(
		val trovato: Boolean,
		val canale: String,
		val ip: String,
		val modalita: String,
		val stato: String = "",
		val etaWindows: Int = -1,
		val stepWindows: Int = -1,
		val gravitaGuasto: String = "",
		val testoGuasto: String = ""
	)

	private const val timeoutricezionemsdefault = 800
	private const val attesamillisecanaledefault = 2500

	// -------------------------------------------------------------------------
	// Ricerca di SocialFeed sui canali.
	//
	// Ordine canali (col sticky in testa all'ultimo canale valido):
	//  1. locale    -> broadcast + sweep delle sottoreti locali
	//  2. vpn       -> indirizzo salvato (IpVpnSocialFeed o IpServerVpnAppreso)
	//  3. internet  -> indirizzo/DNS impostato dall'utente (IpSocialFeed)
	//
	// Restituisce subito al primo canale che risponde (senza provare gli altri).
	// Restituisce un Esito con trovato=false se NESSUN canale risponde.
	//
	// Quando trova:
	//   - aggiorna UltimoCanaleSocialFeed (sticky)
	//   - aggiorna l'ip corretto per quel canale
	//   - salva gli IP annunciati nel payload SFALIVE
	// -------------------------------------------------------------------------

	fun cercafnz(context: Context): Esito {
		val prefs = context.getSharedPreferences("cfg_normale_SocialFeedRicevitoreAndroid", Context.MODE_PRIVATE)
		val porta = prefs.getInt("NotificaLanPorta", 47811)
		val ipInternet = prefs.getString("IpSocialFeed", "") ?: ""
		val ipVpn = prefs.getString("IpVpnSocialFeed", "") ?: ""
		val finestraRisposta = prefs.getInt("FinestraRispostaMs", attesamillisecanaledefault).toLong()
		val timeoutMs = prefs.getInt("TimeoutRispostaMs", timeoutricezionemsdefault)

		// Invia SFPING, attende SFALIVE con timeout breve per ogni tentativo.
		// Apre UN socket per tutta la ricerca (non uno per canale).
		val ping = "SFPING|1|".toByteArray(Charsets.UTF_8)
		var esito = Esito(false, "", "", "")
		val tempoInizio = System.currentTimeMillis()

		var s: DatagramSocket? = null
		try {
			s = DatagramSocket()
			s.broadcast = true
			s.soTimeout = timeoutMs

			val ordine = ordinecanalifnz(prefs)

			for (canale in ordine) {
				val ip = when (canale) {
					"locale"   -> "255.255.255.255"
					"vpn"      -> {
						// prova prima l'IP configurato manualmente, poi quello appreso dalla risposta
						val ipAppreso = prefs.getString("IpServerVpnAppreso", "") ?: ""
						if (ipVpn.isNotBlank()) ipVpn else ipAppreso
					}
					"internet" -> ipInternet
					else       -> ""
				}

				if (ip.isBlank()) {
					GestoreLog.scrivilogfnz(context, "ScopertaSocialFeed.cercafnz", "canale $canale saltato",
						"WARN", "nessun indirizzo configurato")
					continue
				}

				val dest = try { InetAddress.getByName(ip) } catch (e: Exception) {
					GestoreLog.scrivilogfnz(context, "ScopertaSocialFeed.cercafnz", "canale $canale risoluzione indirizzo",
						"ERRORE", "destinazione=$ip errore=${e.javaClass.simpleName}: ${e.message}")
					continue
				}
				val ipRisolto = dest.hostAddress ?: ""
				val infoRisoluzione = if (ip.equals(ipRisolto, ignoreCase = true)) "" else " (nome->ip)"

				// Invia SFPING: broadcast globale (locale)
				// Per canale locale: invia anche unicast a tutte le sottoreti dirette
				try {
					s.send(DatagramPacket(ping, ping.size, dest, porta))
					GestoreLog.scrivilogfnz(context, "ScopertaSocialFeed.cercafnz", "canale $canale invio SFPING",
						"OK", "destinazione=$ip iprisolto=$ipRisolto$infoRisoluzione porta=$porta")
				} catch (e: Exception) {
					GestoreLog.scrivilogfnz(context, "ScopertaSocialFeed.cercafnz", "canale $canale invio SFPING",
						"ERRORE", "destinazione=$ip iprisolto=$ipRisolto porta=$porta errore=${e.javaClass.simpleName}: ${e.message}")
					continue
				}

				// Sweep unicast di tutte le sottoreti dirette — solo sul canale locale
				// (scheda con Wi-Fi + dati mobili = 2+ sottoreti su interfacce diverse)
				if (canale == "locale") {
					scansottoretilocalifnz(s, ping, porta)
					// Prova anche direttamente l'IP LAN appreso e l'ultimo IP locale valido
					val ipLanAppreso = prefs.getString("IpServerLanAppreso", "") ?: ""
					val ipLocaleAppreso = prefs.getString("UltimoIpServer_locale", "") ?: ""
					for (ipDirect in listOf(ipLanAppreso, ipLocaleAppreso)) {
						if (ipDirect.isNotBlank()) {
							try {
								s.send(DatagramPacket(ping, ping.size, InetAddress.getByName(ipDirect), porta))
							} catch (_: Exception) { }
						}
					}
				}

				// Attendi risposta SFALIVE filtrando per IP di origine
				val deadline = System.currentTimeMillis() + finestraRisposta
				while (System.currentTimeMillis() < deadline) {
					val buf = ByteArray(512)
					val rpkt = DatagramPacket(buf, buf.size)
					try {
						s.receive(rpkt)

						val msg = String(rpkt.data, 0, rpkt.length, Charsets.UTF_8)
						if (msg.startsWith("SFALIVE")) {
							if (!ConvalidaRete.origineconsentitafnz(rpkt.address, ip)) {
								continue
							}
							val parti = msg.split("|")
							val modalita = if (parti.size >= 3) parti[2] else ""
							val stato = if (parti.size >= 5) parti[4] else ""
							val etaWindows = if (parti.size >= 6) parti[5].trim().toIntOrNull() ?: -1 else -1
							val stepWindows = if (parti.size >= 7) parti[6].trim().toIntOrNull() ?: -1 else -1
							val ipLanTun = parti.getOrElse(7) { "" }.trim()
							val ipVpnV = parti.getOrElse(8) { "" }.trim()
							val ipWindows = parti.getOrElse(9) { "" }.trim()
							val ipApp = parti.getOrElse(10) { "" }.trim()
							val gravita = parti.getOrElse(11) { "" }.trim()
							val testoGuasto = parti.getOrElse(12) { "" }.trim()

							// Salva gli IP annunciati nel payload
							val ed = prefs.edit()
							if (ipLanTun.isNotBlank())  ed.putString("IpServerLanAppreso", ipLanTun)
							if (ipVpnV.isNotBlank())    ed.putString("IpServerVpnAppreso", ipVpnV)
							if (ipWindows.isNotBlank()) ed.putString("IpWindowsAppreso", ipWindows)
							if (ipApp.isNotBlank())     ed.putString("IpAppAppreso", ipApp)
							ed.apply()

							esito = Esito(true, canale, rpkt.address.hostAddress ?: "", modalita, stato, etaWindows, stepWindows, gravita, testoGuasto)
							break
						}
					} catch (_: SocketTimeoutException) { continue }
					  catch (_: Exception) { break }
				}

				if (esito.trovato) {
					val ms = System.currentTimeMillis() - tempoInizio
					GestoreLog.scrivilogfnz(context, "ScopertaSocialFeed.cercafnz", "canale $canale risposta SFALIVE",
						"OK", "ip=${esito.ip} modalita=${esito.modalita} stato=${esito.stato} ms=$ms")
					break
				} else {
					GestoreLog.scrivilogfnz(context, "ScopertaSocialFeed.cercafnz", "canale $canale nessuna risposta",
						"WARN", "timeout dopo ${finestraRisposta}ms destinazione=$ip iprisolto=$ipRisolto")
				}
			}
		} catch (e: Exception) {
			GestoreLog.scrivilogfnz(context, "ScopertaSocialFeed.cercafnz", "apertura socket",
				"ERRORE", "errore=${e.javaClass.simpleName}: ${e.message}")
		} finally {
			s?.close()
		}

		// Persisti l'esito
		if (esito.trovato) {
			prefs.edit()
				.putString("UltimoCanaleSocialFeed", esito.canale)
				.putString("UltimoIpServer_${esito.canale}", esito.ip)
				.apply()
		} else {
			val sticky = prefs.getString("UltimoCanaleSocialFeed", "")
			GestoreLog.scrivilogfnz(context, "ScopertaSocialFeed.cercafnz", "ricerca conclusa",
				"WARN", "SocialFeed non trovato su alcun canale; sticky=${sticky ?: ""} ipVpn=${if (ipVpn.isBlank()) "-" else ipVpn} ipInternet=${if (ipInternet.isNotBlank()) ipInternet else "-"} ms=${System.currentTimeMillis() - tempoInizio}")
		}
		return esito
	}

	// Sweep ping unicast su TUTTE le sottoreti direttamente raggiungibili dalla scheda.
	// Gestisce scheda con Wi-Fi + dati mobili: ogni interfaccia potrebbe avere una sottorete diversa.
	// Per ogni sottorete /24 invia a tutti gli host 1..254 tranne il proprio indirizzo.
	// Eventuali errori interrompono lo sweep senza propagarsi.
	private fun scansottoretilocalifnz(socket: DatagramSocket, dati: ByteArray, porta: Int) {
		try {
			val interfacce = NetworkInterface.getNetworkInterfaces() ?: return
			for (iface in interfacce.toList()) {
				try {
					if (!iface.isUp || iface.isLoopback) continue
				} catch (_: Exception) { continue }
				for (ia in iface.interfaceAddresses) {
					val addr = ia.address as? Inet4Address ?: continue
					if (addr.isLoopbackAddress || addr.isLinkLocalAddress) continue
					val o = addr.address
					if (o.size != 4) continue
					val o1 = o[0].toInt() and 0xFF
					val o2 = o[1].toInt() and 0xFF
					val o3 = o[2].toInt() and 0xFF
					val o4 = o[3].toInt() and 0xFF
					// Salta le sottoreti 169.254.* (link-local) e 100.64.* CGNAT
					if ((o1 == 169 && o2 == 254) || (o1 == 100 && o2 in 64..127)) continue
					val prefisso = "$o1.$o2.$o3"
					for (n in 1..254) {
						if (n == o4) continue
						try {
							socket.send(DatagramPacket(dati, dati.size, InetAddress.getByName("$prefisso.$n"), porta))
						} catch (_: Exception) { }
					}
				}
			}
		} catch (_: Exception) { }
	}

	// -------------------------------------------------------------------------
	// Invio comandi remoti
	// Cerca SocialFeed su tutti i canali noti (anche senza SFALIVE preventivo)
	// inviando direttamente il comando e aspettando SFACK.
	// -------------------------------------------------------------------------
	fun inviacomandofnz(context: Context, comando: String): Boolean {
		val prefs = context.getSharedPreferences("cfg_normale_SocialFeedRicevitoreAndroid", Context.MODE_PRIVATE)
		val porta = prefs.getInt("NotificaLanPorta", 47811)
		val finestraMs = prefs.getInt("FinestraRispostaMs", attesamillisecanaledefault).toLong()
		val timeoutMs = prefs.getInt("TimeoutRispostaMs", timeoutricezionemsdefault)

		// Candidati IP da provare in ordine di probabilità
		val candidati = listOf(
			prefs.getString("UltimoIpServer_locale", "") ?: "",
			prefs.getString("UltimoIpServer_vpn", "") ?: "",
			prefs.getString("UltimoIpServer_internet", "") ?: "",
			// IP dal payload SFALIVE
			prefs.getString("IpServerLanAppreso", "") ?: "",
			prefs.getString("IpServerVpnAppreso", "") ?: "",
			prefs.getString("IpVpnSocialFeed", "") ?: "",
			prefs.getString("IpSocialFeed", "") ?: "",
			// broadcast come ultimo tentativo
			"255.255.255.255"
		).filter { it.isNotBlank() }.distinct()

		val pkt = "SFCONTROL|1|$comando".toByteArray(Charsets.UTF_8)
		var ok = false
		var s: DatagramSocket? = null
		try {
			s = DatagramSocket()
			s.broadcast = true
			s.soTimeout = timeoutMs

			// Invia a tutti i candidati
			for (ip in candidati) {
				try {
					s.send(DatagramPacket(pkt, pkt.size, InetAddress.getByName(ip), porta))
				} catch (_: Exception) { }
			}
			GestoreLog.scrivilogfnz(context, "ScopertaSocialFeed.inviacomandofnz", "comando $comando inviato", "OK", "destinazioni=${candidati.joinToString(",")}")

			// Attendi SFACK
			val deadline = System.currentTimeMillis() + finestraMs
			while (System.currentTimeMillis() < deadline) {
				val buf = ByteArray(512)
				val rpkt = DatagramPacket(buf, buf.size)
				try {
					s.receive(rpkt)
				} catch (_: SocketTimeoutException) { continue }
				  catch (_: Exception) { break }
				val msg = String(rpkt.data, 0, rpkt.length, Charsets.UTF_8)
				if (msg.startsWith("SFACK")) {
					if (msg.contains(comando)) {
						ok = true
						break
					}
				}
			}
		} catch (e: Exception) {
			GestoreLog.scrivilogfnz(context, "ScopertaSocialFeed.inviacomandofnz", "comando $comando", "ERRORE", "errore=${e.javaClass.simpleName}: ${e.message}")
		} finally {
			s?.close()
		}
		return ok
	}

	// Restituisce la lista canali in ordine: sticky prima, poi gli altri
	private fun ordinecanalifnz(prefs: SharedPreferences): List<String> {
		val tuttiCanali = listOf("locale", "vpn", "internet")
		val ultimo = prefs.getString("UltimoCanaleSocialFeed", "") ?: ""
		return if (ultimo.isNotBlank() && tuttiCanali.contains(ultimo)) {
			listOf(ultimo) + tuttiCanali.filter { it != ultimo }
		} else {
			tuttiCanali
		}
	}
}
