/*
 * Shows a full-screen PIN lock with an on-screen keypad and calls onUnlocked once the typed digits
 * equal correctPin. The wrong-attempt count and the lockout end time are read from
 * LocalStorageManager on first composition and written back on every change, so they outlast a
 * restart of the screen. A full-length wrong entry raises the count and, from the third to the
 * sixth attempt, sets a lockout of growing length; the seventh wipes local data and shows a dialog
 * that only offers a relaunch. A LaunchedEffect turns lockoutUntil into a per-second
 * remainingSeconds, and that value alone enables or disables the keys and picks the message shown.
 */
package de.telvotor.aeroxchat.ui.lock

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Backspace
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.telvotor.aeroxchat.ui.theme.appBorder
import de.telvotor.aeroxchat.ui.theme.appGreenAccent
import de.telvotor.aeroxchat.ui.theme.appSurface
import de.telvotor.aeroxchat.ui.theme.appSurfaceVariant
import de.telvotor.aeroxchat.ui.theme.appTextMuted
import de.telvotor.aeroxchat.util.LocalStorageManager
import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.seconds

@Composable
fun AppLockScreen(
    correctPin: String,
    onUnlocked: () -> Unit
) {
    // Context is needed both for every LocalStorageManager read and write and for building the
    // relaunch intent.
    val context = LocalContext.current
    // Digits typed so far; the digit handler caps it at six characters and clears it after each
    // full-length wrong entry.
    var pin by remember { mutableStateOf("") }
    // Set after a wrong full-length entry and cleared again by the next digit or backspace, so the
    // error line disappears as soon as typing resumes.
    var showWrongPin by remember { mutableStateOf(false) }
    
    // Brute-force schutz State
    var wrongPinAttempts by remember { mutableIntStateOf(LocalStorageManager.getWrongPinAttempts(context)) }
    // Epoch milliseconds until which input is blocked. Because of remember, storage is read only
    // on first composition; after that the in-memory value and storage are updated together, and
    // 0L means no lockout.
    var lockoutUntil by remember { mutableLongStateOf(LocalStorageManager.getLockoutUntil(context)) }
    // Starts at 0, so the keys are enabled until the effect's first pass works out the real
    // remaining time.
    var remainingSeconds by remember { mutableLongStateOf(0L) }
    var showWipeDialog by remember { mutableStateOf(false) }

    // Countdown-Aktualisierung für den Timer im Hintergrund
    LaunchedEffect(lockoutUntil) {
        // The loop runs for as long as the screen is composed. Because lockoutUntil is the effect
        // key, setting a new lockout cancels the loop and starts it again at once.
        while (true) {
            val now = System.currentTimeMillis()
            // Integer division truncates: 29 999 ms left gives 29, and 800 ms left gives 0, so the
            // keypad reopens up to a second before lockoutUntil is actually reached.
            remainingSeconds = if (now < lockoutUntil) {
                (lockoutUntil - now) / 1000
            } else {
                0L
            }
            // Polling once a second means the shown countdown can lag real time by up to a second.
            delay(1.seconds)
        }
    }

    // Nukleare Löschung Dialog (7 Fehlversuche erreicht)
    if (showWipeDialog) {
        // The empty onDismissRequest ignores back presses and outside taps, so the relaunch button
        // is the only way out of the dialog.
        AlertDialog(
            onDismissRequest = {}, // Nicht schließbar bis zum App Neustart
            containerColor = appSurface,
            title = {
                Text("App-Sperre Wipe", fontWeight = FontWeight.Bold)
            },
            text = {
                Text(
                    "Du hast 7 Mal hintereinander eine falsche PIN eingegeben. Aus Gründen der Sicherheit wurde ALLE deine lokalen Chats, Nachrichten und Schlüssel unwiderruflich gelöscht.\n\nDeine App-Einstellungen wurden zurückgesetzt.",
                    fontSize = 14.sp
                )
            },
            confirmButton = {
                Button(
                    onClick = {
                        // App neu starten
                        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
                        intent?.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                        context.startActivity(intent)
                    },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFFFF5252)
                    )
                ) {
                    Text("App neu starten", fontWeight = FontWeight.Bold)
                }
            }
        )
    }

    // Full-screen box in the theme background colour that centres the whole lock layout.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
        contentAlignment = Alignment.Center
    ) {
        // Header, dot indicator, messages and keypad are stacked vertically and centred
        // horizontally.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Header: Sicherheitslogo
            Surface(
                modifier = Modifier.size(72.dp),
                shape = CircleShape,
                color = appSurfaceVariant
            ) {
                // Centres the lock icon inside the 72 dp circular surface.
                Box(contentAlignment = Alignment.Center) {
                    Icon(
                        imageVector = Icons.Filled.Lock,
                        contentDescription = null,
                        tint = appGreenAccent,
                        modifier = Modifier.size(32.dp)
                    )
                }
            }
            
            // The spacers set the fixed vertical rhythm between header, dots, messages and keypad.
            Spacer(Modifier.height(20.dp))
            Text(
                text = "AeroxChat gesperrt",
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(8.dp))
            Text(
                "Gib deine PIN ein, um fortzufahren",
                color = appTextMuted,
                fontSize = 14.sp
            )
            
            Spacer(Modifier.height(32.dp))
            
            // PIN Indikator Felder
            Row(
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // At least four dots are drawn, or more if the PIN is longer: a 6-digit PIN gives
                // 6 dots, and a 3-digit PIN still gives 4.
                val totalDigits = maxOf(4, correctPin.length)
                for (i in 0 until totalDigits) {
                    // Dots fill from the left in typing order; with pin "12" the first two are
                    // filled.
                    val isFilled = i < pin.length
                    Box(
                        modifier = Modifier
                            .size(16.dp)
                            .clip(CircleShape)
                            .background(if (isFilled) appGreenAccent else appSurfaceVariant)
                            .border(
                                1.dp,
                                if (isFilled) appGreenAccent else appBorder,
                                CircleShape
                            )
                    )
                }
            }
            
            // Zeige Timer oder Fehlermeldung
            if (remainingSeconds > 0L) {
                // The lockout message is checked first, so it takes priority over the wrong-PIN
                // message while a countdown is running.
                Spacer(Modifier.height(16.dp))
                Text(
                    text = "Zu viele Fehlversuche (${wrongPinAttempts}/7).\nBitte warte ${remainingSeconds}s.",
                    color = Color(0xFFFF5252),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )
            } else if (showWrongPin) {
                // Shown only after a wrong full-length entry that did not start a lockout, and
                // hidden again by the next key press.
                Spacer(Modifier.height(16.dp))
                Text(
                    text = "Falsche PIN. Versuch $wrongPinAttempts von 7.",
                    color = Color(0xFFFF5252),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium
                )
            }
            
            // Wide gap that separates the status area from the keypad.
            Spacer(Modifier.height(48.dp))
            
            // Soft-Keyboard Tastenfeld (1-9, 0, Löschen)
            val numbersPad = listOf(
                listOf("1", "2", "3"),
                listOf("4", "5", "6"),
                listOf("7", "8", "9"),
                listOf("", "0", "BACK")
            )
            
            // Each row of numbersPad is drawn as a row of keys. The blank entry becomes an empty
            // spacer and "BACK" becomes the delete key, so 0 stays in the middle column.
            Column(
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                numbersPad.forEach { row ->
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(24.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Every cell, including the spacer, is 68 dp wide, which keeps the three
                        // columns lined up on each row.
                        row.forEach { num ->
                            if (num.isBlank()) {
                                // Platzhalter für die leere erste Taste der Zeile 4
                                Spacer(modifier = Modifier.size(68.dp))
                            } else if (num == "BACK") {
                                // Delete key; like the digit keys, it cannot be clicked while a
                                // lockout is running.
                                Box(
                                    modifier = Modifier
                                        .size(68.dp)
                                        .clip(CircleShape)
                                        .background(appSurface)
                                        .clickable(enabled = remainingSeconds == 0L) {
                                            // The lockout condition is checked again inside the
                                            // handler as well as in enabled, and an empty pin is
                                            // left as it is.
                                            if (remainingSeconds == 0L && pin.isNotEmpty()) {
                                                // Removes only the last digit and also hides any
                                                // wrong-PIN message.
                                                pin = pin.dropLast(1)
                                                showWrongPin = false
                                            }
                                        },
                                    contentAlignment = Alignment.Center
                                ) {
                                    // The icon is greyed out while input is blocked, matching the
                                    // digit keys.
                                    Icon(
                                        imageVector = Icons.AutoMirrored.Filled.Backspace,
                                        contentDescription = "Löschen",
                                        modifier = Modifier.size(24.dp),
                                        tint = if (remainingSeconds == 0L) MaterialTheme.colorScheme.onSurface else appTextMuted
                                    )
                                }
                            } else {
                                Box(
                                    modifier = Modifier
                                        .size(68.dp)
                                        .clip(CircleShape)
                                        .background(appSurface)
                                        .clickable(enabled = remainingSeconds == 0L) {
                                            // Input stops at six digits; further digit presses do
                                            // nothing until a digit is deleted.
                                            if (remainingSeconds == 0L && pin.length < 6) {
                                                pin += num
                                                showWrongPin = false
                                                
                                                // The check runs after every digit, so the screen
                                                // unlocks as soon as the entry matches, without a
                                                // confirm key.
                                                if (pin == correctPin) {
                                                    // Both persisted counters are cleared before
                                                    // onUnlocked, so the next lock starts with no
                                                    // attempts and no lockout.
                                                    LocalStorageManager.setWrongPinAttempts(context, 0)
                                                    LocalStorageManager.setLockoutUntil(context, 0L)
                                                    onUnlocked()
                                                } else if (pin.length >= correctPin.length) {
                                                    // An entry counts as wrong only once it reaches the
                                                    // PIN's length: for "1234", typing "1235" counts as
                                                    // one failure, while "123" just waits for more
                                                    // input.
                                                    wrongPinAttempts++
                                                    LocalStorageManager.setWrongPinAttempts(context, wrongPinAttempts)
                                                    
                                                    // The seventh failure wipes local data and shows the
                                                    // blocking dialog. On this path pin is not cleared,
                                                    // so the dots stay filled behind the dialog.
                                                    if (wrongPinAttempts >= 7) {
                                                        // 7 Fehlversuche -> Full Wipe
                                                        LocalStorageManager.wipeAllChatsAndReset(context)
                                                        showWipeDialog = true
                                                    } else {
                                                        // Brute-Force Timer nach vorgegebenem Muster
                                                        val lockSecs = when (wrongPinAttempts) {
                                                            // Attempts 1 and 2 fall to the else branch and get
                                                            // no lockout; attempts 3, 4, 5 and 6 block input for
                                                            // 30, 60, 120 and 300 seconds.
                                                            3 -> 30L
                                                            4 -> 60L
                                                            5 -> 120L
                                                            6 -> 300L
                                                            else -> 0L
                                                        }
                                                        
                                                        // A lock time of zero means no lockout, so
                                                        // lockoutUntil is left as it is.
                                                        if (lockSecs > 0) {
                                                            // For example, the fourth failure at time t sets the
                                                            // lockout end to t + 60 000 ms.
                                                            val nextLock = System.currentTimeMillis() + lockSecs * 1000L
                                                            // Assigning the new value restarts the countdown
                                                            // effect, so remainingSeconds and the disabled keys
                                                            // update right away.
                                                            lockoutUntil = nextLock
                                                            // Stored in storage as well, so reopening the screen
                                                            // still honours the lockout.
                                                            LocalStorageManager.setLockoutUntil(context, nextLock)
                                                        }
                                                        
                                                        // The wrong-PIN flag is set and the entry cleared so
                                                        // the next try starts from an empty pin; during a
                                                        // lockout, the timer message is shown instead of
                                                        // this one.
                                                        showWrongPin = true
                                                        pin = ""
                                                    }
                                                }
                                            }
                                        },
                                    contentAlignment = Alignment.Center
                                ) {
                                    // Digit labels are greyed out while remainingSeconds is above
                                    // zero, as a sign that the keys are disabled.
                                    Text(
                                        text = num,
                                        color = if (remainingSeconds == 0L) MaterialTheme.colorScheme.onSurface else appTextMuted,
                                        fontSize = 24.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
