/*
 * Shows the contact list with a live search and lets the user add, pin, delete and answer contact
 * requests, with each change going to LocalStorageManager and, for requests and deletions, to the
 * network. ContactsScreen keeps a snapshot list of contacts that it reloads from local storage
 * every second and again right after each local change, then filters it by the search text. Rows
 * are drawn through ContactItemContent and ContactItem. One shared state object carries the
 * contact picked for pin or delete from the rows back to this screen's dialogs. AddContactDialog
 * and the QR scanner both lead to the same steps: launch the request send, store a placeholder
 * contact, reload the list and show a toast.
 */
package de.telvotor.aeroxchat.ui.contacts

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.telvotor.aeroxchat.model.Contact
import de.telvotor.aeroxchat.network.SecureNetworkClient
import de.telvotor.aeroxchat.ui.onboarding.OnboardingViewModel
import de.telvotor.aeroxchat.ui.theme.appGreen
import de.telvotor.aeroxchat.ui.theme.appGreenAccent
import de.telvotor.aeroxchat.ui.theme.appBorder
import de.telvotor.aeroxchat.ui.theme.appSurface
import de.telvotor.aeroxchat.ui.theme.appSurfaceVariant
import de.telvotor.aeroxchat.ui.theme.appTextMuted
import de.telvotor.aeroxchat.util.LocalStorageManager
import de.telvotor.aeroxchat.util.QrCodeScannerDialog
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.io.File
import kotlin.time.Duration.Companion.seconds

/**
 * Turns an avatar image file path into Base64 JPEG text, returning an empty string when the path
 * is null or blank, the file is missing, decoding fails, the output is empty or any exception is
 * thrown.
 */
fun getAvatarBase64(uriString: String?): String {
    // Blank paths skip straight to the empty-string result, so callers never have to handle null
    // here.
    if (!uriString.isNullOrBlank()) {
        try {
            // The string is used as a plain file system path, not parsed as a content URI.
            val file = File(uriString)
            if (file.exists()) {
                // decodeFile returns null for unreadable or non-image files, and that case exits
                // with the empty string before any scaling.
                val originalBitmap = BitmapFactory.decodeFile(file.absolutePath) ?: return ""
                // Scales to exactly 256 by 256 whatever the source shape, so a 1024 by 512 photo
                // is squeezed to a square rather than cropped.
                val scaledBitmap = Bitmap.createScaledBitmap(originalBitmap, 256, 256, true)
                val byteStream = java.io.ByteArrayOutputStream()
                // JPEG at quality 75 keeps the encoded text small; a 256 by 256 image usually ends
                // up in the tens of kilobytes before Base64 adds about a third.
                scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 75, byteStream)
                val bytes = byteStream.toByteArray()
                // An empty byte array means compression wrote nothing, and that falls through to
                // the empty-string result.
                if (bytes.isNotEmpty()) {
                    // Line breaks are stripped so the result can be embedded in a single-line text
                    // message.
                    return java.util.Base64.getEncoder().encodeToString(bytes).replace("\n", "").replace("\r", "")
                }
            }
        } catch (e: Exception) {}
    }
    // Reached on every failure path, including exceptions swallowed by the catch above.
    return ""
}

/**
 * Hosts the contact list, the search field, the add and QR flows, and the pin and delete dialogs;
 * onContactClick receives only the contacts the row click filter lets through.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ContactsScreen(
    viewModel: OnboardingViewModel,
    onContactClick: (Contact) -> Unit = {}
) {
    val context = LocalContext.current
    // Passed on as a State object rather than read here, so the actions read the current auth
    // value when they run, not the value from this composition.
    val authState = viewModel.uiState.collectAsState()
    // Network sends run in this scope, so they are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // remember keeps a single client for the life of this composition instead of building one on
    // every recomposition.
    val networkClient = remember { SecureNetworkClient("https://messenger.example/api/v1") }

    // The search text; an empty string matches every contact, because contains("") is always true.
    var query by remember { mutableStateOf("") }
    var showAddDialog by remember { mutableStateOf(false) }
    var showQrScanner by remember { mutableStateOf(false) }
    // Non-null while the delete confirmation dialog is open; it holds the contact to remove.
    var contactToDelete by remember { mutableStateOf<Contact?>(null) }

    // Kept as a State object so it can be handed to ContactItemContent; writing its value from a
    // row opens the pin and delete dialog further down.
    val contactToManage = remember { mutableStateOf<Contact?>(null) }
    // Delegates to the same state as contactToManage, so reading or clearing selectedContact
    // affects the value the rows see.
    var selectedContact by contactToManage

    // A snapshot state list, so every clear and addAll below triggers recomposition of the list
    // and the count badge.
    val contacts = remember { mutableStateListOf<Contact>() }

    // Kontaktliste jede Sekunde aus dem lokalen Speicher neu laden
    LaunchedEffect(Unit) {
        // The loop runs until the screen leaves composition and its LaunchedEffect is cancelled
        // inside delay.
        while (true) {
            // Clearing before addAll replaces the whole list each tick, so contacts removed from
            // storage elsewhere disappear within about a second.
            contacts.clear()
            contacts.addAll(LocalStorageManager.getContacts(context))
            delay(1.seconds)
        }
    }

    // Recomputed on every recomposition; matches on either name or trivorId, case-insensitively,
    // so a query of "ab" finds a contact named "Abel" and one whose id is "XAB9".
    val filtered = contacts.filter {
        it.name.contains(query, ignoreCase = true) || it.trivorId.contains(query, ignoreCase = true)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Screen title, followed by a pill showing the number of stored contacts.
                        Text(
                            text = "Kontakte",
                            fontWeight = FontWeight.Bold,
                            fontSize = 20.sp
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        // Rounded pill behind the contact count, tinted with a translucent app
                        // green.
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(12.dp))
                                .background(appGreen.copy(alpha = 0.3f))
                                .padding(horizontal = 8.dp, vertical = 2.dp),
                            contentAlignment = Alignment.TopStart
                        ) {
                            // Shows the size of the whole stored list, not of the filtered list,
                            // so the number does not change while searching.
                            Text(
                                text = "${contacts.size}",
                                color = appGreenAccent,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.background,
                    titleContentColor = MaterialTheme.colorScheme.onBackground
                )
            )
        },
        floatingActionButton = {
            FloatingActionButton(
                onClick = { showAddDialog = true },
                containerColor = appGreen,
                contentColor = MaterialTheme.colorScheme.onPrimary,
            ) {
                // The floating button only sets showAddDialog; the dialog itself is composed at
                // the bottom of this function.
                Icon(
                    imageVector = Icons.Default.PersonAdd,
                    contentDescription = "Kontakt hinzufügen"
                )
            }
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // ── Search Bar ──
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                placeholder = { Text("Kontakte durchsuchen...") },
                leadingIcon = {
                    Icon(Icons.Default.Search, contentDescription = null, tint = Color(0xFF989898))
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                shape = RoundedCornerShape(12.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = MaterialTheme.colorScheme.onSurface,
                    unfocusedTextColor = MaterialTheme.colorScheme.onSurface,
                    focusedContainerColor = appSurface,
                    unfocusedContainerColor = appSurface,
                    focusedBorderColor = appGreenAccent,
                    unfocusedBorderColor = appBorder
                ),
                singleLine = true
            )

            // Small gap between the search field and the list or the empty message.
            Spacer(modifier = Modifier.height(4.dp))

            // Covers both an empty store and a query with no matches; the same message is shown in
            // both cases.
            if (filtered.isEmpty()) {
                // Fills the remaining space so the message sits in the middle of the area below
                // the search field.
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(
                        "Keine Kontakte gefunden",
                        color = appTextMuted,
                        fontSize = 14.sp
                    )
                }
            } else {
                // Only composed when at least one contact matches, so the list never has to draw
                // an empty state itself.
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.spacedBy(0.dp)
                ) {
                    // Items are keyed by Contact.id. LazyColumn throws on duplicate keys, so no
                    // two contacts in the list may share an id.
                    // Each row's handlers are the action classes that send the app's control messages.
                    val itemContent = ContactItemContent(
                        items = filtered,
                        onContactClick = { contact ->
                            // Eingehende Anfragen werden erst über Bestätigen/Ablehnen geöffnet
                            if (!contact.isPending || contact.isWaitingForConfirm) onContactClick(contact)
                        },
                        coroutineScope = scope,
                        uiState = authState,
                        networkClient = networkClient,
                        context = context,
                        contactToManage = contactToManage,
                        contacts = contacts
                    )
                    // The key lambda casts each element to Contact and reads its id, and both the
                    // key and content-type helpers and itemContent are given filtered, so the
                    // index passed to content refers to the same list the keys were taken from;
                    // keep all three on the same list.
                    items(filtered.size, key = ContactsListKeyAt({ (it as Contact).id }, filtered), contentType = ContactsListContentTypeAt(ContactsListNullKey, filtered)) { index -> itemContent.content(this, index) }
                }
            }
        }
    }

    // The dialog stays in composition only while this flag is true, so its text field state is
    // dropped each time it closes.
    if (showAddDialog) {
        // The dialog does not close itself; onAddContact and onScanQr both clear showAddDialog
        // here.
        AddContactDialog(
            onDismiss = { showAddDialog = false },
            onScanQr = {
                showAddDialog = false
                showQrScanner = true
            },
            onAddContact = { id ->
                // [TRIVOR_REQUEST:name:avatar], sent twice; the avatar is encoded when it runs.
                scope.launch { SendTrivorRequestAction(id, networkClient, authState)() }

                val newContact = Contact(
                    System.currentTimeMillis().toString(),
                    id,
                    id,
                    "",
                    true,
                    "Warte auf Bestätigung...",
                    "Gerade eben",
                    true,
                    isWaitingForConfirm = true
                )
                LocalStorageManager.addContact(context, newContact)
                contacts.clear()
                contacts.addAll(LocalStorageManager.getContacts(context))
                showAddDialog = false
                Toast.makeText(context, "Kontaktanfrage an '$id' gesendet!", Toast.LENGTH_LONG).show()
            }
        )
    }

    // QR-Scanner
    if (showQrScanner) {
        // Receives an id, a name and a key from a scanned code; the id is trimmed and uppercased
        // to match the manual path, and a blank name falls back to the id.
        QrCodeScannerDialog(
            onDismiss = { showQrScanner = false },
            onQrScanned = { scannedId, scannedName, scannedKey ->
                val id = scannedId.trim().uppercase()
                scope.launch { SendTrivorRequestAction(id, networkClient, authState)() }

                val newContact = Contact(
                    System.currentTimeMillis().toString(),
                    if (scannedName.isBlank()) id else scannedName,
                    id,
                    scannedKey,
                    true,
                    "Warte auf Bestätigung...",
                    "Gerade eben",
                    true,
                    isWaitingForConfirm = true
                )
                LocalStorageManager.addContact(context, newContact)
                contacts.clear()
                contacts.addAll(LocalStorageManager.getContacts(context))
                showQrScanner = false
                Toast.makeText(context, "Kontaktanfrage per QR-Code an '$id' gesendet!", Toast.LENGTH_LONG).show()
            }
        )
    }

    // Anpinnen & Löschen
    selectedContact?.let { contact ->
        AlertDialog(
            onDismissRequest = { selectedContact = null },
            confirmButton = {},
            dismissButton = {
                TextButton(onClick = { selectedContact = null }) {
                    // Closing only clears selectedContact; neither pin state nor storage is
                    // touched.
                    Text("Schließen")
                }
            },
            title = {
                Text(
                    text = contact.name,
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.Bold
                )
            },
            text = {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Toggles the pin through storage by trivorId; a false result is shown as the
                    // three-pin-limit message and the list is not reloaded.
                    OutlinedButton(
                        onClick = {
                            val trivorId = contact.trivorId
                            selectedContact = null
                            if (!LocalStorageManager.togglePinContact(context, trivorId)) {
                                // The toast text names a limit of three pinned contacts; the limit
                                // itself is enforced inside togglePinContact, not here.
                                Toast.makeText(
                                    context,
                                    "Maximal 3 Kontakte können angepinnt werden.",
                                    Toast.LENGTH_LONG
                                ).show()
                            } else {
                                // Reloads right away so the new pin order appears without waiting
                                // for the next one-second poll.
                                contacts.clear()
                                contacts.addAll(LocalStorageManager.getContacts(context))
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = appGreenAccent)
                    ) {
                        // The label follows the pin state the contact had when the dialog opened.
                        Text(
                            text = if (contact.isPinned) "📌 Kontakt loslösen" else "📌 Oben anpinnen",
                            fontWeight = FontWeight.Bold
                        )
                    }
                    // Setting contactToDelete before clearing selectedContact swaps the manage
                    // dialog for the confirmation dialog in the same recomposition.
                    OutlinedButton(
                        onClick = {
                            contactToDelete = contact
                            selectedContact = null
                        },
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.outlinedButtonColors(
                            contentColor = MaterialTheme.colorScheme.error
                        )
                    ) {
                        // Deletion is not done here; this button only opens the confirmation
                        // dialog.
                        Text("Kontakt löschen", fontWeight = FontWeight.Bold)
                    }
                }
            },
            containerColor = appSurface
        )
    }

    // Löschen bestätigen
    contactToDelete?.let { contact ->
        AlertDialog(
            onDismissRequest = { contactToDelete = null },
            confirmButton = {
                Button(
                    onClick = {
                        val trivorId = contact.trivorId
                        contactToDelete = null
                        scope.launch { SendContactDeletedAction(trivorId, networkClient, authState)() }
                        LocalStorageManager.deleteContact(context, trivorId)
                        contacts.clear()
                        contacts.addAll(LocalStorageManager.getContacts(context))
                        Toast.makeText(context, "Kontakt gelöscht.", Toast.LENGTH_SHORT).show()
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)
                ) {
                    // The confirm action clears the dialog, launches the deletion notice without
                    // waiting for it, deletes the contact locally by trivorId and then reloads the
                    // list, so the local delete happens whether or not the send succeeds.
                    Text("Löschen")
                }
            },
            dismissButton = {
                TextButton(onClick = { contactToDelete = null }) {
                    // Cancel only closes the dialog; nothing is sent or deleted.
                    Text("Abbrechen")
                }
            },
            title = {
                Text("Kontakt löschen?", fontWeight = FontWeight.Bold)
            },
            text = {
                Text(
                    text = "Möchtest du '${contact.name}' und den gesamten Chatverlauf wirklich löschen? Diese Aktion kann nicht rückgängig gemacht werden.",
                    color = appTextMuted,
                    fontSize = 14.sp
                )
            },
            containerColor = appSurface
        )
    }

}

// ── Add Contact Dialog ────────────────────────────────────────────────────────
@Composable
fun AddContactDialog(
    onDismiss: () -> Unit,
    onAddContact: (String) -> Unit,
    onScanQr: () -> Unit
) {
    // Text typed by the user; it lives only while the dialog is in composition, so it starts empty
    // each time the dialog is opened.
    var idInput by remember { mutableStateOf("") }

    // Offers manual entry of an id or a switch to the QR scanner; it reports the chosen id through
    // onAddContact and leaves closing to the caller.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text("Kontakt hinzufügen", fontWeight = FontWeight.Bold)
        },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Prompt telling the user to enter an Aerox ID or scan a contact's QR code.
                Text(
                    text = "Gib die Aerox ID ein oder scanne den QR-Code eines Kontakts.",
                    color = appTextMuted,
                    fontSize = 13.sp
                )

                // Single-line field for the id; its text is only read when the confirm button is
                // pressed.
                OutlinedTextField(
                    value = idInput,
                    onValueChange = { idInput = it },
                    placeholder = { Text("Aerox ID") },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(10.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = MaterialTheme.colorScheme.onSurface,
                        unfocusedTextColor = MaterialTheme.colorScheme.onSurface,
                        focusedContainerColor = appSurfaceVariant,
                        unfocusedContainerColor = appSurfaceVariant,
                        focusedBorderColor = appGreenAccent,
                        unfocusedBorderColor = appBorder
                    ),
                    singleLine = true,
                )

                Spacer(modifier = Modifier.height(4.dp))

                // Hands control back to the caller through onScanQr, which closes this dialog and
                // opens the scanner.
                OutlinedButton(
                    onClick = onScanQr,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = appGreenAccent)
                ) {
                    Icon(Icons.Default.QrCodeScanner, contentDescription = null, modifier = Modifier.size(18.dp))
                    Spacer(modifier = Modifier.width(8.dp))
                    Text("QR-Code scannen", fontSize = 13.sp)
                }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    var initialId = idInput.trim()
                    try {
                        // Lets the user paste a QR payload as text; anything that is not a JSON
                        // object throws and the trimmed input is used as it is.
                        val json = JSONObject(initialId)
                        // optString falls back to the trimmed input when "id" is missing, so
                        // {"id":"ab12"} gives "AB12" and plain "ab12" also gives "AB12" after the
                        // uppercase call below.
                        initialId = json.optString("id", initialId)
                    } catch (_: Exception) {}
                    onAddContact(initialId.uppercase())
                },
                enabled = idInput.isNotBlank(),
                colors = ButtonDefaults.buttonColors(containerColor = appGreen)
            ) {
                // The button is disabled until the field holds a non-blank character, so
                // whitespace-only input can never be submitted.
                Text("Hinzufügen")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                // Dismiss only calls onDismiss and does not clear the typed text, which is dropped
                // anyway once the dialog leaves composition.
                Text("Abbrechen")
            }
        },
        containerColor = appSurface
    )
}

// ── Contact List Item ─────────────────────────────────────────────────────────
@Composable
fun ContactItem(
    contact: Contact,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    onConfirm: () -> Unit = {},
    onReject: () -> Unit = {},
    onCancel: () -> Unit = {}
) {
    // Neu dekodieren, wenn sich Pfad, Dateistand oder Name ändern
    val avatarBitmap = remember(
        contact.avatarPath,
        contact.avatarPath?.let { File(it).lastModified() },
        contact.name
    ) {
        // A missing file gives lastModified 0 and decodeFile null, so the row falls back to the
        // initial; replacing the image at the same path changes the remember key and forces a new
        // decode.
        contact.avatarPath?.let {
            try {
                BitmapFactory.decodeFile(it)
            } catch (_: Exception) { null }
        }
    }

    // Whole-row tap calls onClick and a long press calls onLongClick; the row's own buttons take
    // their own taps.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .combinedClickable(onLongClick = onLongClick, onClick = onClick),
        color = Color.Transparent
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
            // Padding of 16 on the left plus the 50 dp avatar and the 14 dp spacer puts the text
            // column 80 dp from the edge.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Circular 50 dp avatar slot; a decoded image is cropped to fill it.
                Box(
                    modifier = Modifier
                        .size(50.dp)
                        .clip(CircleShape)
                        .background(appSurfaceVariant),
                    contentAlignment = Alignment.Center
                ) {
                    if (avatarBitmap != null) {
                        Image(
                            bitmap = avatarBitmap.asImageBitmap(),
                            contentDescription = "Profilbild",
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop
                        )
                    } else {
                        // First character of the name in upper case; an empty name leaves the
                        // circle blank.
                        val initial = contact.name.take(1).uppercase()
                        Text(
                            text = initial,
                            color = appGreenAccent,
                            fontSize = 22.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }

                Spacer(modifier = Modifier.width(14.dp))

                // weight(1f) lets the text column take all width left after the avatar.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // weight(1f) on the name row keeps the unread badge and time visible while
                        // long names are cut with an ellipsis.
                        Row(
                            modifier = Modifier.weight(1f),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                text = contact.name,
                                color = MaterialTheme.colorScheme.onSurface,
                                fontSize = 16.5.sp,
                                fontWeight = FontWeight.Bold,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                            // The pin icon takes precedence, so a contact that is both pinned and
                            // verified shows only the pin.
                            if (contact.isPinned) {
                                Spacer(modifier = Modifier.width(6.dp))
                                Icon(
                                    Icons.Default.PushPin,
                                    contentDescription = "Angepinnt",
                                    tint = appGreenAccent,
                                    modifier = Modifier.size(13.dp)
                                )
                            } else if (contact.isVerified) {
                                Spacer(modifier = Modifier.width(6.dp))
                                Icon(
                                    Icons.Default.Lock,
                                    contentDescription = "Verifiziert",
                                    tint = appGreenAccent,
                                    modifier = Modifier.size(13.dp)
                                )
                            }
                        }

                        Spacer(modifier = Modifier.width(8.dp))

                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The unread badge and the highlighted time appear only for counts
                            // above zero; zero or negative counts show the plain muted time.
                            if (contact.unreadCount > 0) {
                                Box(
                                    modifier = Modifier
                                        .clip(CircleShape)
                                        .background(appGreen)
                                        .padding(horizontal = 7.dp, vertical = 2.dp),
                                    contentAlignment = Alignment.Center
                                ) {
                                    Text(
                                        text = "${contact.unreadCount}",
                                        color = MaterialTheme.colorScheme.onPrimary,
                                        fontSize = 11.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                }
                                Spacer(modifier = Modifier.width(6.dp))
                            }
                            // lastMessageTime is shown as stored, for example the placeholder text
                            // set when a request is sent.
                            Text(
                                text = contact.lastMessageTime,
                                color = if (contact.unreadCount > 0) appGreenAccent else appTextMuted,
                                fontSize = 12.sp,
                                fontWeight = if (contact.unreadCount > 0) FontWeight.Bold else FontWeight.Normal
                            )
                        }
                    }

                    Spacer(modifier = Modifier.height(4.dp))

                    // InfoZeile
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The last message takes the remaining width and is cut to one line so the
                        // request buttons keep their space.
                        Text(
                            text = contact.lastMessage,
                            color = appTextMuted,
                            fontSize = 13.5.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.weight(1f)
                        )

                        // The request buttons appear only for pending contacts; other rows show
                        // just the last message.
                        if (contact.isPending) {
                            Spacer(modifier = Modifier.width(8.dp))
                            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                // Chooses the button set by message text: placeholder contacts
                                // created on this screen get "Warte auf Bestätigung..." as their
                                // last message, so they show Abbrechen, while other pending rows
                                // get Ablehnen and Bestätigen.
                                if (contact.lastMessage.startsWith("Warte")) {
                                    // The cancel button for outgoing requests calls onCancel,
                                    // which does nothing unless the caller supplies it.
                                    OutlinedButton(
                                        onClick = onCancel,
                                        modifier = Modifier.height(30.dp),
                                        colors = ButtonDefaults.outlinedButtonColors(
                                            contentColor = appTextMuted
                                        ),
                                        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 0.dp)
                                    ) {
                                        Text("Abbrechen")
                                    }
                                } else {
                                    // Reject and confirm call the supplied callbacks; their
                                    // defaults are empty lambdas, so a caller that omits them gets
                                    // buttons that do nothing.
                                    OutlinedButton(
                                        onClick = onReject,
                                        modifier = Modifier.height(30.dp),
                                        colors = ButtonDefaults.outlinedButtonColors(
                                            contentColor = MaterialTheme.colorScheme.error
                                        ),
                                        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 0.dp)
                                    ) {
                                        Text("Ablehnen")
                                    }
                                    Button(
                                        onClick = onConfirm,
                                        modifier = Modifier.height(30.dp),
                                        colors = ButtonDefaults.buttonColors(containerColor = appGreen),
                                        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 0.dp)
                                    ) {
                                        Text("Bestätigen")
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The 80 dp start padding matches the 16 + 50 + 14 dp offset of the text column, so
            // the divider starts under the name rather than under the avatar.
            HorizontalDivider(
                modifier = Modifier.padding(start = 80.dp),
                thickness = 0.5.dp,
                color = appBorder
            )
        }
    }
}
