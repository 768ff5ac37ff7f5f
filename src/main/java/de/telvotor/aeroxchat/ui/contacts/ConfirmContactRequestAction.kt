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
            val myName = if (uiState.value.displayName.isBlank()) "Trivor User" else uiState.value.displayName
            val myAvatar = uiState.value.profileImageUri.getAvatarBase64()
            val confirmPayload = "[TRIVOR_CONFIRM:$myName:$myAvatar]"
            networkClient.sendMessage(
                EncryptedMessageEnvelope(
                    timestamp = System.currentTimeMillis().toString(),
                    sender = uiState.value.trivorId,
                    receiver = contact.trivorId,
                    encryptedPayload = Base64.getEncoder().encodeToString(confirmPayload.toByteArray()),
                    iv = "MOCK_IV",
                    signature = "MOCK_SIGNATURE"
                )
            )
        }

        // Update local storage
        val newList = contacts.map { c ->
            if (c.trivorId == contact.trivorId) c.copy(status = "Chat gestartet", timeText = "Gerade eben", isPendingRequest = false) else c
        }
        LocalStorageManager.saveContacts(context, newList)
        contacts.clear()
        contacts.addAll(LocalStorageManager.getContacts(context))
        Toast.makeText(context, "Kontaktanfrage bestätigt!", Toast.LENGTH_SHORT).show()
    }
}
