package de.telvotor.aeroxchat.util

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat

/**
 * Posts message notifications that name the sender only; no message content ever leaves the app.
 */
object NotificationHelper {
    private const val CHANNEL_ID = "trivor_messages_channel"

    fun showSecureNotification(context: Context, senderName: String) {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Nachrichten", NotificationManager.IMPORTANCE_HIGH)
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setContentTitle(senderName)
            .setContentText("Neue verschlüsselte Nachricht")
            .setAutoCancel(true)
            .build()
        // One notification per sender: a newer one replaces the older.
        manager.notify(senderName.hashCode(), notification)
    }
}
