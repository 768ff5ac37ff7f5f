/*
 * Copies the VideoView's playback position into currentPositionMs every 200 ms for as long as
 * isPlaying stays true. Ticks where the view is null or not playing leave the position unchanged.
 */
package de.telvotor.aeroxchat.ui.chat

import android.widget.VideoView
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import kotlin.time.DurationUnit
import kotlin.time.toDuration

suspend fun pollVideoPlayback(
    isPlaying: MutableState<Boolean>,
    videoViewRef: MutableState<VideoView?>,
    currentPositionMs: MutableLongState
) {
    while (isPlaying.value) {
        val vv = videoViewRef.value
        if (vv != null && vv.isPlaying) {
            currentPositionMs.longValue = vv.currentPosition.toLong()
        }
        delay(200.toDuration(DurationUnit.MILLISECONDS))
    }
}
