/*
 * Confirms a pending contact request. When invoked, it launches a coroutine that sends a confirm
 * payload with the user's name and avatar to the contact. It then marks that contact as no longer
 * pending in persisted storage, reloads the observable contacts list from storage and shows a
 * toast. The send is launched, not awaited, so the local update and toast run at once, whatever
 * the network result.
 */
package de.telvotor.aeroxchat.ui.contacts

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import de.telvotor.aeroxchat.model.Contact
import de.telvotor.aeroxchat.network.EncryptedMessageEnvelope
import de.telvotor.aeroxchat.network.SecureNetworkClient
import de.telvotor.aeroxchat.ui.onboarding.OnboardingUiState
import de.telvotor.aeroxchat.util.LocalStorageManager
import java.util.Base64
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ConfirmContactRequestAction(
    private val coroutineScope: CoroutineScope,
    private val contacts: SnapshotStateList<Contact>,
    private val context: Context,
    private val contact: Contact,
    private val networkClient: SecureNetworkClient,
    private val uiState: State<OnboardingUiState>
) : () -> Unit {
    override fun invoke() {
        // Send CONFIRM back
        coroutineScope.launch {
            // A blank display name, including one of only spaces, falls back to the fixed default,
            // so the payload never carries an empty name.
            val myName = if (uiState.value.displayName.isBlank()) "Trivor User" else uiState.value.displayName
            val myAvatar = getAvatarBase64(uiState.value.profileImageUri)
            // The bracketed tag with name and avatar is Base64-encoded into the envelope's payload
            // field below, and the messageId is the current epoch millisecond as a string.
            val confirmPayload = "[TRIVOR_CONFIRM:$myName:$myAvatar]"
            networkClient.sendMessage(
                EncryptedMessageEnvelope(
                    messageId = System.currentTimeMillis().toString(),
                    senderId = uiState.value.trivorId,
                    recipientId = contact.trivorId,
                    encryptedPayloadBase64 = Base64.getEncoder().encodeToString(confirmPayload.toByteArray()),
                    ivBase64 = "MOCK_IV",
                    signatureBase64 = "MOCK_SIGNATURE"
                )
            )
        }

        // Update local storage
        val newList = contacts.map { c ->
            if (c.trivorId == contact.trivorId) c.copy(lastMessage = "Chat gestartet", lastMessageTime = "Gerade eben", isPending = false, isWaitingForConfirm = false) else c
        }
        // The contacts are saved first and then read back, so the list shows what storage returns
        // rather than newList itself. Clearing and adding replaces the contents of the snapshot
        // list in place, so composables that observe it recompose.
        LocalStorageManager.saveContacts(context, newList)
        contacts.clear()
        contacts.addAll(LocalStorageManager.getContacts(context))
        Toast.makeText(context, "Kontaktanfrage bestätigt!", Toast.LENGTH_SHORT).show()
    }
}
