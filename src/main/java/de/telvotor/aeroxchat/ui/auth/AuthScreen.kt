/*
 * Shows one of three views picked from the view model's state and two local step flags: a spinner
 * while loading, a login-code form once an identity is registered, or registration in two steps
 * (photo and name first, then a swipe area with a progress bar). Name, photo URI, progress, step
 * flag and the uiState holder are kept as state objects, not plain values, and EntropyDragHandler
 * receives those holders together with the view model and onAuthSuccess. Login goes through
 * loginWithCode, and onAuthSuccess runs only on a true result. Any error message in the state
 * appears below whichever view is active.
 */
package de.telvotor.aeroxchat.ui.auth

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.telvotor.aeroxchat.ui.onboarding.OnboardingViewModel
import de.telvotor.aeroxchat.ui.theme.appBorder
import de.telvotor.aeroxchat.ui.theme.appGreen
import de.telvotor.aeroxchat.ui.theme.appGreenAccent
import de.telvotor.aeroxchat.ui.theme.appSurface
import de.telvotor.aeroxchat.ui.theme.appSurfaceVariant
import de.telvotor.aeroxchat.ui.theme.appTextMuted

/**
 * Registration (name, optional photo, then the entropy drag that creates the key) or, for an
 * existing identity, login with the login code.
 */
@Composable
fun AuthScreen(onboardingViewModel: OnboardingViewModel, onAuthSuccess: () -> Unit) {
    val context = LocalContext.current
    // Kept as the State holder, not a delegated value, so that this holder can be handed to
    // EntropyDragHandler further down.
    val uiState = onboardingViewModel.uiState.collectAsState()
    val nameInput = remember { mutableStateOf("") }
    // An empty string means no photo was picked; the circle label at the top of the form tests
    // this with isBlank.
    val profileImageUri = remember { mutableStateOf("") }
    val isEntropyStep = remember { mutableStateOf(false) }
    val entropyProgress = remember { mutableFloatStateOf(0f) }
    // Only the login form uses this value, so a delegated property is enough here.
    var loginCode by remember { mutableStateOf("") }

    // GetContent gives null when the user backs out of the picker; any earlier choice is then
    // kept.
    val pickImageLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) profileImageUri.value = uri.toString()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("AeroxChat", color = appGreenAccent, fontSize = 28.sp, fontWeight = FontWeight.Bold)

        // The order of the branches matters: isLoading wins even for a registered identity,
        // isRegistered wins over the local step flag, and the swipe area is reached only when
        // neither is set and isEntropyStep is true.
        when {
            uiState.value.isLoading -> {
                CircularProgressIndicator(color = appGreenAccent)
                Text("Schlüssel wird erzeugt...", color = appTextMuted)
            }

            uiState.value.isRegistered -> {
                Text("Mit deinem Anmeldeschlüssel anmelden", color = MaterialTheme.colorScheme.onBackground)
                OutlinedTextField(
                    value = loginCode,
                    onValueChange = { loginCode = it },
                    label = { Text("Anmeldeschlüssel") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                // The button stays disabled while the code is blank. On a false result nothing
                // happens here: the form stays on screen, and only the state's errorMessage, if
                // set, is shown below.
                Button(
                    onClick = { onboardingViewModel.loginWithCode(loginCode) { success -> if (success) onAuthSuccess() } },
                    enabled = loginCode.isNotBlank(),
                    colors = ButtonDefaults.buttonColors(containerColor = appGreen),
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("Anmelden")
                }
            }

            !isEntropyStep.value -> {
                Box(
                    modifier = Modifier
                        .size(96.dp)
                        .clip(CircleShape)
                        .background(appSurfaceVariant)
                        .clickable { pickImageLauncher.launch("image/*") },
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = if (profileImageUri.value.isBlank()) "Foto wählen" else "Foto gewählt",
                        color = appGreenAccent,
                        fontSize = 12.sp,
                        textAlign = TextAlign.Center
                    )
                }
                OutlinedTextField(
                    value = nameInput.value,
                    onValueChange = { nameInput.value = it },
                    label = { Text("Dein Name") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                // Moves on without checking the name or the photo; both are passed on as holders
                // to EntropyDragHandler in the next step.
                Button(
                    onClick = { isEntropyStep.value = true },
                    colors = ButtonDefaults.buttonColors(containerColor = appGreen),
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("Schlüssel erzeugen")
                }
            }

            else -> {
                Text(
                    "Wische über die Fläche, um Zufall für deinen Schlüssel zu sammeln.",
                    color = appTextMuted,
                    textAlign = TextAlign.Center
                )
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(260.dp)
                        .clip(RoundedCornerShape(16.dp))
                        .background(appSurface)
                        .border(1.dp, appBorder, RoundedCornerShape(16.dp))
                        .pointerInput(Unit, remember {
                            // remember has no keys, so one handler is built the first time this
                            // branch composes and is then reused. Because it holds the same state
                            // objects, it still sees later changes to them. The pointerInput key
                            // is Unit, so recomposition does not restart the gesture block.
                            EntropyDragHandler(
                                onboardingViewModel, context, entropyProgress, nameInput, profileImageUri,
                                onAuthSuccess, uiState, isEntropyStep
                            )
                        }),
                    contentAlignment = Alignment.Center
                ) {
                    Text("Hier wischen", color = appTextMuted)
                }
                // The lambda reads the progress value when the bar draws, so the bar follows each
                // change in entropyProgress.
                LinearProgressIndicator(
                    progress = { entropyProgress.floatValue },
                    modifier = Modifier.fillMaxWidth(),
                    color = appGreenAccent,
                    trackColor = appSurfaceVariant
                )
                // The percent is truncated, not rounded: a progress of 0.437f gives 43.7, and
                // toInt makes that "43 %".
                Text("${(entropyProgress.floatValue * 100).toInt()} %", color = appTextMuted)
            }
        }

        // Placed after the when block, so an error shows under the spinner, the login form and
        // both registration steps.
        uiState.value.errorMessage?.let { error ->
            Text(error, color = MaterialTheme.colorScheme.error, textAlign = TextAlign.Center)
        }
    }
}
