/*
 * Deletes a message on this device and asks the peer to delete it too. The message is first marked
 * as deleted in local storage. A bracketed control string naming its id and timestamp is then
 * wrapped in an envelope and passed to the network client.
 */
package de.telvotor.aeroxchat.ui.chat

import android.content.Context
import android.util.Base64
import androidx.compose.runtime.State
import de.telvotor.aeroxchat.crypto.CryptoManager
import de.telvotor.aeroxchat.model.Contact
import de.telvotor.aeroxchat.network.EncryptedMessageEnvelope
import de.telvotor.aeroxchat.network.SecureNetworkClient
import de.telvotor.aeroxchat.ui.onboarding.OnboardingUiState
import de.telvotor.aeroxchat.util.LocalStorageManager

class DeleteMessageSender(
    private val context: Context,
    private val contact: Contact,
    private val targetMsgId: String,
    private val targetTimestamp: Long,
    private val networkClient: SecureNetworkClient,
    private val uiState: State<OnboardingUiState>
) {
    suspend operator fun invoke() {
        // The local mark comes before the network call, so it stays in place even if sendMessage
        // fails.
        LocalStorageManager.markMessageAsDeleted(context, contact.trivorId, targetMsgId, targetTimestamp)
        // Control message telling the peer to delete the same message
        val payload = "[TRIVOR_MSG_DELETED:$targetMsgId:$targetTimestamp]"
        val payloadBytes = payload.toByteArray(Charsets.UTF_8)
        // NO_WRAP keeps the Base64 text on one line. For id a1 and timestamp 42, the encoded text
        // is [TRIVOR_MSG_DELETED:a1:42].
        val encryptedBase64 = Base64.encodeToString(payloadBytes, Base64.NO_WRAP)
        CryptoManager.wipeMemory(payloadBytes)
        
        // The first field is the current time in milliseconds as text, followed by this user's id
        // and the contact's id.
        val envelope = EncryptedMessageEnvelope(
            System.currentTimeMillis().toString(),
            uiState.value.trivorId,
            contact.trivorId,
            encryptedBase64,
            "MOCK_IV",
            "MOCK_SIGNATURE"
        )
        networkClient.sendMessage(envelope)
    }
}
