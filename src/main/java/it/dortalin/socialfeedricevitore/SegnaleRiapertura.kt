package it.dortalin.socialfeedricevitore

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

// Segnale di riapertura: mentre il servizio gira, lo sblocco del telefono
// chiede una verifica immediata di SocialFeed. Android consegna
// ACTION_USER_PRESENT solo ai ricevitori registrati da codice, per questo
// lo avvia il servizio.
object SegnaleRiapertura {

    private var ricevitore: BroadcastReceiver? = null
    private var contesto: Context? = null

    @Synchronized
    fun avviafnz(context: Context) {
        if (ricevitore != null) return
        val nuovo = object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                if (intent.action == Intent.ACTION_USER_PRESENT) ServizioAscoltoUdp.richiediVerificaImmediataFnz()
            }
        }
        context.registerReceiver(nuovo, IntentFilter(Intent.ACTION_USER_PRESENT))
        ricevitore = nuovo
        contesto = context
    }

    // Una seconda chiamata, o una senza avvio, non fa nulla.
    @Synchronized
    fun fermafnz() {
        val attuale = ricevitore ?: return
        try { contesto?.unregisterReceiver(attuale) } catch (_: Exception) {}
        ricevitore = null
        contesto = null
    }
}
