/*
 * Keeps the app's local data in its private files directory and a private SharedPreferences store:
 * an app PIN, a contact list, one message file per contact, and lock counters. Chat lists are
 * cached in memory per contact id. Every read of a chat goes through getChatMessages, which fills
 * the cache, and every write of a whole list goes through saveChatMessages, which updates the
 * cache before writing the file. Each change to a message is followed by reloading the contacts
 * and rewriting the affected contact's preview text and time, so contact rows stay in step with
 * their chat files. Most public methods are @Synchronized on this object, and since that lock is
 * reentrant they call one another freely. I/O and parse errors are swallowed and become empty or
 * null results.
 */
package de.telvotor.aeroxchat.util

import android.content.Context
import android.util.Base64
import androidx.core.content.edit
import de.telvotor.aeroxchat.crypto.CryptoManager
import de.telvotor.aeroxchat.model.ChatMessage
import de.telvotor.aeroxchat.model.Contact
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

object LocalStorageManager {

    /**
     * Per-contact message lists, keyed by the raw trivorId string as passed in. getChatMessages
     * fills an entry after a successful load, and saveChatMessages replaces it with the very list
     * it was handed, not a copy, so a list placed here must not be changed afterwards. Missing or
     * unreadable files are not cached, so they are read again on the next call.
     */
    private val chatMessagesCache = ConcurrentHashMap<String, List<ChatMessage>>()
    @Volatile var activeChatId: String? = null

    private const val CONTACTS_FILE_NAME = "trivor_contacts.json"
    private const val SECURITY_FILE_NAME = "trivor_security.json"

    /**
     * Stores the PIN as a one-field JSON object. A null PIN is written as an empty string, which
     * getAppPin reads back as null. Write errors are ignored, so a caller cannot tell whether the
     * PIN was stored.
     */
    @Synchronized
    fun saveAppPin(context: Context, pin: String?) {
        try {
            val json = JSONObject().apply { put("pin", pin ?: "") }
            File(context.filesDir, SECURITY_FILE_NAME).writeText(json.toString())
        } catch (_: Exception) {}
    }

    /**
     * Returns null when the file is missing, cannot be parsed or holds a blank PIN, so a stored
     * empty string and no file at all look the same to callers.
     */
    @Synchronized
    fun getAppPin(context: Context): String? {
        val file = File(context.filesDir, SECURITY_FILE_NAME)
        if (!file.exists()) return null
        return try {
            val content = file.readText()
            val json = JSONObject(content)
            json.optString("pin", "").takeIf { it.isNotBlank() }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * The session start, the wrong-PIN count and the lockout time share the private preferences
     * file trivor_sec_prefs. The KTX edit call applies its change without waiting for the disk
     * write.
     */
    @Synchronized
    fun setSessionStartTime(context: Context, time: Long) {
        val prefs = context.getSharedPreferences("trivor_sec_prefs", Context.MODE_PRIVATE)
        prefs.edit { putLong("session_start_time", time) }
    }

    /**
     * Returns 0 when no start time has been stored.
     */
    @Synchronized
    fun getSessionStartTime(context: Context): Long {
        val prefs = context.getSharedPreferences("trivor_sec_prefs", Context.MODE_PRIVATE)
        return prefs.getLong("session_start_time", 0L)
    }

    /**
     * Picks a format by calendar day in the default time zone. The same year and day of year gives
     * HH:mm, and the day before in the same year gives "Gestern HH:mm". Anything else gives
     * dd.MM.yy HH:mm. Example: with today at day 100, a timestamp from day 99 at 14:05 gives
     * "Gestern 14:05". Zero or negative input gives an empty string.
     */
    fun formatTimestamp(timestamp: Long): String {
        if (timestamp <= 0L) return ""
        val date = java.util.Date(timestamp)
        val now = java.util.Date()
        val formatToday = java.text.SimpleDateFormat("HH:mm", java.util.Locale.getDefault())
        val formatDated = java.text.SimpleDateFormat("dd.MM.yy HH:mm", java.util.Locale.getDefault())
        val calDate = java.util.Calendar.getInstance().apply { time = date }
        val calNow = java.util.Calendar.getInstance().apply { time = now }
        
        return if (calDate.get(java.util.Calendar.YEAR) == calNow.get(java.util.Calendar.YEAR) && 
                   calDate.get(java.util.Calendar.DAY_OF_YEAR) == calNow.get(java.util.Calendar.DAY_OF_YEAR)) {
            formatToday.format(date)
        } else if (calDate.get(java.util.Calendar.YEAR) == calNow.get(java.util.Calendar.YEAR) &&
                   calDate.get(java.util.Calendar.DAY_OF_YEAR) == calNow.get(java.util.Calendar.DAY_OF_YEAR) - 1) {
            "Gestern ${formatToday.format(date)}"
        } else {
            formatDated.format(date)
        }
    }

    /**
     * Creates the contacts file as an empty array when it is missing. Each non-pending contact's
     * preview is rebuilt from its chat file instead of being taken from the stored fields.
     * Contacts with id "1" or "2", or with a name containing "Testkontakt", are dropped. Any parse
     * error returns an empty list and leaves the file as it is.
     */
    @Synchronized
    fun getContacts(context: Context): List<Contact> {
        val file = File(context.filesDir, CONTACTS_FILE_NAME)
        if (!file.exists()) {
            val empty = emptyList<Contact>()
            saveContacts(context, empty)
            return empty
        }
        return try {
            val content = file.readText()
            val jsonArray = JSONArray(content)
            val list = mutableListOf<Contact>()
            for (i in 0 until jsonArray.length()) {
                // An entry that is no object is skipped, so the others stay and are saved again.
                val obj = jsonArray.optJSONObject(i) ?: continue
                val tId = obj.optString("trivorId", "TVR-0000-0000-0000")
                var lastMessage = obj.optString("lastMessage", "")
                var lastMessageTime = obj.optString("lastMessageTime", "")
                // Non-pending contacts take their preview from the stored chat
                if (!obj.optBoolean("isPending", false)) {
                    // getFormattedLastMessage gives "Chat gestartet" for an empty chat, so this
                    // branch runs for every non-pending contact except one whose newest message
                    // text is blank. The time comes from the last entry in list order, while the
                    // text comes from the entry with the highest timestamp.
                    val formatted = getFormattedLastMessage(context, tId)
                    if (formatted.isNotBlank()) {
                        val lastMsg = getChatMessages(context, tId).lastOrNull()
                        if (lastMsg != null) {
                            lastMessageTime = formatTimestamp(lastMsg.timestamp)
                        }
                        lastMessage = formatted
                    }
                }
                // A preview starting with "[TRIVOR_" is shown as "Chat gestartet", which also
                // covers pending contacts whose stored preview was not rebuilt.
                if (lastMessage.startsWith("[TRIVOR_")) {
                    lastMessage = "Chat gestartet"
                }
                // Missing fields fall back to defaults. A missing id becomes the current time in
                // milliseconds, so it changes on every load until the list is saved. A blank
                // avatarPath becomes null, matching how saveContacts writes null as an empty
                // string.
                val contact = Contact(
                    id = obj.optString("id", System.currentTimeMillis().toString()),
                    name = obj.optString("name", "Kontakt"),
                    trivorId = tId,
                    publicKeyBase64 = obj.optString("publicKeyBase64", ""),
                    isVerified = obj.optBoolean("isVerified", true),
                    lastMessage = lastMessage,
                    lastMessageTime = lastMessageTime,
                    isPending = obj.optBoolean("isPending", false),
                    avatarPath = obj.optString("avatarPath", "").takeIf { it.isNotBlank() },
                    unreadCount = obj.optInt("unreadCount", 0),
                    isPinned = obj.optBoolean("isPinned", false),
                    pinnedTimestamp = obj.optLong("pinnedTimestamp", 0L),
                    note = obj.optString("note", ""),
                    isWaitingForConfirm = obj.optBoolean("isWaitingForConfirm", false)
                )
                // Filtered contacts are also absent from any list later saved from this result, so
                // addContact and the other read-modify-write methods remove them from the file.
                if (contact.id != "1" && contact.id != "2" && !contact.name.contains("Testkontakt")) {
                    list.add(contact)
                }
            }
            // Sort order is pinned before unpinned, then the later pinnedTimestamp first, then the
            // contact whose chat has the newest message first. Unpinned contacts all hold
            // pinnedTimestamp 0, so only their message times order them. Example: unpinned A with
            // its newest message at 5000 and B at 9000 sort as B, A. The third comparator reloads
            // both chats on each comparison, which the cache serves after the first load.
            val comparator = java.util.Comparator<Contact> { c1, c2 ->
                compareValues(c2.isPinned, c1.isPinned)
            }.then(java.util.Comparator<Contact> { c1, c2 ->
                compareValues(c2.pinnedTimestamp, c1.pinnedTimestamp)
            }).then(java.util.Comparator<Contact> { c1, c2 ->
                val msgTime1 = getChatMessages(context, c2.trivorId).maxOfOrNull { it.timestamp } ?: 0L
                val msgTime2 = getChatMessages(context, c1.trivorId).maxOfOrNull { it.timestamp } ?: 0L
                compareValues(msgTime1, msgTime2)
            })
            // sortedWith is stable, so contacts equal on all three keys keep their file order.
            list.sortedWith(comparator)
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * Writes the whole list as one JSON array and replaces the file. A null avatarPath is stored
     * as an empty string. Errors are swallowed and nothing reports them.
     */
    @Synchronized
    fun saveContacts(context: Context, contacts: List<Contact>) {
        try {
            val jsonArray = JSONArray()
            for (c in contacts) {
                val obj = JSONObject().apply {
                    put("id", c.id)
                    put("name", c.name)
                    put("trivorId", c.trivorId)
                    put("publicKeyBase64", c.publicKeyBase64)
                    put("isVerified", c.isVerified)
                    put("lastMessage", c.lastMessage)
                    put("lastMessageTime", c.lastMessageTime)
                    put("isPending", c.isPending)
                    put("avatarPath", c.avatarPath ?: "")
                    put("unreadCount", c.unreadCount)
                    put("isPinned", c.isPinned)
                    put("pinnedTimestamp", c.pinnedTimestamp)
                    put("note", c.note)
                    put("isWaitingForConfirm", c.isWaitingForConfirm)
                }
                jsonArray.put(obj)
            }
            File(context.filesDir, CONTACTS_FILE_NAME).writeText(jsonArray.toString())
        } catch (_: Exception) {}
    }

    /**
     * Upserts by trivorId: a new contact goes to index 0, and an existing one is replaced in
     * place. This order lasts only until the next getContacts, which sorts again.
     */
    @Synchronized
    fun addContact(context: Context, contact: Contact) {
        val contacts = getContacts(context).toMutableList()
        val existingIndex = contacts.indexOfFirst { it.trivorId == contact.trivorId }
        if (existingIndex == -1) {
            contacts.add(0, contact)
            saveContacts(context, contacts)
        } else {
            contacts[existingIndex] = contact
            saveContacts(context, contacts)
        }
    }

    /**
     * Returns false when no contact has the id, or when pinning would exceed three pinned
     * contacts. Unpinning a found contact returns true and clears pinnedTimestamp. Example: with
     * three contacts pinned, pinning a fourth returns false and changes nothing, while unpinning
     * one returns true and frees a slot.
     */
    @Synchronized
    fun togglePinContact(context: Context, trivorId: String): Boolean {
        val contacts = getContacts(context).toMutableList()
        val targetContact = contacts.find { it.trivorId == trivorId } ?: return false

        if (targetContact.isPinned) {
            val updatedList = contacts.map { contact ->
                if (contact.trivorId == trivorId) contact.copy(isPinned = false, pinnedTimestamp = 0L)
                else contact
            }
            saveContacts(context, updatedList)
            return true
        } else {
            val pinnedCount = contacts.count { it.isPinned }
            if (pinnedCount >= 3) {
                return false
            }
            val updatedList = contacts.map { contact ->
                if (contact.trivorId == trivorId) contact.copy(isPinned = true, pinnedTimestamp = System.currentTimeMillis())
                else contact
            }
            saveContacts(context, updatedList)
            return true
        }
    }

    @Synchronized
    fun clearChatHistory(context: Context, trivorId: String) {
        // The cache entry is dropped before the file is deleted. That way the saveChatMessage call
        // below reads the now missing file and starts from an empty list instead of the old cached
        // messages.
        invalidateCache(trivorId)
        try {
            val chatFile = File(context.filesDir, getChatFileName(trivorId))
            if (chatFile.exists()) {
                chatFile.delete()
            }
        } catch (_: Exception) {}

        // Timestamp 1 makes every real message sort after the notice. The fixed per-contact id
        // means that saving it again through saveChatMessage replaces it instead of adding a copy.
        val noticeMsg = ChatMessage(
            id = "init_notice_$trivorId",
            senderId = trivorId,
            recipientId = "",
            text = "Chat gestartet",
            timestamp = 1L,
            isFromMe = false
        )
        saveChatMessage(context, trivorId, noticeMsg)

        val contacts = getContacts(context).toMutableList()
        val updatedList = contacts.map { contact ->
            if (contact.trivorId == trivorId) {
                // formatTimestamp(1) is above 0, so it gives the dated dd.MM.yy HH:mm form of a
                // moment at the epoch, not an empty string.
                contact.copy(lastMessage = "Chat gestartet", lastMessageTime = formatTimestamp(noticeMsg.timestamp), unreadCount = 0)
            } else {
                contact
            }
        }
        saveContacts(context, updatedList)
    }

    /**
     * Checks the content before the stored type. JSON text with a "filename" key is file, and a
     * known base64 prefix gives image or video even when msgType says otherwise. An explicit file,
     * image or video type is kept next, and audio prefixes or msgType audio give audio. Long
     * unspaced text is then probed by decoding its start. Anything else returns msgType unchanged.
     * It reads only its arguments and takes no lock.
     */
    fun detectMessageType(msgType: String, text: String): String {
        val t = text.trim()
        
        // 1. JSON FILE
        if (t.startsWith("{") && t.contains("\"filename\"")) return "file"
        
        // 2. BASE64 MAGIC BYTES
        val b64Img = t.startsWith("/9j/") || t.startsWith("iVBORw0KGgo") || 
                     t.startsWith("UklGR") || t.startsWith("R0lGOD")
        // The video markers can follow a leading size field, so they are searched for in the first
        // 120 characters instead of at the start.
        val firstChars = t.take(120)
        val b64Vid = firstChars.contains("ZnR5cA") || firstChars.contains("AAAAIGZ0eXA") || 
                     firstChars.contains("AAAAGGZ0eXA") || firstChars.contains("AAAACGZ0eXA") || 
                     firstChars.contains("AAAAHGZ0eXA") || firstChars.contains("ftypisom") || 
                     firstChars.contains("ftypmp4")
        
        if (b64Img) return "image"
        if (b64Vid) return "video"
        
        // 3. EXPLICIT TYPES
        if (msgType == "file" || msgType == "image" || msgType == "video") return msgType
        
        // 4. AUDIO LOGIC & LONG UNSPACED BASE64 FALLBACK
        val isAudioBase64 = t.startsWith("IyFBTVI") || (t.startsWith("AAAA") && firstChars.contains("ftyp3g"))
        // The audio prefixes are tested only after the explicit types, so a stored file, image or
        // video type wins over them.
        if (msgType == "audio" || isAudioBase64) return "audio"
        
        // 5. CHUNKED BASE64 (header bytes decoded from the first 64 chars)
        if (t.length > 400 && !t.contains(" ") && !t.startsWith("{")) {
            // Only text over 400 characters with no space that does not start with { reaches this
            // probe. Text that decodes but matches no header below comes back as audio, whatever
            // msgType said.
            try {
                // 64 base64 chars decode to 48 bytes, enough for the 8-byte header checks below.
                // Any character outside the base64 alphabet throws: such text keeps its type.
                val decoded = Base64.decode(t.take(64), Base64.NO_WRAP)
                if (decoded.size >= 8) {
                    // Byte.toInt() is signed, so header bytes above 127 are compared as negative
                    // numbers.
                    val b0 = decoded[0].toInt()
                    if (b0 == -1 && decoded[1].toInt() == -40 && decoded[2].toInt() == -1) return "image" // JPEG
                    if (b0 == -119 && decoded[1].toInt() == 80 && decoded[2].toInt() == 78 && decoded[3].toInt() == 71) return "image" // PNG
                    if (b0 == 71 && decoded[1].toInt() == 73 && decoded[2].toInt() == 70) return "image" // GIF
                    if (b0 == 82 && decoded[1].toInt() == 73 && decoded[2].toInt() == 70 && decoded[3].toInt() == 70) return "image" // RIFF (WebP)
                    if (decoded[4].toInt() == 102 && decoded[5].toInt() == 116 && decoded[6].toInt() == 121 && decoded[7].toInt() == 112) return "video" // "ftyp" box (MP4)
                }
            } catch (_: Exception) {
                return msgType
            }
            return "audio"
        }
        return msgType
    }

    /**
     * Builds a contact row's preview from the message with the highest timestamp. An empty chat
     * gives "Chat gestartet", a deleted message gives the deleted notice, and media types give
     * fixed labels. A "[TRIVOR_" text gives "Chat gestartet", and any other text is shown as it
     * is. The deleted check comes before the type checks, so a deleted voice message shows as
     * deleted.
     */
    @Synchronized
    fun getFormattedLastMessage(context: Context, contactTrivorId: String): String {
        val messages = getChatMessages(context, contactTrivorId)
        val lastMsg = messages.maxByOrNull { it.timestamp }
        
        val effectiveMsgType = if (lastMsg != null) {
            detectMessageType(lastMsg.msgType, lastMsg.text)
        } else "text"

        return when {
            lastMsg == null -> "Chat gestartet"
            lastMsg.isDeleted || lastMsg.text.contains("Diese Nachricht wurde gelöscht") -> {
                "🚫 Diese Nachricht wurde gelöscht"
            }
            effectiveMsgType == "audio" -> "🎤 Sprachnachricht"
            effectiveMsgType == "image" -> "📷 Bild"
            effectiveMsgType == "video" -> "🎥 Video"
            effectiveMsgType == "file" -> "📄 Datei"
            lastMsg.text.startsWith("[TRIVOR_") -> "Chat gestartet"
            else -> lastMsg.text
        }
    }

    @Synchronized
    fun clearChatHistoryBeforeTimestamp(context: Context, trivorId: String, cutoffTimestamp: Long) {
        val messages = getChatMessages(context, trivorId).toMutableList()
        // Keeps messages strictly newer than the cutoff, plus any whose text is exactly "Chat
        // gestartet", so the notice from clearChatHistory survives. Example: a cutoff of 5000
        // keeps a message at 5001 and drops one at 5000. If nothing is left, the contact's time
        // becomes an empty string.
        val filtered = messages.filter { it.timestamp > cutoffTimestamp || it.text == "Chat gestartet" }
        saveChatMessages(context, trivorId, filtered)

        val last = filtered.maxByOrNull { it.timestamp }
        val contacts = getContacts(context).toMutableList()
        val updatedList = contacts.map { contact ->
            if (contact.trivorId == trivorId) {
                contact.copy(
                    lastMessage = getFormattedLastMessage(context, trivorId),
                    lastMessageTime = if (last == null) "" else formatTimestamp(last.timestamp)
                )
            } else {
                contact
            }
        }
        saveContacts(context, updatedList)
    }

    @Synchronized
    fun updateContactNote(context: Context, trivorId: String, note: String) {
        val clean = note.toByteArray(Charsets.UTF_8)
        val contacts = getContacts(context).toMutableList()
        val updatedList = contacts.map { contact ->
            if (contact.trivorId == trivorId) {
                contact.copy(note = note)
            } else {
                contact
            }
        }
        saveContacts(context, updatedList)
        CryptoManager.wipeMemory(clean)
    }

    // The id decides; without it, the message nearest to msgTimestamp within two seconds.
    private fun indexOfMessage(messages: List<ChatMessage>, messageId: String, msgTimestamp: Long): Int {
        val byId = messages.indexOfFirst { it.id.trim() == messageId.trim() }
        if (byId != -1 || msgTimestamp <= 0L) return byId
        // Example: stored timestamps 1000 and 2500 with msgTimestamp 2000 give differences of 1000
        // and 500. Both are under 2000, so index 1 wins. Equal distances go to the earlier index.
        return messages.indices.filter { kotlin.math.abs(messages[it].timestamp - msgTimestamp) < 2000L }
            .minByOrNull { kotlin.math.abs(messages[it].timestamp - msgTimestamp) } ?: -1
    }

    /**
     * Replaces the text of the matched message, sets isEdited, and then refreshes the contact's
     * preview and time. When no message matches, nothing is written.
     */
    @Synchronized
    fun updateChatMessageText(context: Context, contactTrivorId: String, messageId: String, newText: String, msgTimestamp: Long = 0L) {
        val messages = getChatMessages(context, contactTrivorId).toMutableList()
        val index = indexOfMessage(messages, messageId, msgTimestamp)
        if (index != -1) {
            messages[index] = messages[index].copy(text = newText, isEdited = true)
            saveChatMessages(context, contactTrivorId, messages)

            val last = messages.maxByOrNull { it.timestamp }
            val contacts = getContacts(context).toMutableList()
            val updatedList = contacts.map { contact ->
                if (contact.trivorId == contactTrivorId) {
                    contact.copy(
                        lastMessage = getFormattedLastMessage(context, contactTrivorId),
                        lastMessageTime = if (last == null) contact.lastMessageTime else formatTimestamp(last.timestamp)
                    )
                } else {
                    contact
                }
            }
            saveContacts(context, updatedList)
        }
    }

    /**
     * Replaces the matched message's text with the deleted notice, sets isDeleted, and then
     * rewrites every quoted copy of it. The original id, text and type are read before the
     * overwrite because the reply matching below needs them.
     */
    @Synchronized
    fun markMessageAsDeleted(context: Context, contactTrivorId: String, messageId: String, msgTimestamp: Long = 0L) {
        val messages = getChatMessages(context, contactTrivorId).toMutableList()
        val index = indexOfMessage(messages, messageId, msgTimestamp)
        if (index != -1) {
            val dbId = messages[index].id
            val originalText = messages[index].text
            val originalMsgType = messages[index].msgType
            val isOriginalAudio = originalMsgType == "audio"

            messages[index] = messages[index].copy(text = "🚫 Diese Nachricht wurde gelöscht", isDeleted = true)
            
            for (i in messages.indices) {
                val m = messages[i]
                
                // A reply matches exactly by trimmed id, or loosely when its quoted text equals
                // the original. When the original was audio, any quoted text containing
                // "Sprachnachricht" also matches, which can include replies to other voice
                // messages.
                val isExactReplyMatch = !m.replyToMessageId.isNullOrBlank() && m.replyToMessageId.trim() == dbId.trim()
                
                val isLooseReplyMatch = if (m.replyToText == null) false else {
                    val rText = m.replyToText
                    rText == originalText || (isOriginalAudio && rText.contains("Sprachnachricht"))
                }
                
                if (isExactReplyMatch || isLooseReplyMatch) {
                    messages[i] = m.copy(replyToText = "🚫 Diese Nachricht wurde gelöscht")
                }
            }
            saveChatMessages(context, contactTrivorId, messages)

            val last = messages.maxByOrNull { it.timestamp }
            val contacts = getContacts(context).toMutableList()
            val updatedList = contacts.map { contact ->
                if (contact.trivorId == contactTrivorId) {
                    contact.copy(
                        lastMessage = getFormattedLastMessage(context, contactTrivorId),
                        lastMessageTime = if (last == null) "" else formatTimestamp(last.timestamp)
                    )
                } else {
                    contact
                }
            }
            saveContacts(context, updatedList)
        }
    }

    /**
     * Removes every message whose id equals messageId exactly, without the trimming or timestamp
     * fallback that indexOfMessage uses. The list is saved and the preview refreshed even when
     * nothing was removed.
     */
    @Synchronized
    fun deleteSingleMessage(context: Context, contactTrivorId: String, messageId: String) {
        val messages = getChatMessages(context, contactTrivorId).toMutableList()
        messages.removeAll { it.id == messageId }
        saveChatMessages(context, contactTrivorId, messages)

        val last = messages.maxByOrNull { it.timestamp }
        val contacts = getContacts(context).toMutableList()
        val updatedList = contacts.map { contact ->
            if (contact.trivorId == contactTrivorId) {
                contact.copy(
                    lastMessage = getFormattedLastMessage(context, contactTrivorId),
                    lastMessageTime = if (last == null) "" else formatTimestamp(last.timestamp)
                )
            } else {
                contact
            }
        }
        saveContacts(context, updatedList)
    }

    /**
     * Drops the cache entry first, then removes the contact, its chat file and
     * avatar_<trivorId>.jpg. The chat file name goes through getChatFileName, but the avatar name
     * uses the raw id.
     */
    @Synchronized
    fun deleteContact(context: Context, trivorId: String) {
        invalidateCache(trivorId)
        val contacts = getContacts(context).toMutableList()
        val filtered = contacts.filter { it.trivorId != trivorId }
        saveContacts(context, filtered)

        try {
            val chatFile = File(context.filesDir, getChatFileName(trivorId))
            if (chatFile.exists()) chatFile.delete()
        } catch (_: Exception) {}

        try {
            val avatarFile = File(context.filesDir, "avatar_$trivorId.jpg")
            if (avatarFile.exists()) avatarFile.delete()
        } catch (_: Exception) {}
    }

    /**
     * With an id, only that contact's entry is dropped. With null, the whole cache is cleared, as
     * clearAllData does.
     */
    @Synchronized
    fun invalidateCache(contactTrivorId: String? = null) {
        if (contactTrivorId != null) {
            chatMessagesCache.remove(contactTrivorId)
        } else {
            chatMessagesCache.clear()
        }
    }

    /**
     * Trims, lowercases, and then turns each character outside a-z and 0-9 into _. Example: "
     * TVR-12AB " gives trivor_chat_tvr_12ab.json. Ids that differ only in case, surrounding spaces
     * or punctuation map to the same file, while the cache keys on the raw id.
     */
    fun getChatFileName(contactTrivorId: String): String {
        val cleanId = contactTrivorId.trim().lowercase().replace(Regex("[^a-zA-Z0-9]"), "_")
        return "trivor_chat_$cleanId.json"
    }

    /**
     * Serves the cached list when present. Otherwise it parses the chat file and caches the
     * result. The returned list is the cached object itself, which is why callers that modify it
     * copy it with toMutableList first. Each message's type is recomputed by detectMessageType on
     * load.
     */
    @Synchronized
    fun getChatMessages(context: Context, contactTrivorId: String): List<ChatMessage> {
        val cached = chatMessagesCache[contactTrivorId]
        if (cached != null) return cached

        val file = File(context.filesDir, getChatFileName(contactTrivorId))
        if (!file.exists()) return emptyList()
        return try {
            val content = file.readText()
            val jsonArray = JSONArray(content)
            val list = mutableListOf<ChatMessage>()
            for (i in 0 until jsonArray.length()) {
                // An entry that is no object is skipped, so the others stay and are saved again.
                val obj = jsonArray.optJSONObject(i) ?: continue
                val text = obj.optString("text", "")
                val savedMsgType = obj.optString("msgType", "text")
                val computedMsgType = detectMessageType(savedMsgType, text)
                
                // A missing id gets a random UUID, and a missing timestamp gets the current time.
                // Because the list is cached, these values hold until the entry is dropped, and
                // they reach the file only when the list is saved. Blank reply fields become null,
                // undoing the empty strings that saveChatMessages writes for null.
                list.add(
                    ChatMessage(
                        id = obj.optString("id", java.util.UUID.randomUUID().toString()),
                        senderId = obj.optString("senderId", ""),
                        recipientId = obj.optString("recipientId", ""),
                        text = text,
                        timestamp = obj.optLong("timestamp", System.currentTimeMillis()),
                        isFromMe = obj.optBoolean("isFromMe", false),
                        isEdited = obj.optBoolean("isEdited", false),
                        isDeleted = obj.optBoolean("isDeleted", false),
                        replyToText = obj.optString("replyToText", "").takeIf { it.isNotBlank() },
                        replyToMessageId = obj.optString("replyToMessageId", "").takeIf { it.isNotBlank() },
                        msgType = computedMsgType,
                        durationMs = obj.optLong("durationMs", 0L)
                    )
                )
            }
            chatMessagesCache[contactTrivorId] = list
            list
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * Appends the message when its id is new. Otherwise it replaces the stored message but keeps
     * isEdited and isDeleted set if either version had them. Example: an old copy marked deleted
     * and an incoming unedited copy merge into a message that is still deleted.
     */
    @Synchronized
    fun saveChatMessage(context: Context, contactTrivorId: String, message: ChatMessage) {
        val list = getChatMessages(context, contactTrivorId).toMutableList()
        val idx = list.indexOfFirst { it.id == message.id }
        if (idx == -1) {
            list.add(message)
            saveChatMessages(context, contactTrivorId, list)
        } else {
            val old = list[idx]
            list[idx] = message.copy(
                isEdited = message.isEdited || old.isEdited,
                isDeleted = message.isDeleted || old.isDeleted
            )
            saveChatMessages(context, contactTrivorId, list)
        }
    }

    @Synchronized
    fun saveChatMessages(context: Context, contactTrivorId: String, messages: List<ChatMessage>) {
        // The cache is updated before the file write, so readers see the new list even if the
        // write below fails.
        chatMessagesCache[contactTrivorId] = messages
        try {
            val jsonArray = JSONArray()
            for (m in messages) {
                val obj = JSONObject().apply {
                    put("id", m.id)
                    put("senderId", m.senderId)
                    put("recipientId", m.recipientId)
                    put("text", m.text)
                    put("timestamp", m.timestamp)
                    put("isFromMe", m.isFromMe)
                    put("isEdited", m.isEdited)
                    put("isDeleted", m.isDeleted)
                    put("replyToText", m.replyToText ?: "")
                    put("replyToMessageId", m.replyToMessageId ?: "")
                    put("msgType", m.msgType)
                    put("durationMs", m.durationMs)
                }
                jsonArray.put(obj)
            }
            File(context.filesDir, getChatFileName(contactTrivorId)).writeText(jsonArray.toString())
        } catch (_: Exception) {}
    }

    /**
     * Deletes top-level files in filesDir whose names start with trivor_, avatar_ or media_, plus
     * profile_avatar.jpg. This covers the contacts, PIN and chat files. SharedPreferences live
     * outside filesDir, so their values stay.
     */
    @Synchronized
    fun clearAllData(context: Context) {
        invalidateCache()
        try {
            val files = context.filesDir.listFiles()
            files?.forEach { file ->
                if (file.name.startsWith("trivor_") || file.name.startsWith("avatar_") || file.name.startsWith("media_") || file.name == "profile_avatar.jpg") {
                    file.delete()
                }
            }
        } catch (_: Exception) {}
    }

    /**
     * Returns 0 when no count has been stored.
     */
    @Synchronized
    fun getWrongPinAttempts(context: Context): Int {
        val prefs = context.getSharedPreferences("trivor_sec_prefs", Context.MODE_PRIVATE)
        return prefs.getInt("wrong_pin_attempts", 0)
    }

    @Synchronized
    fun setWrongPinAttempts(context: Context, count: Int) {
        val prefs = context.getSharedPreferences("trivor_sec_prefs", Context.MODE_PRIVATE)
        prefs.edit { putInt("wrong_pin_attempts", count) }
    }

    /**
     * Returns 0 when no lockout has been stored.
     */
    @Synchronized
    fun getLockoutUntil(context: Context): Long {
        val prefs = context.getSharedPreferences("trivor_sec_prefs", Context.MODE_PRIVATE)
        return prefs.getLong("lockout_until", 0L)
    }

    @Synchronized
    fun setLockoutUntil(context: Context, timestamp: Long) {
        val prefs = context.getSharedPreferences("trivor_sec_prefs", Context.MODE_PRIVATE)
        prefs.edit { putLong("lockout_until", timestamp) }
    }

    /**
     * Overwrites the file's current length with zero bytes and then deletes it. If either step
     * throws, deletion is tried once more and any error is ignored. A null or missing file does
     * nothing.
     */
    @Synchronized
    fun wipeFileSecurely(file: File?) {
        if (file == null || !file.exists()) return
        try {
            val size = file.length()
            if (size > 0) {
                file.writeBytes(ByteArray(size.toInt()))
            }
            file.delete()
        } catch (_: Exception) {
            try { file.delete() } catch (_: Exception) {}
        }
    }

    /**
     * Runs clearAllData, which also removes the PIN file, and then sets the wrong-PIN count and
     * lockout time to 0. The session start time stays as stored.
     */
    @Synchronized
    fun wipeAllChatsAndReset(context: Context) {
        clearAllData(context)
        setWrongPinAttempts(context, 0)
        setLockoutUntil(context, 0)
    }
}
