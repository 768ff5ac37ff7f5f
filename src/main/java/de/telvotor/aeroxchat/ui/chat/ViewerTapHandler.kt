/*
 * Pointer input handler that sets the shared viewer bitmap state to null on every tap. Anything
 * reading that state then has no image to show.
 */
package de.telvotor.aeroxchat.ui.chat

import android.graphics.Bitmap
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

class ViewerTapHandler(private val viewerBitmap: MutableState<Bitmap?>) :
    PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(onTap = { viewerBitmap.value = null })
    }
}
