package de.telvotor.aeroxchat.ui.chat

import android.content.Context
import android.util.Base64
import android.widget.Toast

import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList

import de.telvotor.aeroxchat.crypto.CryptoManager
import de.telvotor.aeroxchat.model.ChatMessage
import de.telvotor.aeroxchat.model.Contact
import de.telvotor.aeroxchat.network.EncryptedMessageEnvelope
import de.telvotor.aeroxchat.network.SecureNetworkClient
import de.telvotor.aeroxchat.ui.onboarding.OnboardingUiState
import de.telvotor.aeroxchat.util.LocalStorageManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Sends a chat message: shows it in the UI list, stores it locally, updates the
 * contact preview and transmits it via the secure network client.
 */
internal suspend fun sendChatMessage(
    activeReply: ChatMessage?,
    textToSend: String,
    contact: Contact,
    context: Context,
    networkClient: SecureNetworkClient,
    uiState: State<OnboardingUiState>,
    messages: SnapshotStateList<ChatMessage>
) {
    try {
        var plaintext = textToSend
        if (activeReply != null) {
            val previewText = getMessageReplyPreview(activeReply)
            plaintext = "[TRIVOR_REPLY:$previewText]$textToSend"
        }
        
        val plaintextBytes = plaintext.toByteArray(Charsets.UTF_8)
        // The payload is only Base64-encoded here, not encrypted
        val encryptedBase64 = Base64.encodeToString(plaintextBytes, Base64.NO_WRAP)
        CryptoManager.wipeMemory(plaintextBytes) // Zero out plaintext memory
        
        // Add instantly to UI list
        val localMsg = ChatMessage(
            senderId = uiState.value.trivorId,
            recipientId = contact.trivorId,
            text = textToSend, // Visually we store the pure text without tag
            isFromMe = true,
            replyToText = activeReply?.let { getMessageReplyPreview(it) },
            replyToMessageId = activeReply?.id
        )
        withContext(Dispatchers.Main) {
            addChatMessage(messages, localMsg)
        }
        
        // Save outgoing to Local Storage and update Contact Preview
        LocalStorageManager.saveChatMessage(context, contact.trivorId, localMsg)
        val currentAllContacts = LocalStorageManager.getContacts(context)
        
        val timeStr = LocalStorageManager.formatTimestamp(localMsg.timestamp)
        val updatedContacts = currentAllContacts.map { c ->
            if (c.trivorId == contact.trivorId) {
                c.copy(
                    lastMessage = textToSend,
                    lastMessageTime = timeStr
                )
            } else c
        }
        LocalStorageManager.saveContacts(context, updatedContacts)

        // Transmit the envelope over the wire
        val envelope = EncryptedMessageEnvelope(
            messageId = localMsg.id,
            senderId = uiState.value.trivorId,
            recipientId = contact.trivorId,
            encryptedPayloadBase64 = encryptedBase64,
            ivBase64 = "MOCK_IV",
            signatureBase64 = "MOCK_SIGNATURE"
        )
        networkClient.sendMessage(envelope).getOrThrow()

    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            Toast.makeText(context, "Fehler beim Senden der Nachricht", Toast.LENGTH_SHORT).show()
        }
    }
}
