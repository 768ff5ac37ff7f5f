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
        val myAvatar = uiState.value.profileImageUri.getAvatarBase64()
        val requestPayload = "[TRIVOR_REQUEST:$myName:$myAvatar]"
        
        val env = EncryptedMessageEnvelope(
            timestamp = System.currentTimeMillis().toString(),
            sender = uiState.value.trivorId,
            receiver = trivorId,
            encryptedPayload = Base64.getEncoder().encodeToString(requestPayload.toByteArray()),
            iv = "MOCK_IV",
            signature = "MOCK_SIGNATURE"
        )
        
        // The request is sent twice, with a short pause in between
        networkClient.sendMessage(env)
        delay(300)
        networkClient.sendMessage(env)
    }
}
