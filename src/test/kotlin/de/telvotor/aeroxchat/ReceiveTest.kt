/*
 * Checks what TrivorBackgroundService does with relay messages addressed to the own ID. It covers
 * plain and reply texts, media payloads sorted by type, and the control payloads for requests,
 * confirmations, cancellations, deletions, edits, chat clearing and profile updates. running()
 * seeds the identity and contacts, launches, and starts the service. peerSends queues a message at
 * the relay, and results are read back from LocalStorageManager and the notification manager.
 * Several tests sleep after a wait so a late duplicate, or a message that should be dropped, would
 * still show.
 */
package de.telvotor.aeroxchat

import android.app.NotificationManager
import de.telvotor.aeroxchat.model.ChatMessage
import de.telvotor.aeroxchat.util.LocalStorageManager
import java.io.File
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** TrivorBackgroundService, started by the app, receiving from the relay. */
class ReceiveTest : AppTestBase() {
    private val bob = "AER-B0B0-B0B0-B0B0"
    /**
     * The own ID, set by running() or directly by a test.
     */
    private lateinit var me: String

    private fun running(vararg contacts: String) {
        me = identity("Alice")
        contacts.forEach { contact(it, "Bob") }
        launch()
        startService(me)
    }

    private fun chat() = LocalStorageManager.getChatMessages(context, bob)
    private fun bobContact() = LocalStorageManager.getContacts(context).firstOrNull { it.trivorId == bob }
    /**
     * Reads the android.title extra of every posted notification.
     */
    private fun notifiedTitles() =
        shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.map { it.extras.getString("android.title") }

    @Test fun textsArriveByPollingAndWebSocketOnceEachWithReplyQuote() {
        me = identity("Alice")
        launch()
        val long = "Vor dem Start: " + "lange Nachricht ".repeat(20)   // over 300 bytes: still a text
        // Sent before the service starts, so it waits at the relay.
        peerSends(bob, me, long)           // queued: picked up by the first poll
        // Starting the service only now means the first text must come in by polling.
        startService(me)
        waitFor { chat().any { it.text == long } }
        peerSends(bob, me, "[TRIVOR_REPLY:Vor dem Start]Per WebSocket")   // pushed to the open socket
        waitFor { chat().any { it.text == "Per WebSocket" } }
        // Waits long enough for further polls, so a message taken in both by poll and by socket
        // would show up as a duplicate.
        Thread.sleep(2500)
        assertEquals(listOf(long, "Per WebSocket"), chat().map { it.text })
        assertEquals(listOf("text", "text"), chat().map { it.msgType })
        // The reply prefix is removed from the text, and the quoted text is kept as replyToText.
        assertEquals("Vor dem Start", chat()[1].replyToText)
        // A sender not yet in the list becomes a contact named "Kontakt <id>".
        assertEquals("Kontakt $bob", bobContact()!!.name)
        assertEquals(2, bobContact()!!.unreadCount)
        assertTrue(notifiedTitles().containsAll(listOf("AeroxChat", "Kontakt $bob")))   // foreground + message
    }

    @Test fun imageVideoAndAudioPayloadsAreStoredByType() {
        running(bob)
        val jpeg = jpeg()
        // Bytes 0, 0, 0, 24 and ftypmp42 start the payload, and padding brings it past 600 bytes.
        val mp4 = byteArrayOf(0, 0, 0, 24) + "ftypmp42".toByteArray() + ByteArray(600)
        // A repeating 0–49 pattern with no file header, sent as audio.
        val audio = ByteArray(600) { (it % 50).toByte() }
        peerSends(bob, me, jpeg, "text")   // declared text, detected image
        waitFor { chat().size == 1 }
        peerSends(bob, me, jpeg, "image")
        waitFor { chat().size == 2 }
        peerSends(bob, me, mp4, "video")
        waitFor { chat().size == 3 }
        peerSends(bob, me, audio, "audio")
        waitFor { chat().size == 4 }
        val (detected, image, video, voice) = chat()
        assertEquals(listOf("image", "image", "video", "audio"), chat().map { it.msgType })
        // Images and videos are written to files, and the message text holds the path; audio stays
        // inline as Base64.
        assertTrue(File(detected.text).readBytes().contentEquals(jpeg))
        assertTrue(File(image.text).readBytes().contentEquals(jpeg))
        assertTrue(File(video.text).readBytes().contentEquals(mp4))
        assertEquals(Base64.getEncoder().encodeToString(audio), voice.text)
        assertEquals("🎤 Sprachnachricht", bobContact()!!.lastMessage)
    }

    @Test fun startedAgainTheServiceKeepsOnePollingLoop() {
        running(bob)   // the activity and the main screen each start it
        val before = relay.polls.get()
        // The test relies on a single loop polling at most three times in these 4.1 seconds.
        Thread.sleep(4_100)
        assertTrue(relay.polls.get() - before <= 3)
    }

    @Test fun requestWithAvatarThenConfirmMakesAContact() {
        running()
        val avatar = jpeg()
        // The third field carries the avatar as Base64, and it is stored as a file at avatarPath.
        peerSends(bob, me, "[TRIVOR_REQUEST:Bob:${Base64.getEncoder().encodeToString(avatar)}]")
        waitFor { bobContact()?.isPending == true }
        assertEquals("Bob", bobContact()!!.name)
        assertTrue(File(bobContact()!!.avatarPath!!).readBytes().contentEquals(avatar))
        // The request also raises a notification titled with the requester's name.
        waitFor { notifiedTitles().contains("Bob") }
        val newAvatar = jpeg(0xFF00CC00.toInt())
        // The confirmation can carry a new name and avatar, and both replace the stored ones.
        peerSends(bob, me, "[TRIVOR_CONFIRM:Bobby:${Base64.getEncoder().encodeToString(newAvatar)}]")
        waitFor { bobContact()?.isPending == false }
        assertEquals("Bobby", bobContact()!!.name)
        assertEquals("Chat gestartet", bobContact()!!.lastMessage)
        assertTrue(File(bobContact()!!.avatarPath!!).readBytes().contentEquals(newAvatar))
        // Confirming adds exactly one chat message, "Chat gestartet".
        assertEquals(listOf("Chat gestartet"), chat().map { it.text })
    }

    @Test fun cancelledAndRejectedRequestsRemoveTheContact() {
        running(bob, "AER-CA4A-0000-0001")
        peerSends(bob, me, "[TRIVOR_CANCEL_REQUEST]")
        peerSends("AER-CA4A-0000-0001", me, "[TRIVOR_REJECTED]")
        // A cancel from Bob and a rejection from Carla each remove that contact.
        waitFor { LocalStorageManager.getContacts(context).isEmpty() }
    }

    @Test fun contactAndAccountDeletionAreNoted() {
        running(bob, "AER-CA4A-0000-0001")
        peerSends(bob, me, "[TRIVOR_CONTACT_DELETED]")
        peerSends("AER-CA4A-0000-0001", me, "[TRIVOR_ACCOUNT_DELETED]")
        // Neither contact is removed; the wait ends once each is pending or unverified, and each
        // chat gets one warning message.
        waitFor { LocalStorageManager.getContacts(context).let { list -> list.all { it.isPending || !it.isVerified } } }
        val contacts = LocalStorageManager.getContacts(context).associateBy { it.trivorId }
        assertEquals("⚠️ Aus Kontakten entfernt", contacts.getValue(bob).lastMessage)
        assertTrue(contacts.getValue("AER-CA4A-0000-0001").isVerified.not())
        assertEquals("⚠️ Dieser Kontakt hat Sie aus seiner Kontaktliste entfernt.", chat().single().text)
        assertEquals("⚠️ Dieser Kontakt hat sein Profil endgültig gelöscht.",
            LocalStorageManager.getChatMessages(context, "AER-CA4A-0000-0001").single().text)
    }

    @Test fun editDeleteAndClearFromThePeerChangeTheChat() {
        running(bob)
        LocalStorageManager.saveChatMessages(context, bob, listOf(
            ChatMessage(id = "m1", senderId = bob, recipientId = me, text = "Alt", timestamp = 1_000_000, isFromMe = false),
            ChatMessage(id = "m2", senderId = bob, recipientId = me, text = "Weg", timestamp = 5_000_000, isFromMe = false)
        ))
        // Fields are message id, timestamp and new text; the text keeps its colon, so it runs to
        // the end of the payload.
        peerSends(bob, me, "[TRIVOR_MSG_EDITED:m1:1000000:Neu: mit Doppelpunkt]")
        // Neither the id nor the timestamp equals m2's, but the wait below still expects one
        // message to be marked deleted.
        peerSends(bob, me, "[TRIVOR_MSG_DELETED:other:5000500]")
        waitFor { chat().any { it.isDeleted } && chat().any { it.isEdited } }
        assertEquals("Neu: mit Doppelpunkt", chat().first { it.id == "m1" }.text)
        peerSends(bob, me, "[TRIVOR_CHAT_CLEARED]")
        // Clearing replaces the whole chat with one notice.
        waitFor { chat().map { it.text } == listOf("⚠️ Dieser Chat wurde von Ihrem Kontakt gelöscht.") }
    }

    @Test fun profileUpdateRenamesAndStoresTheAvatar() {
        running(bob)
        val avatar = jpeg()
        peerSends(bob, me, "[TRIVOR_PROFILE_UPDATE:Robert:${Base64.getEncoder().encodeToString(avatar)}]")
        waitFor { bobContact()!!.name == "Robert" }
        assertTrue(File(bobContact()!!.avatarPath!!).readBytes().contentEquals(avatar))
        // A profile update changes name and avatar without adding a chat message.
        assertTrue(chat().isEmpty())
    }

    @Test fun messagesOlderThanTenMinutesBeforeTheSessionAreDropped() {
        running(bob)
        // The session start lies 11 minutes ahead, so a message sent now is more than ten minutes
        // older than the session and is dropped.
        LocalStorageManager.setSessionStartTime(context, System.currentTimeMillis() + 11 * 60 * 1000L)
        peerSends(bob, me, "Zu alt")
        // Gives the service time to receive and drop the old message before the session start
        // changes.
        Thread.sleep(1500)
        // At 9 minutes the message falls inside the window and is kept.
        LocalStorageManager.setSessionStartTime(context, System.currentTimeMillis() + 9 * 60 * 1000L)
        peerSends(bob, me, "Noch gültig")
        waitFor { chat().isNotEmpty() }
        // Waits further so a late arrival of "Zu alt" would still fail the check.
        Thread.sleep(2500)
        assertEquals(listOf("Noch gültig"), chat().map { it.text })
    }
}
