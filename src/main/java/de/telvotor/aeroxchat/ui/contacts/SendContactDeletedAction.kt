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
            timestamp = System.currentTimeMillis().toString(),
            sender = uiState.value.trivorId,
            receiver = targetId,
            encryptedPayload = Base64.getEncoder().encodeToString(payload.toByteArray()),
            iv = "MOCK_IV",
            signature = "MOCK_SIGNATURE"
        )
        networkClient.sendMessage(env)
    }
}
