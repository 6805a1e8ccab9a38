package it.dortalin.socialfeedricevitore

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.DatagramSocket

// Indirizzi della rete finta (stubs/rete): il telefono e il PC con SocialFeed.
const val IP_TELEFONO = "192.168.77.10"
const val IP_PC = "192.168.77.20"

fun contestoTest(): Context = RuntimeEnvironment.getApplication()

fun prefsTest() = contestoTest().getSharedPreferences("cfg_normale_SocialFeedRicevitoreAndroid", Context.MODE_PRIVATE)

fun portaLiberaTest(): Int = DatagramSocket(0).use { it.localPort }

// Impostazioni con attese brevi; le verifiche successive alla prima partono a richiesta.
fun impostaAtteseBreviTest(porta: Int) {
    prefsTest().edit().putInt("NotificaLanPorta", porta).putInt("FinestraRispostaMs", 400)
        .putInt("TimeoutRispostaMs", 100).putInt("IntervalloVerificaSocialFeedSecondi", 3600).commit()
}

// Attende che la condizione valga, facendo girare il looper principale.
fun attendiTest(descrizione: String, timeoutMs: Long = 10_000, condizione: () -> Boolean) {
    val fine = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < fine) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condizione()) return
        Thread.sleep(50)
    }
    fail("attesa scaduta: $descrizione")
}

fun notificaTest(id: Int): Notification? =
    shadowOf(contestoTest().getSystemService(NotificationManager::class.java)).getNotification(id)

fun testoNotificaTest(id: Int): String? = notificaTest(id)?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()

fun titoloNotificaTest(id: Int): String? = notificaTest(id)?.extras?.getCharSequence(Notification.EXTRA_TITLE)?.toString()

fun registroTest(): String = File(contestoTest().filesDir, GestoreLog.NOME_FILE).let { if (it.exists()) it.readText() else "" }

// Giri di verifica del servizio finiti, contati nel registro.
fun giriVerificaTest(): Int = registroTest().lines().count { it.contains("giro di verifica SocialFeed") }
