/*
 * Toggles playback of a voice message. While audio is playing it pauses; otherwise it builds a
 * MediaPlayer from a cached file on first use and starts it. The player stays in shared state, so
 * later taps resume it and AudioPlayerEffect can release it.
 */
package de.telvotor.aeroxchat.ui.chat

import android.content.Context
import android.media.MediaPlayer
import android.util.Base64
import android.widget.Toast
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import de.telvotor.aeroxchat.crypto.CryptoManager
import de.telvotor.aeroxchat.model.ChatMessage
import java.io.File

class ToggleAudioPlayback(
    private val context: Context,
    private val msg: ChatMessage,
    private val isPlayingAudio: MutableState<Boolean>,
    private val audioPlayer: MutableState<MediaPlayer?>,
    private val audioProgress: MutableFloatState
) : () -> Unit {
    override fun invoke() {
        if (isPlayingAudio.value) { audioPlayer.value?.pause(); isPlayingAudio.value = false }
        else {
            try {
                if (audioPlayer.value == null) {
                    // The cache file is keyed by message id, so decoded audio is reused. An empty
                    // file is written again.
                    val f = File(context.cacheDir, "aud_${msg.id}.m4a")
                    if (!f.exists() || f.length() == 0L) { val dB = Base64.decode(msg.text, Base64.NO_WRAP); f.writeBytes(dB); CryptoManager.wipeMemory(dB) }
                    val mp = MediaPlayer()
                    // The half-built player is released before rethrowing, so a toast appears and
                    // audioPlayer stays null for a retry.
                    try { mp.setDataSource(f.absolutePath); mp.prepare() } catch (e: Exception) { mp.release(); throw e }
                    // When playback finishes, the flag and the progress are reset so the next tap
                    // starts again from the beginning.
                    mp.setOnCompletionListener { isPlayingAudio.value = false; audioProgress.floatValue = 0f }
                    audioPlayer.value = mp
                }
                audioPlayer.value?.start(); isPlayingAudio.value = true
            } catch (_: Exception) { Toast.makeText(context, "Sprachnachricht konnte nicht abgespielt werden", Toast.LENGTH_SHORT).show() }
        }
    }
}
