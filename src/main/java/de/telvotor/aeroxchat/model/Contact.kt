/*
 * Describes one contact as an immutable value that carries its key, chat-list preview, pin, unread
 * and request state.
 */
package de.telvotor.aeroxchat.model

/**
 * The defaults describe a verified, unpinned contact with no pending request, no unread messages
 * and an empty preview and note.
 */
data class Contact(
    val id: String,
    val name: String,
    val trivorId: String,
    val publicKeyBase64: String,
    val isVerified: Boolean = true,
    val lastMessage: String = "",
    val lastMessageTime: String = "",
    val isPending: Boolean = false,   // Kontaktanfrage ausstehend
    val avatarPath: String? = null,
    val unreadCount: Int = 0,
    val isPinned: Boolean = false,
    val pinnedTimestamp: Long = 0L,
    val note: String = "",            // Kurznotiz zum Kontakt
    val isWaitingForConfirm: Boolean = false   // eigene, noch unbestätigte Anfrage
)
