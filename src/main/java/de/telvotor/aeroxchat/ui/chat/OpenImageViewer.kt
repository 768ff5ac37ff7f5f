/*
 * Copies the loaded chat bitmap into the viewer state. It does nothing while no image has been
 * loaded.
 */
package de.telvotor.aeroxchat.ui.chat

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState

class OpenImageViewer(
    private val imgBitmap: MutableState<Bitmap?>,
    private val viewerBitmap: MutableState<Bitmap?>
) : () -> Unit {
    override fun invoke() {
        imgBitmap.value?.let { viewerBitmap.value = it }
    }
}
