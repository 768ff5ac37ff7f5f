/*
 * Turns down an incoming contact request. A launched coroutine sends the contact a rejection
 * marker, while the calling thread at once deletes the contact from local storage, rebuilds the
 * shared Compose contact list and shows a toast. As a () -> Unit, an instance can be passed
 * directly as a click handler.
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
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RejectContactAction(
    private val coroutineScope: CoroutineScope,
    private val context: Context,
    private val contact: Contact,
    private val contacts: SnapshotStateList<Contact>,
    private val networkClient: SecureNetworkClient,
    private val uiState: State<OnboardingUiState>
) : () -> Unit {
    fun rejectContact() {
        // The send is not awaited, so the contact is removed locally even if the rejection is
        // never delivered.
        coroutineScope.launch {
            networkClient.sendMessage(
                EncryptedMessageEnvelope(
                    messageId = UUID.randomUUID().toString(),
                    senderId = uiState.value.trivorId,
                    recipientId = contact.trivorId,
                    encryptedPayloadBase64 = Base64.getEncoder().encodeToString("[TRIVOR_REJECTED]".toByteArray()),
                    ivBase64 = "MOCK_IV",
                    signatureBase64 = "MOCK_SIGNATURE"
                )
            )
        }
        LocalStorageManager.deleteContact(context, contact.trivorId)
        // Clearing and then reloading from storage keeps the observed list equal to the stored
        // contacts after the delete.
        contacts.clear()
        contacts.addAll(LocalStorageManager.getContacts(context))
        Toast.makeText(context, "Anfrage abgelehnt.", Toast.LENGTH_SHORT).show()
    }

    override fun invoke() = rejectContact()
}
