/*
 * Clears the pending reply target first, then appends the new message to the observable list and
 * returns the result of add.
 */
package de.telvotor.aeroxchat.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import de.telvotor.aeroxchat.model.ChatMessage

fun addMessageAndClearReply(messages: SnapshotStateList<ChatMessage>, newMsg: ChatMessage, replyingToMessage: MutableState<ChatMessage?>): Boolean {
    replyingToMessage.value = null
    return messages.add(newMsg)
}
