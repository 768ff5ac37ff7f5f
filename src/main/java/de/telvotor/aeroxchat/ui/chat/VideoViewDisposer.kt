/*
 * Stops playback of the referenced VideoView when the Compose effect is disposed. A null reference
 * does nothing, and exceptions from stopPlayback are swallowed.
 */
package de.telvotor.aeroxchat.ui.chat

import android.widget.VideoView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class VideoViewDisposer(
    private val videoViewRef: MutableState<VideoView?>
) : DisposableEffectResult {
    override fun dispose() {
        try {
            videoViewRef.value?.stopPlayback()
        } catch (_: Exception) {
            // Ignore failures while stopping playback
        }
    }
}
