/*
 * Immutable record of one encrypted message: sender, recipient, Base64 payload, IV and signature,
 * plus timestamp, message type and duration.
 */
package de.telvotor.aeroxchat.network

data class EncryptedMessageEnvelope(
    val messageId: String,
    val senderId: String,
    val recipientId: String,
    val encryptedPayloadBase64: String,
    val ivBase64: String,
    val signatureBase64: String,
    val timestamp: Long = System.currentTimeMillis(),
    val msgType: String = "text",
    val durationMs: Long = 0L
)
