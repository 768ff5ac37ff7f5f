/*
 * Sends the peer a new text for a message that was already sent. The change travels as a bracketed
 * control string inside an envelope built the same way as for deletes. Unlike the delete sender,
 * it changes nothing in local storage.
 */
package de.telvotor.aeroxchat.ui.chat

import android.util.Base64
import androidx.compose.runtime.State
import de.telvotor.aeroxchat.crypto.CryptoManager
import de.telvotor.aeroxchat.model.Contact
import de.telvotor.aeroxchat.network.EncryptedMessageEnvelope
import de.telvotor.aeroxchat.network.SecureNetworkClient
import de.telvotor.aeroxchat.ui.onboarding.OnboardingUiState

class EditMessageSender(
    private val msgId: String,
    private val msgTimestamp: Long,
    private val newText: String,
    private val contact: Contact,
    private val networkClient: SecureNetworkClient,
    private val uiState: State<OnboardingUiState>
) {
    suspend operator fun invoke() {
        // Control message carrying the new text of an already sent message
        val payload = "[TRIVOR_MSG_EDITED:$msgId:$msgTimestamp:$newText]"
        val payloadBytes = payload.toByteArray(Charsets.UTF_8)
        // For id m1, timestamp 1700 and new text hi, the encoded text is
        // [TRIVOR_MSG_EDITED:m1:1700:hi].
        val encryptedBase64 = Base64.encodeToString(payloadBytes, Base64.NO_WRAP)
        CryptoManager.wipeMemory(payloadBytes)
        
        // The envelope holds the send time in milliseconds as text, then this user's id, then the
        // contact's id.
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
