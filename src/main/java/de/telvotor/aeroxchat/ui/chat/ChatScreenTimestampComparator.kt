package de.telvotor.aeroxchat.ui.chat

import de.telvotor.aeroxchat.model.ChatMessage

class ChatScreenTimestampComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as ChatMessage).timestamp, (b as ChatMessage).timestamp)
}
