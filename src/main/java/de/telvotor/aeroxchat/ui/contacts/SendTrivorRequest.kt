/*
 * Sends one recipient a contact request that carries the user's display name and avatar inside a
 * Base64-encoded envelope payload. Because invoke suspends, it must be called from a coroutine,
 * and it changes no local state.
 */
package de.telvotor.aeroxchat.ui.contacts

import androidx.compose.runtime.State
import de.telvotor.aeroxchat.network.EncryptedMessageEnvelope
import de.telvotor.aeroxchat.network.SecureNetworkClient
import de.telvotor.aeroxchat.ui.onboarding.OnboardingUiState
import java.util.Base64
import kotlinx.coroutines.delay

internal class SendTrivorRequest(
    private val recipientTrivorId: String,
    private val networkClient: SecureNetworkClient,
    private val uiState: State<OnboardingUiState>
) {
    suspend operator fun invoke() {
        val displayName = uiState.value.displayName
            .ifBlank { "Trivor User" }
        val avatarBase64 = getAvatarBase64(uiState.value.profileImageUri)
        // The fields are joined with colons, giving for example [TRIVOR_REQUEST:Trivor
        // User:<avatar>].
        val payload = "[TRIVOR_REQUEST:$displayName:$avatarBase64]"
        val envelope = EncryptedMessageEnvelope(
            messageId = System.currentTimeMillis().toString(),
            senderId = uiState.value.trivorId,
            recipientId = recipientTrivorId,
            encryptedPayloadBase64 = Base64.getEncoder().encodeToString(payload.toByteArray()),
            ivBase64 = "MOCK_IV",
            signatureBase64 = "MOCK_SIGNATURE"
        )

        // The same request is sent twice, 300 ms apart.
        networkClient.sendMessage(envelope)
        delay(300)
        // Both sends reuse the same envelope, so the recipient receives one messageId twice.
        networkClient.sendMessage(envelope)
    }
}
