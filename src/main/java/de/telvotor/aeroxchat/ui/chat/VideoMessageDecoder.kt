/*
 * Decodes a Base64 video message into a cache file, then reads its first frame and duration,
 * writing each result into the caller's Compose state. Failures are swallowed, so the affected
 * states keep their previous values. isDecoding is always cleared at the end.
 */
package de.telvotor.aeroxchat.ui.chat

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.util.Base64
import androidx.compose.runtime.MutableState
import de.telvotor.aeroxchat.crypto.CryptoManager
import de.telvotor.aeroxchat.model.ChatMessage
import java.io.File

fun decodeVideoMessage(
        message: ChatMessage,
        context: Context,
        videoFile: MutableState<File?>,
        thumbnail: MutableState<Bitmap?>,
        durationText: MutableState<String?>,
        isDecoding: MutableState<Boolean>
) {
    try {
        val bytes = Base64.decode(message.text, Base64.NO_WRAP)
        val file = File(context.cacheDir, "vid_${message.id}.mp4")
        // The file is rewritten only when it is missing or its size differs from the decoded
        // bytes, so decoding the same message id again reuses the cached copy.
        if (!file.exists() || file.length() != bytes.size.toLong()) {
            file.writeBytes(bytes)
        }
        CryptoManager.wipeMemory(bytes)

        videoFile.value = file

        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(file.absolutePath)
            thumbnail.value = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)

            val durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            val durationMs = durationStr?.toLongOrNull() ?: 0L
            if (durationMs > 0L) {
                // Example: 125000 ms gives 125 s, which is 2 minutes and 5 seconds, shown as
                // "2:05".
                val seconds = (durationMs / 1000) % 60
                val minutes = (durationMs / 1000) / 60
                durationText.value = String.format(java.util.Locale.getDefault(), "%d:%02d", minutes, seconds)
            }
        } catch (_: Exception) {
            // thumbnail and duration are optional; ignore failures reading them
        } finally {
            try {
                retriever.release()
            } catch (_: Exception) {
                // Ignore release exception
            }
        }
    } catch (_: Exception) {
        // ignore decoding and file writing failures
    } finally {
        isDecoding.value = false
    }
}
