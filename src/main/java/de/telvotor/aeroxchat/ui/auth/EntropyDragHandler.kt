/*
 * Turns drag gestures into a 0..1 progress value held in caller-owned Compose state. When that
 * value first reaches 1, it registers the user through the view model with the entered name and
 * image URI. On success it shows a toast and calls onLoginSuccess. On failure it shows the view
 * model's error message or a fallback, leaves the entropy step and resets progress.
 */
package de.telvotor.aeroxchat.ui.auth

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import de.telvotor.aeroxchat.ui.onboarding.OnboardingUiState
import de.telvotor.aeroxchat.ui.onboarding.OnboardingViewModel

class EntropyDragHandler(
        private val viewModel: OnboardingViewModel,
        private val context: Context,
        private val entropyProgress: MutableFloatState,
        private val nameInput: MutableState<String>,
        private val profileImageUri: MutableState<String>,
        private val onLoginSuccess: () -> Unit,
        private val uiState: State<OnboardingUiState>,
        private val isEntropyStep: MutableState<Boolean>
) : androidx.compose.ui.input.pointer.PointerInputEventHandler {

    override suspend fun androidx.compose.ui.input.pointer.PointerInputScope.invoke() {
        // Each drag step adds its Euclidean length divided by 350, so about 350 px of total drag
        // fills the bar. For example, a (30, 40) move adds 50/350 ≈ 0.143, and the sum is clamped
        // to 0..1.
        detectDragGestures(
                onDrag = { change, dragAmount ->
                    change.consume()
                    val vectorForce = Math.hypot(dragAmount.x.toDouble(), dragAmount.y.toDouble())
                    val wasFull = entropyProgress.value >= 1f
                    entropyProgress.value =
                            (entropyProgress.value + (vectorForce.toFloat() / 350f)).coerceIn(
                                    0f,
                                    1f
                            )

                    if (!wasFull && entropyProgress.value >= 1f) {
                        // wasFull is read before the update, so registration starts only on the
                        // step that crosses 1, and further drags while full never call it again.
                        viewModel.registerUser(
                                context,
                                nameInput.value,
                                profileImageUri.value
                        ) { success ->
                            if (success) {
                                Toast.makeText(
                                                context,
                                                "Schlüssel erfolgreich generiert & registriert!",
                                                Toast.LENGTH_SHORT
                                        )
                                        .show()
                                onLoginSuccess()
                            } else {
                                Toast.makeText(
                                                context,
                                                uiState.value.errorMessage
                                                        ?: "Registrierung fehlgeschlagen",
                                                Toast.LENGTH_LONG
                                        )
                                        .show()
                                // Resetting both values lets the next full bar trigger a fresh
                                // registration attempt.
                                isEntropyStep.value = false
                                entropyProgress.value = 0f
                            }
                        }
                    }
                }
        )
    }
}
