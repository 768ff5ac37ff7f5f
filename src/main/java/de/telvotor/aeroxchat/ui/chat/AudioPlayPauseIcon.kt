/*
 * Draws the audio toggle icon, showing pause while the shared flag says audio is playing and play
 * otherwise.
 */
package de.telvotor.aeroxchat.ui.chat

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.telvotor.aeroxchat.ui.theme.appGreenAccent

@Composable
fun AudioPlayPauseIcon(isPlayingAudio: MutableState<Boolean>) {
    // Reading isPlayingAudio.value here makes the icon recompose whenever ToggleAudioPlayback or
    // the player's completion listener flips the flag.
    Icon(if (isPlayingAudio.value) Icons.Default.Pause else Icons.Default.PlayArrow, contentDescription = "Audio Play/Pause", modifier = Modifier.size(26.dp), tint = appGreenAccent)
}
