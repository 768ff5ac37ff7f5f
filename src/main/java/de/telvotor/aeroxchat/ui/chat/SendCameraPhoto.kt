/*
 * Sends a captured camera photo as an image chat message. The raw bytes are read once and the
 * capture file is wiped; a copy goes to app-private storage, and its path becomes the message
 * text. The message is shown in the list on the main thread, stored, and used for the contact's
 * preview, and only then sent over the network. Any exception, including a missing file or a
 * failed send, ends in the photo error shown on the main thread.
 */
package de.telvotor.aeroxchat.ui.chat

import android.content.Context
import android.util.Base64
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
 * Liest das aufgenommene Kamerafoto ein, legt es lokal ab und sendet es an [contact].
 */
suspend fun sendCameraPhoto(
    context: Context,
    contact: Contact,
    networkClient: SecureNetworkClient,
    cameraPhotoFile: MutableState<File?>,
    uiState: State<OnboardingUiState>,
    messages: SnapshotStateList<ChatMessage>,
    replyingToMessage: MutableState<ChatMessage?>
) {
    try {
        // A null file throws here and lands in the catch, so the user sees the send error.
        val file = cameraPhotoFile.value!!
        val bytes = file.readBytes()

        // SICHERHEIT: Lösche die rohe Originaldatei sofort physisch
        LocalStorageManager.wipeFileSecurely(cameraPhotoFile.value)
        cameraPhotoFile.value = null

        // An empty capture ends silently with no message and no error, after the original file is
        // already gone.
        if (bytes.isEmpty()) return

        val encodedImage = Base64.encodeToString(bytes, Base64.NO_WRAP)

        val secureMediaFile = File(context.filesDir, "media_${System.currentTimeMillis()}.jpg")
        secureMediaFile.writeBytes(bytes)

        // This runs after encoding and writing because both still read bytes; encodedImage holds
        // its own copy.
        CryptoManager.wipeMemory(bytes)

        val newMessage = ChatMessage(
            senderId = uiState.value.trivorId,
            recipientId = contact.trivorId,
            text = secureMediaFile.absolutePath,
            isFromMe = true,
            msgType = "image"
        )

        withContext(Dispatchers.Main) {
            clearReplyAndAddMessage(messages, newMessage, replyingToMessage)
        }

        LocalStorageManager.saveChatMessage(context, contact.trivorId, newMessage)

        val contacts = LocalStorageManager.getContacts(context)
        val lastMessageTime = LocalStorageManager.formatTimestamp(newMessage.timestamp)
        // Only the matching contact gets the new preview; if none matches, the list is saved
        // unchanged.
        val updatedContacts = contacts.map {
            if (it.trivorId == contact.trivorId) {
                it.copy(
                    lastMessage = "📷 Bild",
                    lastMessageTime = lastMessageTime
                )
            } else it
        }
        LocalStorageManager.saveContacts(context, updatedContacts)

        val envelope = EncryptedMessageEnvelope(
            messageId = newMessage.id,
            senderId = uiState.value.trivorId,
            recipientId = contact.trivorId,
            encryptedPayloadBase64 = encodedImage,
            ivBase64 = "MOCK_IV",
            signatureBase64 = "MOCK_SIGNATURE",
            msgType = "image"
        )
        // getOrThrow turns a failed Result into an exception, but the message stays shown and
        // stored either way.
        networkClient.sendMessage(envelope).getOrThrow()

    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            showSendPhotoError(context)
        }
    }
}
