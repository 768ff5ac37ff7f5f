package de.telvotor.aeroxchat.ui.chat

import android.content.Context
import android.widget.Toast

/**
 * Zeigt Fehlermeldung beim Senden des Bitmaps an.
 */
internal fun showBitmapSendError(context: Context) {
    Toast.makeText(context, "Fehler beim Senden des Fotos", Toast.LENGTH_SHORT).show()
}
