/*
 * A suspending action that tells one target id the contact was deleted. It Base64-encodes a fixed
 * tag into an envelope sent from the current user's id and hands that envelope to the network
 * client once.
 */
package de.telvotor.aeroxchat.ui.contacts

import androidx.compose.runtime.State
import de.telvotor.aeroxchat.network.EncryptedMessageEnvelope
import de.telvotor.aeroxchat.network.SecureNetworkClient
import de.telvotor.aeroxchat.ui.onboarding.OnboardingUiState
import java.util.Base64

class SendContactDeletedAction(
    private val targetId: String,
    private val networkClient: SecureNetworkClient,
    private val uiState: State<OnboardingUiState>
) : suspend () -> Unit {
    override suspend fun invoke() {
        val payload = "[TRIVOR_CONTACT_DELETED]"
        val env = EncryptedMessageEnvelope(
            messageId = System.currentTimeMillis().toString(),
            senderId = uiState.value.trivorId,
            recipientId = targetId,
            encryptedPayloadBase64 = Base64.getEncoder().encodeToString(payload.toByteArray()),
            ivBase64 = "MOCK_IV",
            signatureBase64 = "MOCK_SIGNATURE"
        )
        // As a suspend function this must run inside a coroutine, and the send happens only once,
        // with no retry here.
        networkClient.sendMessage(env)
    }
}
