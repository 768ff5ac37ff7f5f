/*
 * Holds one chat message as an immutable value, with defaults for id, time, type and edit state.
 */
package de.telvotor.aeroxchat.model

import java.util.UUID

/**
 * copy() keeps the id and timestamp, because the defaults apply only when the constructor omits
 * them.
 */
data class ChatMessage(
    val id: String = UUID.randomUUID().toString(),
    val senderId: String,
    val recipientId: String,
    val text: String,
    val timestamp: Long = System.currentTimeMillis(),
    val isFromMe: Boolean,
    val isEdited: Boolean = false,
    val isDeleted: Boolean = false,
    val replyToText: String? = null,
    val replyToMessageId: String? = null,
    val msgType: String = "text",
    val durationMs: Long = 0L
)
