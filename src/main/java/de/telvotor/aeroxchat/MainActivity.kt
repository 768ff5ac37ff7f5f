/*
 * Builds this activity's whole Compose interface and decides which screen the user sees. Before
 * composing, it blocks screenshots, turns on edge-to-edge drawing and checks once whether the
 * device is compromised. Inside the theme, an update check can show a dialog. Then either a
 * blocking dialog appears, or a route is chosen among the lock, auth and main screens. That route
 * is driven by a local unlock flag, which starts true when no app PIN is stored, and by the login
 * state of one OnboardingViewModel. The same ViewModel is shared with AuthScreen and MainScreen
 * and supplies the ID used to start the background service.
 */
package de.telvotor.aeroxchat

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.lifecycle.viewmodel.compose.viewModel
import de.telvotor.aeroxchat.network.SecureNetworkClient
import de.telvotor.aeroxchat.security.SecurityManager
import de.telvotor.aeroxchat.service.TrivorBackgroundService
import de.telvotor.aeroxchat.ui.auth.AuthScreen
import de.telvotor.aeroxchat.ui.lock.AppLockScreen
import de.telvotor.aeroxchat.ui.main.MainScreen
import de.telvotor.aeroxchat.ui.onboarding.OnboardingViewModel
import de.telvotor.aeroxchat.ui.theme.TrivorTheme
import de.telvotor.aeroxchat.ui.theme.appGreen
import de.telvotor.aeroxchat.ui.theme.appSurface
import de.telvotor.aeroxchat.ui.theme.appTextMuted
import de.telvotor.aeroxchat.util.LocalStorageManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Sicherheitsmaßnahme: Verhindere Screenshots und Screensharing
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )

        enableEdgeToEdge()

        // Evaluated once per onCreate, before setContent, so composition only reads this captured
        // value and never re-checks; a recreated activity runs the check again.
        val isCompromised = SecurityManager.isDeviceCompromised(this)

        setContent {
            TrivorTheme {
                // Held with plain remember, so the value is lost when the activity is recreated,
                // and the update check below then runs again.
                var updateInfo by remember { mutableStateOf<SecureNetworkClient.UpdateInfo?>(null) }

                // Keyed on Unit, so the check runs once each time this content enters composition,
                // not on every recomposition.
                LaunchedEffect(Unit) {
                    try {
                        val client = SecureNetworkClient()
                        val info = client.checkForUpdate().getOrNull()
                        // A failed result, an exception, or a version code no newer than this
                        // build's leaves updateInfo null, so no dialog is shown.
                        if (info != null && info.latestVersionCode > BuildConfig.VERSION_CODE) {
                            updateInfo = info
                        }
                    } catch (_: Exception) {
                        // Fehler bei Versionscheck ignorieren
                    }
                }

                // Drawn independently of isCompromised, so on a compromised device this dialog can
                // appear alongside the blocking dialog.
                if (updateInfo != null) {
                    AlertDialog(
                        onDismissRequest = { if (!updateInfo!!.forceUpdate) updateInfo = null },
                        confirmButton = {
                            Button(
                                onClick = {
                                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(updateInfo!!.updateUrl))
                                    try {
                                        startActivity(intent)
                                    } catch (_: Exception) {}
                                },
                                colors = ButtonDefaults.buttonColors(containerColor = appGreen)
                            ) {
                                Text("JETZT HERUNTERLADEN")
                            }
                        },
                        dismissButton = {
                            if (!updateInfo!!.forceUpdate) {
                                TextButton(onClick = { updateInfo = null }) {
                                    Text("SPÄTER")
                                }
                            }
                        },
                        title = {
                            Text(
                                text = "UPDATE VERFÜGBAR",
                                fontWeight = FontWeight.Bold,
                                color = MaterialTheme.colorScheme.onSurface
                            )
                        },
                        text = {
                            Text(
                                text = "Version ${updateInfo!!.latestVersionName} ist jetzt verfügbar. Bitte aktualisieren Sie AeroxChat, um die neuesten Funktionen und Sicherheitsupdates zu nutzen.",
                                color = appTextMuted
                            )
                        },
                        containerColor = appSurface
                    )
                }

                // In this branch the PIN lookup, ViewModel, preload and service start below are
                // never reached.
                if (isCompromised) {
                    // Blockierungsbildschirm für kompromittierte Geräte
                    Surface(
                        modifier = Modifier.fillMaxSize(),
                        color = MaterialTheme.colorScheme.background
                    ) {
                        AlertDialog(
                            onDismissRequest = {},
                            confirmButton = {
                                Button(
                                    onClick = { finish() },
                                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFF5252))
                                ) {
                                    Text("App beenden")
                                }
                            },
                            title = {
                                Text(
                                    text = "Sicherheitswarnung",
                                    fontWeight = FontWeight.Bold,
                                    color = MaterialTheme.colorScheme.onSurface
                                )
                            },
                            text = {
                                Text(
                                    text = "AeroxChat kann auf diesem Gerät aus Sicherheitsgründen nicht gestartet werden, da wir ungewöhnliche Systemänderungen (z.B. Root-Rechte oder geändertes Firmware-System) festgestellt haben.",
                                    color = appTextMuted
                                )
                            },
                            containerColor = appSurface
                        )
                    }
                } else {
                    val context = applicationContext

                    // Überprüfung, ob ein App-Sperrpin hinterlegt ist
                    val appPin = remember { LocalStorageManager.getAppPin(context) }
                    // A null or blank PIN starts the app unlocked; for example, a stored "" gives
                    // true, so the lock route is never chosen.
                    var isAppUnlocked by remember { mutableStateOf(appPin.isNullOrBlank()) }

                    val onboardingViewModel: OnboardingViewModel = viewModel()
                    val uiState by onboardingViewModel.uiState.collectAsState()

                    // Kontakte und Chatverläufe beim Start im Hintergrund vorladen
                    LaunchedEffect(Unit) {
                        // Runs on the IO dispatcher so storage reads stay off the main thread; the
                        // returned messages are discarded. Because the try wraps the whole loop, a
                        // failure for one contact skips every contact after it.
                        withContext(Dispatchers.IO) {
                            try {
                                val contacts = LocalStorageManager.getContacts(context)
                                contacts.forEach { contact ->
                                    LocalStorageManager.getChatMessages(context, contact.trivorId)
                                }
                            } catch (e: Exception) {
                                // Fehler beim Vorladen ignorieren
                            }
                        }
                    }

                    // Starte den Hintergrund-Service, sobald die App entsperrt ist und eine Trivor-ID besteht
                    LaunchedEffect(uiState.trivorId, isAppUnlocked) {
                        if (isAppUnlocked && uiState.trivorId.isNotBlank()) {
                            val serviceIntent = Intent(context, TrivorBackgroundService::class.java).apply {
                                putExtra(TrivorBackgroundService.EXTRA_TRIVOR_ID, uiState.trivorId)
                            }
                            try {
                                // If the foreground start throws, a plain start with the same
                                // intent is tried; failures of both are ignored.
                                context.startForegroundService(serviceIntent)
                            } catch (e: Exception) {
                                // Falls startForegroundService fehlschlägt, normal starten
                                try {
                                    context.startService(serviceIntent)
                                } catch (e2: Exception) {
                                    // Ignorieren
                                }
                            }
                        }
                    }

                    // Ziel-Route evaluieren (stabil gemerkt)
                    val destinationRoute = remember(isAppUnlocked, uiState.isLoggedIn) {
                        // Requiring a non-blank PIN as well as the locked flag ties the lock route
                        // to a stored PIN, which the non-null assertion in the lock branch depends
                        // on.
                        val isLocked = !isAppUnlocked && !appPin.isNullOrBlank()
                        when {
                            isLocked -> "lock"
                            !uiState.isLoggedIn -> "auth"
                            else -> "main"
                        }
                    }

                    // Route mit sanftem Übergang rendern
                    AnimatedContent(
                        targetState = destinationRoute,
                        transitionSpec = {
                            fadeIn(
                                animationSpec = tween(300, easing = FastOutSlowInEasing)
                            ) togetherWith fadeOut(
                                animationSpec = tween(200, easing = FastOutSlowInEasing)
                            )
                        },
                        label = "RootTransition"
                    ) { route ->
                        when (route) {
                            "lock" -> {
                                AppLockScreen(
                                    correctPin = appPin!!,
                                    onUnlocked = { isAppUnlocked = true }
                                )
                            }
                            "auth" -> {
                                AuthScreen(
                                    onboardingViewModel = onboardingViewModel,
                                    onAuthSuccess = { /* Routing erfolgt über uiState */ }
                                )
                            }
                            else -> {
                                // Receives the same ViewModel instance as AuthScreen, so login
                                // state and ID carry over without being passed separately.
                                MainScreen(
                                    model = onboardingViewModel
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
