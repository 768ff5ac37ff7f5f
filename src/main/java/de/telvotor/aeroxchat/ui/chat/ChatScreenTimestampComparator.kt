/*
 * Orders chat messages by timestamp, oldest first; equal timestamps compare as 0.
 */
package de.telvotor.aeroxchat.ui.chat

import de.telvotor.aeroxchat.model.ChatMessage

class ChatScreenTimestampComparator : Comparator<ChatMessage> {
    override fun compare(a: ChatMessage, b: ChatMessage): Int = compareValues(a.timestamp, b.timestamp)
}
