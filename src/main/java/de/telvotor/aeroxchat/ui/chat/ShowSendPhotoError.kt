package de.telvotor.aeroxchat.ui.chat

import android.content.Context
import android.widget.Toast

/**
 * Shows a toast message indicating a photo send failure.
 */
internal fun showSendPhotoError(context: Context) {
    Toast.makeText(context, "Fehler beim Senden des Fotos", Toast.LENGTH_SHORT).show()
}
