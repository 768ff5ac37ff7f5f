/*
 * Shows the user's own profile from the view model's state and sends each change back to the view
 * model or to LocalStorageManager. The body shows avatar, name, ID and action buttons. Each dialog
 * (name, QR, studio link, settings, delete confirmation) has its own boolean, and inside settings
 * the login code, the public key and the PIN fields each appear behind a further flag. The avatar
 * is the bitmap just picked when there is one; otherwise it is decoded from the stored file path
 * and decoded again when that path or the file's modification time changes. Logout and profile
 * deletion close their dialogs before calling the view model.
 */
package de.telvotor.aeroxchat.ui.profile

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.telvotor.aeroxchat.ui.onboarding.OnboardingViewModel
import de.telvotor.aeroxchat.ui.theme.appGreen
import de.telvotor.aeroxchat.ui.theme.appGreenAccent
import de.telvotor.aeroxchat.ui.theme.appSurface
import de.telvotor.aeroxchat.ui.theme.appSurfaceVariant
import de.telvotor.aeroxchat.ui.theme.appTextMuted
import de.telvotor.aeroxchat.util.LocalStorageManager
import java.io.File

/** The texts and icons of the profile screen and its dialogs. */
private typealias Slots = ComposableSingletonsProfileScreenKt

/**
 * Own profile: avatar, name, Aerox ID with copy and QR, the studio link, and the settings dialog
 * (login code, public key, app PIN, logout, delete profile).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileScreen(model: OnboardingViewModel, onSecurityInfo: () -> Unit) {
    val context = LocalContext.current
    // Delegated, so uiState is the current value and each read in this screen follows updates from
    // the view model.
    val uiState by model.uiState.collectAsState()

    var showEditName by remember { mutableStateOf(false) }
    // Filled with the current name when the pencil is tapped, so the dialog starts from the
    // existing name.
    var nameInput by remember { mutableStateOf("") }
    var showQr by remember { mutableStateOf(false) }
    var showWebsite by remember { mutableStateOf(false) }
    var showSettings by remember { mutableStateOf(false) }
    var showLoginCode by remember { mutableStateOf(false) }
    var showPublicKey by remember { mutableStateOf(false) }
    var showPinFields by remember { mutableStateOf(false) }
    // Both PIN fields are cleared after every save attempt, whether it succeeded or not.
    var newPin by remember { mutableStateOf("") }
    var confirmPin by remember { mutableStateOf("") }
    var showDeleteConfirm by remember { mutableStateOf(false) }

    // The picture just chosen: the saved file keeps its path, so the state doesn't change with it.
    var pickedAvatar by remember { mutableStateOf<Bitmap?>(null) }
    // A null Uri or an undecodable image leaves both the screen and the stored profile unchanged.
    val pickAvatarLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val bitmap = uri?.let { context.contentResolver.openInputStream(it)?.use(BitmapFactory::decodeStream) }
        if (bitmap != null) {
            // Set before the view model call, so the new picture shows at once, whatever the
            // stored file does.
            pickedAvatar = bitmap
            model.updateProfileImageBitmap(context, bitmap)
        }
    }
    // The remember keys are the path and its modification time; File.lastModified returns 0 for a
    // missing file. decodeFile returns null for an unreadable file, and the initial letter is then
    // shown. Once pickedAvatar is set, it takes priority for as long as this screen stays
    // composed.
    val avatarBitmap = pickedAvatar ?: remember(uiState.profileImageUri, uiState.profileImageUri?.let { File(it).lastModified() }) {
        uiState.profileImageUri?.let { BitmapFactory.decodeFile(it) }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = Slots.profileTitle,
                actions = {
                    IconButton(onClick = onSecurityInfo, content = Slots.securityInfoIcon)
                    IconButton(onClick = { showSettings = true }, content = Slots.settingsIcon)
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.background,
                    titleContentColor = MaterialTheme.colorScheme.onBackground
                )
            )
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Box(
                modifier = Modifier.size(110.dp).clip(CircleShape).background(appSurfaceVariant)
                    .clickable { pickAvatarLauncher.launch("image/*") },
                contentAlignment = Alignment.Center
            ) {
                if (avatarBitmap != null) {
                    Image(avatarBitmap.asImageBitmap(), "Profilbild", Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                } else {
                    // take(1) of an empty name gives "", so the circle stays empty.
                    Text(uiState.displayName.take(1).uppercase(), color = appGreenAccent, fontSize = 40.sp, fontWeight = FontWeight.Bold)
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(uiState.displayName, color = MaterialTheme.colorScheme.onBackground, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                IconButton(onClick = {
                    nameInput = uiState.displayName
                    showEditName = true
                }, content = Slots.editNameIcon)
            }
            Text(uiState.trivorId, color = appTextMuted, fontSize = 15.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // The toast shows right after the copy call, with no check of its outcome.
                OutlinedButton(onClick = {
                    model.copyIdToClipboard(context)
                    Toast.makeText(context, "ID kopiert", Toast.LENGTH_SHORT).show()
                }, content = Slots.copyIdButtonText)
                Button(onClick = { showQr = true }, colors = ButtonDefaults.buttonColors(containerColor = appGreen), content = Slots.qrCodeButtonContent)
            }
            // The link first opens a confirmation dialog before anything outside the app is
            // started.
            Box(modifier = Modifier.clickable { showWebsite = true }.padding(8.dp)) {
                Slots.websiteLink()
            }
        }
    }

    if (showEditName) {
        AlertDialog(
            onDismissRequest = { showEditName = false },
            title = Slots.editNameDialogTitle,
            text = {
                Column {
                    OutlinedTextField(value = nameInput, onValueChange = { nameInput = it }, label = Slots.nameFieldLabel, singleLine = true)
                    uiState.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp) }
                }
            },
            confirmButton = {
                Button(onClick = {
                    if (nameInput.isNotBlank() && model.updateDisplayName(nameInput, context)) showEditName = false
                }, colors = ButtonDefaults.buttonColors(containerColor = appGreen), content = Slots.saveNameButtonText)
            },
            dismissButton = { TextButton(onClick = { showEditName = false }, content = Slots.cancelEditNameButtonText) },
            containerColor = appSurface
        )
    }

    if (showQr) {
        AlertDialog(
            onDismissRequest = { showQr = false },
            title = Slots.qrDialogTitle,
            text = {
                uiState.qrCodeBitmap?.let {
                    Image(it.asImageBitmap(), "QR-Code", Modifier.fillMaxWidth())
                }
            },
            confirmButton = {
                Button(onClick = { showQr = false }, colors = ButtonDefaults.buttonColors(containerColor = appGreen), content = Slots.closeQrButtonText)
            },
            containerColor = appSurface
        )
    }

    if (showWebsite) {
        AlertDialog(
            onDismissRequest = { showWebsite = false },
            title = Slots.websiteDialogTitle,
            text = Slots.websiteDialogText,
            confirmButton = {
                Button(onClick = {
                    showWebsite = false
                    try {
                        // NEW_TASK lets the browser start from this context. Any exception, such
                        // as no app being able to open the link, is swallowed, and the tap then
                        // only closes the dialog.
                        context.startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse("https://studio.example")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        )
                    } catch (_: Exception) {}
                }, colors = ButtonDefaults.buttonColors(containerColor = appGreen), content = Slots.openWebsiteButtonText)
            },
            dismissButton = { TextButton(onClick = { showWebsite = false }, content = Slots.cancelWebsiteButtonText) },
            containerColor = appSurface
        )
    }

    if (showSettings) {
        AlertDialog(
            onDismissRequest = { showSettings = false },
            title = Slots.settingsDialogTitle,
            text = {
                Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                    // These flags live at screen level, not inside the dialog, so a revealed code
                    // or key is still shown when settings is reopened.
                    TextButton(onClick = { showLoginCode = true }, content = Slots.showLoginCodeButtonText)
                    if (showLoginCode) {
                        Text(uiState.loginCode, color = MaterialTheme.colorScheme.onSurface, fontSize = 13.sp)
                        Row {
                            TextButton(onClick = { model.copyLoginCodeToClipboard(context) }, content = Slots.copyLoginCodeButtonText)
                            TextButton(onClick = { showLoginCode = false }, content = Slots.hideLoginCodeButtonText)
                        }
                    }
                    TextButton(onClick = { showPublicKey = true }, content = Slots.showPublicKeyButtonText)
                    if (showPublicKey) {
                        Text(uiState.publicKeyBase64, color = MaterialTheme.colorScheme.onSurface, fontSize = 11.sp)
                        Row {
                            TextButton(onClick = { model.copyPublicKeyToClipboard(context) }, content = Slots.copyPublicKeyButtonText)
                            TextButton(onClick = { showPublicKey = false }, content = Slots.hidePublicKeyButtonText)
                        }
                    }
                    TextButton(onClick = { showPinFields = true }) {
                        Text("App-PIN festlegen", color = MaterialTheme.colorScheme.onSurface)
                    }
                    if (showPinFields) {
                        // The number keyboard only suggests digits; the regex in the save button
                        // is what enforces them.
                        val pinKeyboard = KeyboardOptions(keyboardType = KeyboardType.NumberPassword)
                        OutlinedTextField(value = newPin, onValueChange = { newPin = it }, label = Slots.newPinFieldLabel,
                            singleLine = true, visualTransformation = PasswordVisualTransformation(), keyboardOptions = pinKeyboard)
                        OutlinedTextField(value = confirmPin, onValueChange = { confirmPin = it }, label = Slots.confirmPinFieldLabel,
                            singleLine = true, visualTransformation = PasswordVisualTransformation(), keyboardOptions = pinKeyboard)
                        Row {
                            Button(onClick = {
                                if (newPin.matches(Regex("\\d{4,6}")) && newPin == confirmPin) {
                                    LocalStorageManager.saveAppPin(context, newPin)
                                    Toast.makeText(context, "App-PIN gespeichert", Toast.LENGTH_SHORT).show()
                                    showPinFields = false
                                } else {
                                    Toast.makeText(context, "Die PINs müssen übereinstimmen und 4-6 Ziffern haben", Toast.LENGTH_SHORT).show()
                                }
                                newPin = ""
                                confirmPin = ""
                            }, colors = ButtonDefaults.buttonColors(containerColor = appGreen), content = Slots.savePinButtonText)
                            TextButton(onClick = {
                                showPinFields = false
                                newPin = ""
                                confirmPin = ""
                            }, content = Slots.cancelPinButtonText)
                        }
                    }
                    // Settings is closed before logout is called.
                    TextButton(onClick = {
                        showSettings = false
                        model.logout()
                    }, content = Slots.logoutButtonText)
                    // Opens the confirmation on top; settings stays open behind it until deletion
                    // is confirmed.
                    TextButton(onClick = { showDeleteConfirm = true }, content = Slots.deleteProfileButtonText)
                }
            },
            confirmButton = {
                Button(onClick = { showSettings = false }, colors = ButtonDefaults.buttonColors(containerColor = appGreen), content = Slots.settingsDoneButtonText)
            },
            containerColor = appSurface
        )
    }

    // Confirming closes both dialogs and then calls regenerateIdentity. The confirm button uses
    // the theme's error color.
    if (showDeleteConfirm) {
        AlertDialog(
            onDismissRequest = { showDeleteConfirm = false },
            title = Slots.deleteConfirmTitle,
            text = Slots.deleteConfirmText,
            confirmButton = {
                Button(onClick = {
                    showDeleteConfirm = false
                    showSettings = false
                    model.regenerateIdentity()
                }, colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error), content = Slots.confirmDeleteButtonText)
            },
            dismissButton = { TextButton(onClick = { showDeleteConfirm = false }, content = Slots.cancelDeleteButtonText) },
            containerColor = appSurface
        )
    }
}
