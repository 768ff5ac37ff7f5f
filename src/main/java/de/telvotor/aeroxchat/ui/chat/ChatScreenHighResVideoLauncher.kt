/*
 * Takes the video in cameraVideoFile and sends it to one contact. It reads the bytes, wipes the
 * source file and clears the state. It then saves a copy in app storage and adds a message
 * pointing at that copy to the chat on the main thread. Next it persists that message and the
 * contact's preview, and finally sends a Base64 envelope through the network client. Any exception
 * along the way ends in showMediaSendError on the main thread.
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

suspend fun handleHighResVideo(
    context: Context,
    contact: Contact,
    networkClient: SecureNetworkClient,
    cameraVideoFile: MutableState<File?>,
    uiState: State<OnboardingUiState>,
    messages: SnapshotStateList<ChatMessage>,
    replyingToMessage: MutableState<ChatMessage?>
) {
    try {
        // If no file is set, the !! throws, and the catch below shows the send error.
        val videoBytes = cameraVideoFile.value!!.readBytes()
        LocalStorageManager.wipeFileSecurely(cameraVideoFile.value)
        // The state is cleared so the same file is not read again.
        cameraVideoFile.value = null

        // An empty file creates no message and sends nothing, with no error shown.
        if (videoBytes.isNotEmpty()) {
            val base64Ciphertext = Base64.encodeToString(videoBytes, Base64.NO_WRAP)

            val mediaFile = File(context.filesDir, "media_${System.currentTimeMillis()}.mp4")
            mediaFile.writeBytes(videoBytes)
            // wipeMemory runs only after the bytes have been Base64-encoded and written to the
            // media file, since both steps need them.
            CryptoManager.wipeMemory(videoBytes)

            val localMessage = ChatMessage(
                senderId = uiState.value.trivorId,
                recipientId = contact.trivorId,
                text = mediaFile.absolutePath,
                isFromMe = true,
                msgType = "video"
            )

            withContext(Dispatchers.Main) {
                addMediaMessage(messages, localMessage, replyingToMessage)
            }

            // The message is stored before sending, so a failed send still leaves it in the chat
            // and in storage.
            LocalStorageManager.saveChatMessage(context, contact.trivorId, localMessage)
            val currentContacts = LocalStorageManager.getContacts(context)
            val formattedTime = LocalStorageManager.formatTimestamp(localMessage.timestamp)
            val updatedContacts = currentContacts.map {
                if (it.trivorId == contact.trivorId) {
                    it.copy(lastMessage = "🎥 Video", lastMessageTime = formattedTime)
                } else it
            }
            LocalStorageManager.saveContacts(context, updatedContacts)

            val videoEnvelope = EncryptedMessageEnvelope(
                messageId = localMessage.id,
                senderId = uiState.value.trivorId,
                recipientId = contact.trivorId,
                encryptedPayloadBase64 = base64Ciphertext,
                ivBase64 = "MOCK_IV",
                signatureBase64 = "MOCK_SIGNATURE",
                msgType = "video"
            )
            // getOrThrow turns a failed Result into an exception, which the catch turns into the
            // error message.
            networkClient.sendMessage(videoEnvelope).getOrThrow()
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            showMediaSendError(context)
        }
    }
}
