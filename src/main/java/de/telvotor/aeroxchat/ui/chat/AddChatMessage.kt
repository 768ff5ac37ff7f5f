package de.telvotor.aeroxchat.ui.chat

import androidx.compose.runtime.snapshots.SnapshotStateList
import de.telvotor.aeroxchat.model.ChatMessage

/**
 * Haengt [newMsg] als neueste Nachricht an [messages] an.
 */
suspend fun addChatMessage(
    messages: SnapshotStateList<ChatMessage>,
    newMsg: ChatMessage
): Boolean {
    return messages.add(newMsg)
}
