/*
 * Exposes the shared audio progress as a lambda returning its current float.
 */
package de.telvotor.aeroxchat.ui.chat

import androidx.compose.runtime.MutableFloatState

class AudioProgressReader(private val audioProgress: MutableFloatState) : () -> Float {
    override fun invoke(): Float = audioProgress.floatValue
}
