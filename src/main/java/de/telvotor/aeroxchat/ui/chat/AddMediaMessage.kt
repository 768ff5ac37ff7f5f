package de.telvotor.aeroxchat.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import de.telvotor.aeroxchat.model.ChatMessage

/**
 * Hängt eine Medien-Message an die aktuelle Message-Liste an und setzt die Antwort-Referenz zurück.
 */
internal fun addMediaMessage(
    messages: SnapshotStateList<ChatMessage>,
    newMsg: ChatMessage,
    replyingToMessage: MutableState<ChatMessage?>
) {
    replyingToMessage.value = null
    messages.add(newMsg)
}
