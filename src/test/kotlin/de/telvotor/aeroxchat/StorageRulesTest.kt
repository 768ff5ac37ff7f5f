/*
 * Checks the rules LocalStorageManager applies when it saves and loads contacts and chats: sort
 * order, the pin limit, flags kept across a save and load, matching edits and deletes by id or by
 * timestamp, surviving unreadable entries, detecting message type from content, and cleaning up
 * when a contact is deleted. Each test writes through the manager's public methods, or writes a
 * raw file, then reads back with getContacts or getChatMessages. The manager's cache is
 * invalidated before every test, and again mid-test where the next read must come from the files
 * rather than from memory.
 */
package de.telvotor.aeroxchat

import android.app.Application
import de.telvotor.aeroxchat.model.ChatMessage
import de.telvotor.aeroxchat.model.Contact
import de.telvotor.aeroxchat.util.LocalStorageManager
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** LocalStorageManager's contact and chat rules, which every job stores through. */
@RunWith(RobolectricTestRunner::class)
class StorageRulesTest {
    /**
     * A getter, so each use fetches the Application of the sandbox running the current test
     * instead of keeping one from an earlier test.
     */
    private val context: Application get() = RuntimeEnvironment.getApplication()

    /**
     * Runs before every test, so reads never return contacts or messages cached by an earlier
     * test.
     */
    @Before fun clearCache() = LocalStorageManager.invalidateCache()

    /**
     * The id is also passed as the trivorId, which is the key the assertions use to find contacts.
     */
    private fun contact(id: String, pinned: Boolean = false, pinTime: Long = 0L) =
        Contact(id, "Name $id", id, "", isPinned = pinned, pinnedTimestamp = pinTime)

    /**
     * The default text "hi <id>" is what the two-messages test expects for a message it does not
     * edit.
     */
    private fun message(contactId: String, id: String, ts: Long, text: String = "hi $id") =
        ChatMessage(id = id, senderId = contactId, recipientId = "me", text = text, timestamp = ts, isFromMe = false)

    /**
     * Pinned contacts come first, newest pin first: D, pinned at 20, comes before C, pinned at 10.
     * Unpinned contacts follow, newest last message first: B at 2,000,000 comes before A at
     * 1,000,000.
     */
    @Test fun contactsSortPinnedFirstNewestPinThenLatestMessage() {
        LocalStorageManager.saveContacts(context, listOf(contact("A"), contact("B"), contact("C", true, 10), contact("D", true, 20)))
        LocalStorageManager.saveChatMessage(context, "A", message("A", "a1", 1_000_000))
        LocalStorageManager.saveChatMessage(context, "B", message("B", "b1", 2_000_000))
        assertEquals(listOf("D", "C", "B", "A"), LocalStorageManager.getContacts(context).map { it.trivorId })
    }

    /**
     * Pinning T1 to T3 returns true. T4 is refused with false and stays unpinned. Toggling T1
     * again unpins it and returns true, which frees a slot for T4. An unknown id returns false.
     */
    @Test fun atMostThreeContactsArePinnedAndUnpinningFreesASlot() {
        LocalStorageManager.saveContacts(context, (1..4).map { contact("T$it") })
        assertTrue((1..3).all { LocalStorageManager.togglePinContact(context, "T$it") })
        assertFalse(LocalStorageManager.togglePinContact(context, "T4"))
        assertFalse(LocalStorageManager.getContacts(context).first { it.trivorId == "T4" }.isPinned)
        assertTrue(LocalStorageManager.togglePinContact(context, "T1"))
        assertTrue(LocalStorageManager.togglePinContact(context, "T4"))
        assertFalse(LocalStorageManager.togglePinContact(context, "unknown"))
    }

    /**
     * X's isWaitingForConfirm must survive the save and load. Y never sets it, so it must stay
     * false.
     */
    @Test fun outgoingRequestFlagSurvivesSaveAndLoad() {
        LocalStorageManager.addContact(context, Contact("1a", "X", "X", "", isPending = true, isWaitingForConfirm = true, lastMessage = "Warte auf Bestätigung..."))
        LocalStorageManager.addContact(context, Contact("2b", "Y", "Y", "", isPending = true))
        val loaded = LocalStorageManager.getContacts(context).associateBy { it.trivorId }
        assertTrue(loaded.getValue("X").isWaitingForConfirm)
        assertFalse(loaded.getValue("Y").isWaitingForConfirm)
    }

    /**
     * m2 is edited by id. "other-id" at 11,500 is 1,500 ms from m1 at 10,000, inside the two
     * seconds, so m1 gets "by time". "nope" at 30,000 is 20,000 ms from both messages, so nothing
     * changes.
     */
    @Test fun editAndDeleteMatchByIdOrByTimestampWithinTwoSeconds() {
        LocalStorageManager.saveChatMessages(context, "P", listOf(message("P", "m1", 10_000), message("P", "m2", 50_000)))
        LocalStorageManager.updateChatMessageText(context, "P", "m2", "by id")
        LocalStorageManager.updateChatMessageText(context, "P", "other-id", "by time", 11_500)
        LocalStorageManager.updateChatMessageText(context, "P", "nope", "no match", 30_000)
        val edited = LocalStorageManager.getChatMessages(context, "P")
        assertEquals(listOf("by time", "by id"), edited.map { it.text })
        assertTrue(edited.all { it.isEdited })

        // The reply quotes m2's edited text, so deleting m2 must also rewrite this quote.
        val reply = ChatMessage(id = "r", senderId = "me", recipientId = "P", text = "answer", timestamp = 60_000, isFromMe = true, replyToText = "by id")
        LocalStorageManager.saveChatMessage(context, "P", reply)
        // No message has the id "x", but 49,000 is 1,000 ms from m2 at 50,000, so m2 is the one
        // marked deleted.
        LocalStorageManager.markMessageAsDeleted(context, "P", "x", 49_000)
        val after = LocalStorageManager.getChatMessages(context, "P").associateBy { it.id }
        assertTrue(after.getValue("m2").isDeleted)
        assertEquals("🚫 Diese Nachricht wurde gelöscht", after.getValue("r").replyToText)
        // This removes m1 outright rather than marking it deleted, leaving m2 and the reply in
        // their order.
        LocalStorageManager.deleteSingleMessage(context, "P", "m1")
        assertEquals(listOf("m2", "r"), LocalStorageManager.getChatMessages(context, "P").map { it.id })
    }

    @Test fun ofTwoMessagesWithinTwoSecondsTheChosenOneIsEditedOrDeleted() {
        LocalStorageManager.saveChatMessages(context, "Q", listOf(message("Q", "q1", 100_000), message("Q", "q2", 101_000)))
        // 101,010 is within two seconds of both q1 (1,010 ms away) and q2 (10 ms away), and only
        // q2, the nearer one, is expected to change.
        LocalStorageManager.updateChatMessageText(context, "Q", "peer-id", "neu", 101_010)   // the peer's edit: its time only
        assertEquals(listOf("hi q1", "neu"), LocalStorageManager.getChatMessages(context, "Q").map { it.text })
        // q1 is 1,000 ms away and so also inside the window, yet only q2 is expected to be
        // deleted.
        LocalStorageManager.markMessageAsDeleted(context, "Q", "q2", 101_000)   // own delete: id and time
        assertEquals(listOf(false, true), LocalStorageManager.getChatMessages(context, "Q").map { it.isDeleted })
    }

    @Test fun anUnreadableEntryLosesNoOtherContactOrMessage() {
        // The file holds one readable contact followed by a null entry. Adding B must keep A
        // instead of discarding the whole list.
        java.io.File(context.filesDir, "trivor_contacts.json").writeText("""[{"id":"a","name":"A","trivorId":"A"},null]""")
        LocalStorageManager.addContact(context, contact("B"))
        assertEquals(listOf("A", "B"), LocalStorageManager.getContacts(context).map { it.trivorId }.sorted())
        java.io.File(context.filesDir, LocalStorageManager.getChatFileName("A")).writeText("""[{"id":"a1","timestamp":1000},null]""")
        LocalStorageManager.saveChatMessage(context, "A", message("A", "a2", 2_000))
        // Clearing the cache forces the read to parse the file, which holds the sparse a1 entry
        // and its null next to the appended a2.
        LocalStorageManager.invalidateCache()
        assertEquals(listOf("a1", "a2"), LocalStorageManager.getChatMessages(context, "A").map { it.id })
    }

    @Test fun messageTypeIsDetectedFromContentBeforeDeclaredType() {
        // Pads to 400 bytes with the value 65 after the given leading bytes, so each payload
        // encodes to a 536-character string whose start is the only part that differs.
        fun b64(vararg bytes: Int) = Base64.getEncoder().encodeToString(ByteArray(400) { i -> bytes.getOrElse(i) { 65 }.toByte() })
        assertEquals("image", LocalStorageManager.detectMessageType("text", "/9j/4AAQSkZJRg"))
        assertEquals("image", LocalStorageManager.detectMessageType("audio", "iVBORw0KGgoAAAANSUhEUg"))
        assertEquals("video", LocalStorageManager.detectMessageType("text", "AAAAGGZ0eXA3"))
        assertEquals("file", LocalStorageManager.detectMessageType("text", """{"filename":"a.pdf"}"""))
        assertEquals("audio", LocalStorageManager.detectMessageType("audio", "/data/voice"))
        assertEquals("image", LocalStorageManager.detectMessageType("text", b64(0x47, 0x49, 0x46)))
        assertEquals("video", LocalStorageManager.detectMessageType("text", b64(0, 0, 0, 0x18, 0x66, 0x74, 0x79, 0x70)))
        assertEquals("audio", LocalStorageManager.detectMessageType("text", b64(1, 2, 3, 4, 5, 6, 7, 8)))
        assertEquals("text", LocalStorageManager.detectMessageType("text", "Hallo Welt"))
        // Although it is more than 400 characters long, a URL is expected to stay text.
        assertEquals("text", LocalStorageManager.detectMessageType("text", "https://example.com/?q=" + "a".repeat(400)))
    }

    @Test fun deletingAContactRemovesItsChatAndAvatar() {
        LocalStorageManager.addContact(context, contact("Z"))
        LocalStorageManager.saveChatMessage(context, "Z", message("Z", "z1", 5_000))
        val avatar = java.io.File(context.filesDir, "avatar_Z.jpg").apply { writeBytes(byteArrayOf(1)) }
        LocalStorageManager.deleteContact(context, "Z")
        // Clearing the cache makes the empty results below come from storage, not from memory.
        LocalStorageManager.invalidateCache()
        assertTrue(LocalStorageManager.getContacts(context).isEmpty())
        assertTrue(LocalStorageManager.getChatMessages(context, "Z").isEmpty())
        assertFalse(avatar.exists())
    }
}
