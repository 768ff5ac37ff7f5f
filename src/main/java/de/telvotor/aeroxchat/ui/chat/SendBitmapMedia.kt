/*
 * Turns a picked bitmap into an outgoing image message: it optionally crops it, shrinks it to at
 * most 1024 pixels on its longer side, JPEG-encodes it, stores the file in app storage and then
 * sends the bytes as Base64. The message is shown in the UI and saved locally before the network
 * send, so a failed send still leaves it in the chat. Any exception, including a null bitmap
 * hitting the non-null assertion, ends in the error toast.
 */
package de.telvotor.aeroxchat.ui.chat

import android.content.Context
import android.graphics.Bitmap
import android.graphics.RectF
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

import java.io.ByteArrayOutputStream
import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Sendet ein Bitmap als Bildnachricht an den Kontakt (mit optionalem Zuschnitt).
 */
internal suspend fun sendBitmapMedia(
    initialBmp: Bitmap?,
    cropRect: RectF?,
    context: Context,
    contact: Contact,
    networkClient: SecureNetworkClient,
    uiState: State<OnboardingUiState>,
    messages: SnapshotStateList<ChatMessage>,
    replyingToMessage: MutableState<ChatMessage?>
) {
    try {
        var bmp = initialBmp!!

        // The crop rectangle is in fractions of the bitmap size; e.g. width 1000 with left 0.25
        // and right 0.75 gives x 250 and w 500, clamped so the region stays inside the bitmap and
        // is at least one pixel.
        cropRect?.let { rect ->
            val x = (rect.left * bmp.width).toInt().coerceIn(0, bmp.width - 1)
            val y = (rect.top * bmp.height).toInt().coerceIn(0, bmp.height - 1)
            val w = ((rect.right - rect.left) * bmp.width).toInt().coerceIn(1, bmp.width - x)
            val h = ((rect.bottom - rect.top) * bmp.height).toInt().coerceIn(1, bmp.height - y)
            bmp = Bitmap.createBitmap(bmp, x, y, w, h)
        }

        val maxSize = 1024
        var width = bmp.width
        var height = bmp.height
        // The aspect ratio is kept: 3000x2000 gives ratio 1.5, so width 1024 and height 682
        // (truncated from 682.67).
        if (width > maxSize || height > maxSize) {
            val ratio = width.toFloat() / height
            if (ratio > 1) {
                width = maxSize
                height = (maxSize / ratio).toInt()
            } else {
                height = maxSize
                width = (maxSize * ratio).toInt()
            }
        }

        val scaledBmp = Bitmap.createScaledBitmap(bmp, width, height, true)
        val baos = ByteArrayOutputStream()
        scaledBmp.compress(Bitmap.CompressFormat.JPEG, 75, baos)
        val bytes = baos.toByteArray()
        scaledBmp.recycle()

        // An empty encoding returns silently, without a message or a toast.
        if (bytes.isEmpty()) return
        val base64Image = Base64.encodeToString(bytes, Base64.NO_WRAP)

        // The millisecond timestamp makes the file name unique per send.
        val filename = "media_${System.currentTimeMillis()}.jpg"
        val file = File(context.filesDir, filename)
        file.writeBytes(bytes)
        CryptoManager.wipeMemory(bytes)
        val imageUri = file.absolutePath

        // The message text carries the absolute file path, not the image data.
        val newMsg = ChatMessage(
            senderId = uiState.value.trivorId,
            recipientId = contact.trivorId,
            text = imageUri,
            isFromMe = true,
            msgType = "image"
        )

        // The message and reply lists are Compose state, so they are changed on the main thread.
        withContext(Dispatchers.Main) {
            addBitmapMessage(messages, newMsg, replyingToMessage)
        }

        LocalStorageManager.saveChatMessage(context, contact.trivorId, newMsg)
        val contacts = LocalStorageManager.getContacts(context)
        val formattedTime = LocalStorageManager.formatTimestamp(newMsg.timestamp)
        // Only the matching contact gets the new preview and time; all others pass through
        // unchanged.
        val updatedContacts = contacts.map {
            if (it.trivorId == contact.trivorId) {
                it.copy(lastMessage = "📷 Bild", lastMessageTime = formattedTime)
            } else it
        }
        LocalStorageManager.saveContacts(context, updatedContacts)

        val envelope = EncryptedMessageEnvelope(
            messageId = newMsg.id,
            senderId = uiState.value.trivorId,
            recipientId = contact.trivorId,
            encryptedPayloadBase64 = base64Image,
            ivBase64 = "MOCK_IV",
            signatureBase64 = "MOCK_SIGNATURE",
            msgType = "image"
        )
        // getOrThrow turns a failed result into an exception, so it reaches the catch below.
        networkClient.sendMessage(envelope).getOrThrow()
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            showBitmapSendError(context)
        }
    }
}
