package de.telvotor.aeroxchat.ui.chat

import android.content.Context
import android.util.Base64
import android.widget.Toast
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import de.telvotor.aeroxchat.crypto.CryptoManager
import de.telvotor.aeroxchat.model.ChatMessage
import de.telvotor.aeroxchat.model.Contact
import de.telvotor.aeroxchat.network.EncryptedMessageEnvelope
import de.telvotor.aeroxchat.network.SecureNetworkClient
import de.telvotor.aeroxchat.ui.onboarding.OnboardingUiState
import de.telvotor.aeroxchat.util.LocalStorageManager
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Verschickt eine aufgenommene Sprachnachricht an [contact].
 *
 * Die Audiodatei wird in den RAM gelesen und danach per
 * [LocalStorageManager.wipeFileSecurely] vernichtet, die Rohbytes werden nach
 * der Base64-Kodierung per `CryptoManager.wipeMemory` geloescht. Die Nachricht
 * wird in der Anzeige ergaenzt, lokal gespeichert, in der Kontaktliste
 * vermerkt und ueber [networkClient] gesendet. Bei einem Fehler erscheint
 * ein Toast.
 */
suspend fun sendVoiceMessage(
    audioFile: File,
    contact: Contact,
    context: Context,
    networkClient: SecureNetworkClient,
    recordedAudioFile: MutableState<File?>,
    uiState: State<OnboardingUiState>,
    recordingDurationSeconds: MutableLongState,
    messages: SnapshotStateList<ChatMessage>,
    replyingToMessage: MutableState<ChatMessage?>
) {
    try {
        val audioBytesRaw = audioFile.readBytes()
        // Die Temporaerdatei wird vernichtet, sobald sie im RAM liegt.
        LocalStorageManager.wipeFileSecurely(audioFile)
        recordedAudioFile.value = null
        if (audioBytesRaw.isEmpty()) return
        val audioBase64 = Base64.encodeToString(audioBytesRaw, Base64.NO_WRAP)
        CryptoManager.wipeMemory(audioBytesRaw)
        val myTrivorId = uiState.value.trivorId
        val durationMs = recordingDurationSeconds.longValue * 1000L
        // Die Nachricht traegt die Base64-kodierten Audiodaten in `text`.
        val audioMsg = ChatMessage(
            senderId = myTrivorId,
            recipientId = contact.trivorId,
            text = audioBase64,
            isFromMe = true,
            msgType = "audio",
            durationMs = durationMs
        )
        // Anzeige auf dem Main-Thread aktualisieren und die Antwort-Referenz zuruecksetzen.
        withContext(Dispatchers.Main) {
            addMessageAndClearReply(messages, audioMsg, replyingToMessage)
        }
        LocalStorageManager.saveChatMessage(context, contact.trivorId, audioMsg)
        // Letzte Nachricht und Zeitstempel des Kontakts in der Kontaktliste aktualisieren.
        val contacts = LocalStorageManager.getContacts(context)
        val lastTimestamp = LocalStorageManager.formatTimestamp(audioMsg.timestamp)
        val updatedContacts = contacts.map {
            if (it.trivorId == contact.trivorId) it.copy(
                lastMessage = "🎤 Sprachnachricht",
                lastMessageTime = lastTimestamp
            ) else it
        }
        LocalStorageManager.saveContacts(context, updatedContacts)
        // Envelope bauen und ueber den Netzwerk-Client senden
        val envelope = EncryptedMessageEnvelope(
            messageId = audioMsg.id,
            senderId = myTrivorId,
            recipientId = contact.trivorId,
            encryptedPayloadBase64 = audioBase64,
            ivBase64 = "MOCK_IV",
            signatureBase64 = "MOCK_SIGNATURE",
            msgType = "audio",
            durationMs = durationMs
        )
        networkClient.sendMessage(envelope).getOrThrow()
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            Toast.makeText(context, "Fehler beim Senden der Sprachnachricht", Toast.LENGTH_SHORT).show()
        }
    }
}
