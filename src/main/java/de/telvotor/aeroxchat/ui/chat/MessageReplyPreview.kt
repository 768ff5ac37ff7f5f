package de.telvotor.aeroxchat.ui.chat

import de.telvotor.aeroxchat.model.ChatMessage
import de.telvotor.aeroxchat.util.LocalStorageManager

/**
 * The quote text of [message] as the service and LocalStorageManager.markMessageAsDeleted compare
 * it: a fixed label for media, otherwise the text itself.
 */
internal fun getMessageReplyPreview(message: ChatMessage): String =
    when (LocalStorageManager.detectMessageType(message.msgType, message.text)) {
        "image" -> "📷 Bild"
        "video" -> "🎥 Video"
        "audio" -> "🎤 Sprachnachricht"
        else -> message.text
    }
