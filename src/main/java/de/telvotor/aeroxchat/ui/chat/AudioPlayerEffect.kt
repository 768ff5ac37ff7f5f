/*
 * Tears down the shared MediaPlayer when the effect leaves composition. invoke sets nothing up and
 * only returns this cleanup.
 */
package de.telvotor.aeroxchat.ui.chat

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

class AudioPlayerEffect(private val audioPlayer: MutableState<MediaPlayer?>) : (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        return object : DisposableEffectResult {
            override fun dispose() {
                // stop can throw in some player states, so its failure is ignored and release
                // below still runs.
                try { audioPlayer.value?.stop() } catch (_: Exception) {}
                audioPlayer.value?.release()
            }
        }
    }
}
