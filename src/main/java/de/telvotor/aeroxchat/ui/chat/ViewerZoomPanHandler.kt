/*
 * Pointer input handler that turns transform gestures into shared zoom and pan state for the image
 * viewer.
 */
package de.telvotor.aeroxchat.ui.chat

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

class ViewerZoomPanHandler(
    private val zoomScale: MutableFloatState,
    private val panOffset: MutableState<Offset>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Each event multiplies the scale by the zoom factor, clamped to 1 to 6; a scale of 5 with
        // zoom 1.5 gives 7.5, which is stored as 6. Rotation and centroid are ignored.
        detectTransformGestures { _, pan, zoom, _ ->
            zoomScale.floatValue = (zoomScale.floatValue * zoom).coerceIn(1f, 6f)
            // Panning only applies while zoomed in
            if (zoomScale.floatValue > 1f) {
                panOffset.value += pan
            } else {
                // At scale 1, the offset is reset so no leftover pan remains.
                panOffset.value = Offset.Zero
            }
        }
    }
}
