/*
 * Lets one chat list hold both date headers, each with its own id, and wrapped messages.
 */
package de.telvotor.aeroxchat.ui.chat

import de.telvotor.aeroxchat.model.ChatMessage

sealed class ChatUiItem {
    data class DateHeaderItem(val dateStr: String, val id: String) : ChatUiItem()
    data class MessageItem(val message: ChatMessage) : ChatUiItem()
}
