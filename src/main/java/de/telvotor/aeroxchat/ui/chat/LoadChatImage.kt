/*
 * Decodes a chat image into shared state and never reports errors to the caller.
 */
package de.telvotor.aeroxchat.ui.chat

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.runtime.MutableState
import de.telvotor.aeroxchat.crypto.CryptoManager
import de.telvotor.aeroxchat.model.ChatMessage
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// msg.text holds either a path to a local image file or the Base64-encoded image data.
suspend fun loadChatImage(msg: ChatMessage, imgBitmap: MutableState<Bitmap?>) {
    // File access and bitmap decoding block, so they run on the IO dispatcher rather than the
    // caller's thread.
    withContext(Dispatchers.IO) {
        // Any exception, such as invalid Base64, is swallowed and leaves imgBitmap unchanged.
        try {
            val f = File(msg.text)
            if (f.exists()) imgBitmap.value = BitmapFactory.decodeFile(f.absolutePath)
            else {
                val dB = Base64.decode(msg.text, Base64.NO_WRAP)
                // decodeByteArray returns null for bytes that are not an image, which clears
                // imgBitmap.
                imgBitmap.value = BitmapFactory.decodeByteArray(dB, 0, dB.size)
                CryptoManager.wipeMemory(dB)
            }
        } catch (_: Exception) {}
    }
}
