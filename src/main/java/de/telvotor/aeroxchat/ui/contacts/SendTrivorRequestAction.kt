/*
 * A suspending action that sends a contact request to the given id. It builds a tagged payload
 * with the user's name and avatar, using a default name when the display name is blank. It then
 * Base64-encodes the payload into a single envelope and sends that envelope twice.
 */
package de.telvotor.aeroxchat.ui.contacts

import androidx.compose.runtime.State
import de.telvotor.aeroxchat.network.EncryptedMessageEnvelope
import de.telvotor.aeroxchat.network.SecureNetworkClient
import de.telvotor.aeroxchat.ui.onboarding.OnboardingUiState
import java.util.Base64
import kotlinx.coroutines.delay

class SendTrivorRequestAction(
    private val trivorId: String,
    private val networkClient: SecureNetworkClient,
    private val uiState: State<OnboardingUiState>
) : suspend () -> Unit {
    override suspend fun invoke() {
        val myName = if (uiState.value.displayName.isBlank()) "Trivor User" else uiState.value.displayName
        val myAvatar = getAvatarBase64(uiState.value.profileImageUri)
        // This uses the same bracketed, colon-separated format as the confirm payload and differs
        // only in its tag.
        val requestPayload = "[TRIVOR_REQUEST:$myName:$myAvatar]"
        
        val env = EncryptedMessageEnvelope(
            messageId = System.currentTimeMillis().toString(),
            senderId = uiState.value.trivorId,
            recipientId = trivorId,
            encryptedPayloadBase64 = Base64.getEncoder().encodeToString(requestPayload.toByteArray()),
            ivBase64 = "MOCK_IV",
            signatureBase64 = "MOCK_SIGNATURE"
        )
        
        // The request is sent twice, with a short pause in between
        networkClient.sendMessage(env)
        // Both sends reuse the same envelope, so they share one messageId, and delay suspends the
        // coroutine rather than blocking the thread.
        delay(300)
        networkClient.sendMessage(env)
    }
}
