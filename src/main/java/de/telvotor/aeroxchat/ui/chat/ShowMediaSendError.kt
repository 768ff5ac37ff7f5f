package de.telvotor.aeroxchat.ui.chat

import android.content.Context
import android.widget.Toast

/**
 * Versorgt den Benutzer mit Feedback, falls das Senden einer Mediennachricht fehlschlug.
 */
internal fun showMediaSendError(context: Context) {
    Toast.makeText(context, "Fehler beim Senden der Mediendatei", Toast.LENGTH_SHORT).show()
}
