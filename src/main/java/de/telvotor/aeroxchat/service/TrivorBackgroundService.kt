/*
 * Keeps a foreground service running that receives message envelopes from a WebSocket and from a
 * two-second polling loop, and funnels both into one synchronized handler. The handler
 * Base64-decodes each payload, classifies it, and either applies a bracketed control command to
 * the stored contacts and chat history or stores it as a chat message. Each incoming message
 * updates the contact's preview and unread count, and shows a notification unless that chat is
 * open. Contacts and messages are read and written through LocalStorageManager, so each handler
 * step re-reads or maps the list before saving it back. Avatar and media files are written only
 * under the app's files directory.
 */
package de.telvotor.aeroxchat.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.IBinder

import androidx.core.app.NotificationCompat

import de.telvotor.aeroxchat.crypto.CryptoManager
import de.telvotor.aeroxchat.model.ChatMessage
import de.telvotor.aeroxchat.model.Contact
import de.telvotor.aeroxchat.network.EncryptedMessageEnvelope
import de.telvotor.aeroxchat.network.SecureNetworkClient
import de.telvotor.aeroxchat.network.TrivorWebSocketClient
import de.telvotor.aeroxchat.util.LocalStorageManager
import de.telvotor.aeroxchat.util.NotificationHelper

import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import org.json.JSONObject

class TrivorBackgroundService : Service() {

    companion object {
        /**
         * Intent extra holding the ID that the socket and polling loop run for; a start without it
         * is refused.
         */
        const val EXTRA_TRIVOR_ID = "extra_trivor_id"
    }

    private lateinit var networkClient: SecureNetworkClient
    private var webSocketClient: TrivorWebSocketClient? = null
    private var pollingJob: Job? = null
    /**
     * A SupervisorJob keeps one failed envelope coroutine from cancelling the polling loop or its
     * siblings; cancelling it in onDestroy stops them all.
     */
    private val serviceJob = SupervisorJob()
    private val serviceScope = CoroutineScope(Dispatchers.IO + serviceJob)

    override fun onCreate() {
        super.onCreate()
        // Set here because onCreate always runs before onStartCommand, so the lateinit is ready
        // for the polling loop.
        networkClient = SecureNetworkClient("https://messenger.example/api/v1")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or a missing ID ends the start without going foreground, and
        // START_NOT_STICKY keeps that start from being retried.
        val trivorId = intent?.getStringExtra(EXTRA_TRIVOR_ID) ?: return START_NOT_STICKY

        // Goes foreground before any network work starts, so the service is visible while the
        // socket and polling loop run.
        startForeground(1337, createForegroundNotification())

        // WebSocket-Verbindung herstellen, und eingehende Frames direkt an processEnvelope weiterreichen!
        if (webSocketClient == null) {
            // The socket is built once per service instance, so a later start with another ID
            // keeps the first ID's socket; each frame gets its own IO coroutine.
            webSocketClient = TrivorWebSocketClient(trivorId) { env ->
                serviceScope.launch {
                    processEnvelope(env)
                }
            }
            webSocketClient?.start()
        }

        // Hintergrund-Polling-Loop (alle 2 Sekunden), einmal je Dienst wie der WebSocket
        if (pollingJob?.isActive != true) pollingJob = serviceScope.launch {
            // Cancelling serviceJob makes the delay below throw, which ends the loop.
            while (isActive) {
                try {
                    val result = networkClient.pollMessages(trivorId)
                    // A failed Result is skipped without retrying sooner; the next attempt still
                    // waits the full pause.
                    if (result.isSuccess) {
                        val messages = result.getOrDefault(emptyList())
                        messages.forEach { env ->
                            processEnvelope(env)
                        }
                    }
                } catch (e: Exception) {
                    // Fehler beim Abruf ignorieren, nächster Versuch nach der Pause
                }
                delay(2.seconds)
            }
        }

        // A restart after the process was killed gets the last start intent, with the ID, again.
        return START_REDELIVER_INTENT
    }

    // Socket and polling deliver on IO threads; each envelope's read-modify-write of the contacts
    // runs alone.
    @Synchronized
    private fun processEnvelope(env: EncryptedMessageEnvelope) {
        // Envelopes older than ten minutes before the session start are dropped; with a start of
        // 1,000,000 ms the cut-off is 400,000, so a timestamp of 399,999 returns here. A start of
        // 0 or less turns the check off.
        val sessionStart = LocalStorageManager.getSessionStartTime(applicationContext)
        if (sessionStart > 0L && env.timestamp < sessionStart - (10 * 60 * 1000L)) {
            return
        }

        // Yields null when the payload is not valid Base64; text messages then fall back to the
        // raw payload string below.
        val decryptedRaw: String? = try {
            String(java.util.Base64.getDecoder().decode(env.encryptedPayloadBase64))
        } catch (e: Exception) {
            null
        }

        // The transport payload is Base64 for every message: a declared text is no voice message for
        // its length, and a control message is never media.
        val detectedType = LocalStorageManager.detectMessageType(env.msgType, env.encryptedPayloadBase64)
        // A decoded "[TRIVOR_" prefix forces "text" whatever the detected type, and so does a
        // declared "text" that detection calls "audio"; otherwise the detected type wins.
        val msgType = if (decryptedRaw?.startsWith("[TRIVOR_") == true || (env.msgType == "text" && detectedType == "audio")) "text" else detectedType

        // Media types get a fixed label here, so none of the control prefixes below can match a
        // media message.
        var decrypted: String = when (msgType) {
            "image" -> "📷 Bild"
            "video" -> "🎥 Video"
            "audio" -> "🎤 Sprachnachricht"
            "file" -> "📄 Datei"
            else -> decryptedRaw ?: env.encryptedPayloadBase64
        }

        val contacts = LocalStorageManager.getContacts(applicationContext)
        // Trimmed, case-insensitive match on the sender ID; the control handlers that use this
        // contact and the plain-message path rely on it.
        val contact = contacts.find { it.trivorId.trim().equals(env.senderId.trim(), ignoreCase = true) }

        if (decrypted.startsWith("[TRIVOR_REQUEST")) {
            val payload = decrypted.removeSurrounding("[", "]").removePrefix("TRIVOR_REQUEST:")
            val separatorIndex = payload.indexOf(':')
            // For "[TRIVOR_REQUEST:Name:AAAA]" the payload is "Name:AAAA", giving the name "Name"
            // and avatar "AAAA"; with no colon, as in "[TRIVOR_REQUEST]", the name falls back to
            // "Kontakt <senderId>" and no avatar is saved.
            val requesterName = if (separatorIndex != -1) payload.substring(0, separatorIndex).ifBlank { "Kontakt ${env.senderId}" } else "Kontakt ${env.senderId}"
            val base64Avatar = if (separatorIndex != -1) payload.substring(separatorIndex + 1).trim() else ""

            var savedAvatarPath: String? = null
            if (base64Avatar.isNotBlank()) {
                try {
                    // The basic java.util.Base64 decoder rejects line breaks and spaces, so they
                    // are stripped before decoding.
                    val cleanBase64 = base64Avatar.replace("\n", "").replace("\r", "").replace(" ", "")
                    val avatarBytes = java.util.Base64.getDecoder().decode(cleanBase64)
                    val file = resolveInFilesDir("avatar_${env.senderId}.jpg")
                    if (file != null) {
                        file.writeBytes(avatarBytes)
                        savedAvatarPath = file.absolutePath
                    }
                } catch (e: Exception) {
                    // Ungültiger Avatar wird ignoriert
                }
            }

            // Alten Chatverlauf mit diesem Absender löschen
            LocalStorageManager.clearChatHistory(applicationContext, env.senderId)

            // Existierenden Kontakt suchen oder neu anlegen
            val updatedContacts = LocalStorageManager.getContacts(applicationContext).toMutableList()
            // Matched exactly here, unlike the trimmed, case-insensitive lookup above; a non-match
            // creates a new contact.
            val existingIndex = updatedContacts.indexOfFirst { it.trivorId == env.senderId }
            if (existingIndex == -1) {
                // A new requester is put at the top of the list as pending, with its ID taken from
                // the current time in milliseconds.
                val newContact = Contact(
                    id = System.currentTimeMillis().toString(),
                    name = requesterName,
                    trivorId = env.senderId,
                    "",
                    true,
                    lastMessage = "Möchte Sie als Kontakt hinzufügen",
                    lastMessageTime = "Gerade eben",
                    isPending = true,
                    avatarPath = savedAvatarPath
                )
                updatedContacts.add(0, newContact)
            } else {
                // An existing contact is set back to pending; its avatar is kept when no new one
                // was saved.
                updatedContacts[existingIndex] = updatedContacts[existingIndex].copy(
                    name = requesterName,
                    isPending = true,
                    lastMessage = "Möchte Sie als Kontakt hinzufügen",
                    lastMessageTime = "Gerade eben",
                    avatarPath = savedAvatarPath ?: updatedContacts[existingIndex].avatarPath
                )
            }
            LocalStorageManager.saveContacts(applicationContext, updatedContacts)

            // Benachrichtigung über Android-System anzeigen!
            NotificationHelper.showSecureNotification(applicationContext, requesterName)
            return
        }

        if (decrypted.startsWith("[TRIVOR_CONFIRM")) {
            // "[TRIVOR_CONFIRM:Name:AAAA]" gives name "Name" and avatar "AAAA"; a bare
            // "[TRIVOR_CONFIRM]" gives an empty name, so the stored name stays and the
            // notification says "Kontakt".
            val payload = decrypted.removePrefix("[TRIVOR_CONFIRM").removePrefix(":").removeSuffix("]")
            val parts = payload.split(":", limit = 2)
            val accepterName = parts.getOrNull(0)
            val base64Avatar = parts.getOrNull(1) ?: ""

            var savedAvatarPath: String? = null
            if (base64Avatar.isNotBlank()) {
                try {
                    val cleanBase64 = base64Avatar.replace("\n", "").replace("\r", "").replace(" ", "")
                    val avatarBytes = java.util.Base64.getDecoder().decode(cleanBase64)
                    val file = resolveInFilesDir("avatar_${env.senderId}.jpg")
                    if (file != null) {
                        file.writeBytes(avatarBytes)
                        savedAvatarPath = file.absolutePath
                    }
                } catch (e: Exception) {
                    // Ungültiger Avatar wird ignoriert
                }
            }

            // Existierenden Kontakt aktualisieren
            val updatedContacts = contacts.map {
                // Only an exact sender-ID match is updated; if no contact matches, the list is
                // saved unchanged but the notification still appears.
                if (it.trivorId == env.senderId) {
                    it.copy(
                        name = (accepterName ?: "").ifBlank { it.name },
                        isPending = false,
                        lastMessage = "Chat gestartet",
                        lastMessageTime = "Gerade eben",
                        avatarPath = savedAvatarPath ?: it.avatarPath
                    )
                } else {
                    it
                }
            }
            LocalStorageManager.saveContacts(applicationContext, updatedContacts)

            // Benachrichtigung über Android-System anzeigen!
            NotificationHelper.showSecureNotification(applicationContext, (accepterName ?: "").ifBlank { "Kontakt" })
            return
        }

        if (decrypted.startsWith("[TRIVOR_CANCEL_REQUEST")) {
            // Hands the sender ID to deleteContact and stops; no chat notice or notification
            // follows.
            LocalStorageManager.deleteContact(applicationContext, env.senderId)
            return
        }

        if (decrypted.startsWith("[TRIVOR_CONTACT_DELETED")) {
            // The notice reuses the envelope's message ID and timestamp; it is saved even when no
            // contact matches.
            val systemMsg = ChatMessage(
                id = env.messageId,
                senderId = env.senderId,
                recipientId = env.recipientId,
                text = "⚠️ Dieser Kontakt hat Sie aus seiner Kontaktliste entfernt.",
                timestamp = env.timestamp,
                isFromMe = false
            )
            LocalStorageManager.saveChatMessage(applicationContext, env.senderId, systemMsg)

            // The contact is set back to pending rather than removed, so its chat and notice stay.
            val updatedContacts = contacts.map {
                if (it.trivorId == env.senderId) {
                    it.copy(
                        lastMessage = "⚠️ Aus Kontakten entfernt",
                        lastMessageTime = LocalStorageManager.formatTimestamp(env.timestamp),
                        isPending = true
                    )
                } else {
                    it
                }
            }
            LocalStorageManager.saveContacts(applicationContext, updatedContacts)
            return
        }

        if (decrypted.startsWith("[TRIVOR_ACCOUNT_DELETED")) {
            // Only a known sender gets the notice and is marked unverified.
            if (contact != null) {
                val systemMsg = ChatMessage(
                    id = env.messageId,
                    senderId = env.senderId,
                    recipientId = env.recipientId,
                    text = "⚠️ Dieser Kontakt hat sein Profil endgültig gelöscht.",
                    timestamp = env.timestamp,
                    isFromMe = false
                )
                LocalStorageManager.saveChatMessage(applicationContext, env.senderId, systemMsg)

                val updatedContacts = contacts.map {
                    if (it.trivorId == env.senderId) {
                        it.copy(
                            isVerified = false,
                            lastMessage = "⚠️ Konto gelöscht",
                            lastMessageTime = LocalStorageManager.formatTimestamp(env.timestamp)
                        )
                    } else {
                        it
                    }
                }
                LocalStorageManager.saveContacts(applicationContext, updatedContacts)
            }
            return
        }

        if (decrypted.startsWith("[TRIVOR_REJECTED")) {
            LocalStorageManager.deleteContact(applicationContext, env.senderId)
            return
        }

        if (decrypted.startsWith("[TRIVOR_MSG_EDITED:")) {
            val payload = decrypted.removeSurrounding("[", "]").removePrefix("TRIVOR_MSG_EDITED:")
            // With limit 3, "[TRIVOR_MSG_EDITED:m1:500:a:b]" gives ID "m1", timestamp 500 and new
            // text "a:b", so colons in the edited text survive; a missing or non-numeric timestamp
            // becomes 0.
            val parts = payload.split(":", limit = 3)
            val targetMessageId = parts.getOrNull(0)?.trim() ?: ""
            val targetTimestamp = parts.getOrNull(1)?.trim()?.toLongOrNull() ?: 0L
            val newText = parts.getOrNull(2) ?: ""

            // The edit is applied when either the ID or a positive timestamp is present to locate
            // the message.
            if (targetMessageId.isNotBlank() || targetTimestamp > 0L) {
                LocalStorageManager.updateChatMessageText(applicationContext, env.senderId, targetMessageId, newText, targetTimestamp)
            }
            return
        }

        if (decrypted.startsWith("[TRIVOR_MSG_DELETED:")) {
            val payload = decrypted.removeSurrounding("[", "]").removePrefix("TRIVOR_MSG_DELETED:")
            // "[TRIVOR_MSG_DELETED:m1:500]" gives ID "m1" and timestamp 500; either one alone is
            // enough to mark the message.
            val parts = payload.split(":", limit = 2)
            val targetMessageId = parts.getOrNull(0)?.trim() ?: ""
            val targetTimestamp = parts.getOrNull(1)?.trim()?.toLongOrNull() ?: 0L

            if (targetMessageId.isNotBlank() || targetTimestamp > 0L) {
                LocalStorageManager.markMessageAsDeleted(applicationContext, env.senderId, targetMessageId, targetTimestamp)
            }
            return
        }

        // Only a known sender's chat is changed; the envelope's timestamp is the cut-off passed to
        // clearChatHistoryBeforeTimestamp.
        if (decrypted.startsWith("[TRIVOR_CHAT_CLEARED")) {
            if (contact != null) {
                val systemMsg = ChatMessage(
                    id = env.messageId,
                    senderId = env.senderId,
                    recipientId = env.recipientId,
                    text = "⚠️ Dieser Chat wurde von Ihrem Kontakt gelöscht.",
                    timestamp = env.timestamp,
                    isFromMe = false
                )
                LocalStorageManager.saveChatMessage(applicationContext, env.senderId, systemMsg)

                LocalStorageManager.clearChatHistoryBeforeTimestamp(applicationContext, env.senderId, env.timestamp)
                LocalStorageManager.saveChatMessage(applicationContext, env.senderId, systemMsg)
            }
            return
        }

        if (decrypted.startsWith("[TRIVOR_PROFILE_UPDATE")) {
            val payload = decrypted.removeSurrounding("[", "]").removePrefix("TRIVOR_PROFILE_UPDATE:")
            val separatorIndex = payload.indexOf(':')
            // A payload without a colon changes nothing; a blank name or a failed avatar keeps the
            // stored values.
            if (separatorIndex != -1) {
                val senderName = payload.substring(0, separatorIndex)
                val base64Avatar = payload.substring(separatorIndex + 1).trim()

                var savedAvatarPath: String? = null
                if (base64Avatar.isNotBlank()) {
                    try {
                        val cleanBase64 = base64Avatar.replace("\n", "").replace("\r", "").replace(" ", "")
                        val avatarBytes = java.util.Base64.getDecoder().decode(cleanBase64)
                        val file = resolveInFilesDir("avatar_${env.senderId}.jpg")
                        if (file != null) {
                            file.writeBytes(avatarBytes)
                            savedAvatarPath = file.absolutePath
                        }
                    } catch (e: Exception) {
                        // Ignore errors
                    }
                }

                if (contact != null) {
                    val newName = senderName.ifBlank { contact.name }
                    val newAvatarPath = savedAvatarPath ?: contact.avatarPath

                    val updatedContacts = contacts.map {
                        if (it.trivorId == env.senderId) {
                            it.copy(
                                name = newName,
                                avatarPath = newAvatarPath
                            )
                        } else {
                            it
                        }
                    }
                    LocalStorageManager.saveContacts(applicationContext, updatedContacts)
                }
            }
            return
        }

        // Any other control message is dropped here; only the reply form goes on to be stored as
        // text.
        if (decrypted.startsWith("[TRIVOR_") && !decrypted.startsWith("[TRIVOR_REPLY:")) return

        var actualText: String
        var quoteText: String? = null

        try {
            // Plain text is not valid JSON and lands in the catch; JSON uses "text", else
            // "message", else the whole string, and an empty "quote" means no reply.
            val json = JSONObject(decrypted)
            actualText = json.optString("text", json.optString("message", decrypted))
            quoteText = json.optString("quote", "")
            if (quoteText.isBlank()) quoteText = null
        } catch (e: Exception) {
            if (decrypted.startsWith("[TRIVOR_REPLY:")) {
                val payload = decrypted.removePrefix("[TRIVOR_REPLY:")
                val closeBracketIndex = payload.indexOf(']')
                if (closeBracketIndex != -1) {
                    // "[TRIVOR_REPLY:Hi]Hello" gives quote "Hi" and text "Hello"; the quote ends
                    // at the first "]", and without one the whole string is the text.
                    actualText = payload.substring(closeBracketIndex + 1)
                    quoteText = payload.substring(0, closeBracketIndex)
                } else {
                    actualText = decrypted
                }
            } else {
                actualText = decrypted
            }
        }

        quoteText = quoteText?.let { q ->
            when {
                // Quotes are shortened for display: media emoji prefixes become fixed labels, an
                // 81-character quote with no space becomes "📎 Medieninhalt", and a 200-character
                // sentence is cut to 150 characters.
                q == "📷 Bild" || q.startsWith("📷") -> "📷 Bild"
                q == "🎥 Video" || q.startsWith("🎥") -> "🎥 Video"
                q == "🎤 Sprachnachricht" || q.startsWith("🎤") -> "🎤 Sprachnachricht"
                q.startsWith("📄") -> q
                q.length > 80 && !q.contains(" ") -> "📎 Medieninhalt"
                else -> q.take(150)
            }
        }

        // Used only as the preview of a contact created below for an unknown sender.
        val finalizedText = when (msgType) {
            "image" -> "📷 Bild"
            "video" -> "🎥 Video"
            "audio" -> "🎤 Sprachnachricht"
            "file" -> "📄 Datei"
            else -> actualText
        }

        // What is stored as the message text: the text for text messages, a file path for images
        // and videos, and the Base64 payload for audio and files.
        var cachedPayload: String = actualText

        when (msgType) {
            "image", "video" -> {
                val extension = if (msgType == "video") "mp4" else "jpg"
                // The message ID is part of the file name; resolveInFilesDir returns null when it
                // would place the file outside the files directory, and then the text stays as set
                // above.
                val file = resolveInFilesDir("media_${env.messageId}.${extension}")
                if (file != null) {
                    try {
                        val decryptedRawData = java.util.Base64.getDecoder().decode(env.encryptedPayloadBase64)
                        file.writeBytes(decryptedRawData)
                        CryptoManager.wipeMemory(decryptedRawData)
                    } catch (e: Exception) {
                        // Ignorieren, falls Datei-Decodierung fehlschlägt
                    }
                    cachedPayload = file.absolutePath
                }
            }
            "audio", "file" -> {
                // Audio and files keep the Base64 payload itself rather than a file path.
                cachedPayload = env.encryptedPayloadBase64
            }
        }

        // An unknown sender is added as a non-pending contact named after its ID, so the message
        // always has a contact entry.
        val targetContact = contact ?: Contact(
            id = System.currentTimeMillis().toString(),
            name = "Kontakt ${env.senderId}",
            trivorId = env.senderId,
            "",
            true,
            lastMessage = finalizedText,
            lastMessageTime = LocalStorageManager.formatTimestamp(env.timestamp),
            isPending = false,
            avatarPath = null
        ).also {
            LocalStorageManager.addContact(applicationContext, it)
        }

        val message = ChatMessage(
            id = env.messageId,
            senderId = env.senderId,
            recipientId = env.recipientId,
            text = cachedPayload,
            timestamp = env.timestamp,
            isFromMe = false,
            replyToText = quoteText,
            msgType = msgType,
            durationMs = env.durationMs
        )

        LocalStorageManager.saveChatMessage(applicationContext, env.senderId, message)

        val timeStr = LocalStorageManager.formatTimestamp(env.timestamp)

        // Aktualisiere Chat-Liste und Letzter Text
        val updatedContacts = LocalStorageManager.getContacts(applicationContext)
        // Compared trimmed and case-insensitively, like the contact lookup, to decide whether the
        // unread count and notification apply.
        val activeChatId = LocalStorageManager.activeChatId
        val isChatOpen = activeChatId?.trim()?.equals(env.senderId.trim(), ignoreCase = true) == true

        // The preview is read back from storage after the message is saved, so it reflects the
        // stored history.
        val formattedLastMessage = LocalStorageManager.getFormattedLastMessage(applicationContext, env.senderId)

        val finalContacts = updatedContacts.map {
            if (it.trivorId.trim().equals(env.senderId.trim(), ignoreCase = true)) {
                // An open chat keeps its count; otherwise each stored message adds one, for
                // example 2 becomes 3.
                val newUnreadCount = if (isChatOpen) it.unreadCount else it.unreadCount + 1
                it.copy(
                    lastMessage = formattedLastMessage,
                    lastMessageTime = timeStr,
                    unreadCount = newUnreadCount
                )
            } else {
                it
            }
        }
        LocalStorageManager.saveContacts(applicationContext, finalContacts)

        // Versende System-Benachrichtigung NUR WENN Chat NICHT gerade geöffnet ist!
        if (!isChatOpen) {
            // Uses the contact's stored name, or "Kontakt <senderId>" for a sender just added.
            NotificationHelper.showSecureNotification(applicationContext, targetContact.name)
        }
    }

    /**
     * Returns the file only when its canonical parent is the files directory itself, so
     * "avatar_a/b.jpg" or a name with ".." yields null; an IOException while resolving also yields
     * null.
     */
    private fun resolveInFilesDir(name: String): java.io.File? {
        val baseDir = applicationContext.filesDir
        val file = java.io.File(baseDir, name)
        return try {
            if (file.canonicalFile.parentFile == baseDir.canonicalFile) file else null
        } catch (e: java.io.IOException) {
            null
        }
    }

    private fun createForegroundNotification(): Notification {
        val channelId = "trivor_bg_service_channel"
        // Created on each start; Android leaves an existing channel with this ID in place apart
        // from its name and description.
        val channel = NotificationChannel(
            channelId,
            "AeroxChat Hintergrunddienst",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Hält den sicheren Nachrichtendienst im Hintergrund aktiv"
        }
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(channel)

        val builder = NotificationCompat.Builder(this, channelId)
            .setContentTitle("AeroxChat")
            .setContentText("Sicherer Nachrichtendienst aktiv")
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setPriority(NotificationCompat.PRIORITY_LOW)

        return builder.build()
    }

    /**
     * Binding is not supported; the service is controlled only through start intents.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        super.onDestroy()
        // The socket is stopped and cleared before serviceJob is cancelled, which also ends the
        // polling loop and any envelope coroutines still pending.
        webSocketClient?.stop()
        webSocketClient = null
        serviceJob.cancel()
    }
}
