package de.telvotor.aeroxchat.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import de.telvotor.aeroxchat.model.ChatMessage

/**
 * Clears any active reply state and adds a new message to the chat list.
 */
internal fun clearReplyAndAddMessage(
    messages: SnapshotStateList<ChatMessage>,
    newMsg: ChatMessage,
    replyingToMessage: MutableState<ChatMessage?>
): Boolean {
    replyingToMessage.value = null
    return messages.add(newMsg)
}
