/*
 * Stores the chosen video file in shared state for the viewer to show.
 */
package de.telvotor.aeroxchat.ui.chat

import androidx.compose.runtime.MutableState
import java.io.File

class SetViewerVideoFile(private val viewerVideoFile: MutableState<File?>) : (File) -> Unit {
    override fun invoke(file: File) { viewerVideoFile.value = file }
}
