package it.dortalin.socialfeedricevitore

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Registro dell'app: ogni passaggio significativo aggiunge una riga datata
// al file di testo nella cartella dei file dell'app.
object GestoreLog {

    const val NOME_FILE = "registro_socialfeed.log"

    // SimpleDateFormat non è thread-safe: si usa solo dentro il blocco sincronizzato.
    private val formatoData = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ITALY)

    // Più thread scrivono insieme: il blocco sincronizzato impedisce che le righe
    // si mescolino. Un errore di scrittura non arriva mai al chiamante.
    fun scrivilogfnz(context: Context, funzione: String, azione: String, esito: String, dettaglio: String) {
        try {
            synchronized(this) {
                File(context.filesDir, NOME_FILE).appendText(
                    "${formatoData.format(Date())} | $funzione | $azione | $esito | $dettaglio\n", Charsets.UTF_8)
            }
        } catch (_: Exception) {}
    }
}
