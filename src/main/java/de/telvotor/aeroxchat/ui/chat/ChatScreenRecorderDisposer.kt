/*
 * Disposal result that stops and releases the recorder held in state, then wipes the temporary
 * audio file.
 */
package de.telvotor.aeroxchat.ui.chat

import android.media.MediaRecorder

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import de.telvotor.aeroxchat.util.LocalStorageManager

import java.io.File

class ChatScreenRecorderDisposer(
    private val mediaRecorder: MutableState<MediaRecorder?>,
    private val tempAudioFile: MutableState<File?>
) : DisposableEffectResult {
    override fun dispose() {
        // stop() can throw if the recorder is not recording, and ignoring that lets release and
        // the wipe still run.
        try {
            mediaRecorder.value?.stop()
        } catch (_: Exception) {}
        mediaRecorder.value?.release()
        LocalStorageManager.wipeFileSecurely(tempAudioFile.value)
    }
}
