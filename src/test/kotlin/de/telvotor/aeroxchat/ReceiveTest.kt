package de.telvotor.aeroxchat

import android.app.NotificationManager
import android.graphics.Bitmap
import de.telvotor.aeroxchat.model.ChatMessage
import de.telvotor.aeroxchat.util.LocalStorageManager
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Job 22: TrivorBackgroundService, started by the app, receiving from the relay. */
class ReceiveTest : AppTestBase() {
    private val bob = "AER-B0B0-B0B0-B0B0"
    private lateinit var me: String

    private fun running(vararg contacts: String) {
        me = identity("Alice")
        contacts.forEach { contact(it, "Bob") }
        launch()
        startService(me)
    }

    private fun chat() = LocalStorageManager.getChatMessages(context, bob)
    private fun bobContact() = LocalStorageManager.getContacts(context).firstOrNull { it.trivorId == bob }
    private fun notifiedTitles() =
        shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.map { it.extras.getString("android.title") }

    @Test fun textsArriveByPollingAndWebSocketOnceEachWithReplyQuote() {
        me = identity("Alice")
        launch()
        peerSends(bob, me, "Vor dem Start")           // queued: picked up by the first poll
        startService(me)
        waitFor { chat().any { it.text == "Vor dem Start" } }
        peerSends(bob, me, "[TRIVOR_REPLY:Vor dem Start]Per WebSocket")   // pushed to the open socket
        waitFor { chat().any { it.text == "Per WebSocket" } }
        Thread.sleep(2500)
        assertEquals(listOf("Vor dem Start", "Per WebSocket"), chat().map { it.text })
        assertEquals("Vor dem Start", chat()[1].replyToText)
        assertEquals("Kontakt $bob", bobContact()!!.name)
        assertEquals(2, bobContact()!!.unreadCount)
        assertTrue(notifiedTitles().containsAll(listOf("AeroxChat", "Kontakt $bob")))   // foreground + message
    }

    @Test fun imageAndAudioPayloadsAreStoredByType() {
        running(bob)
        val jpeg = ByteArrayOutputStream().also { solidBitmap().compress(Bitmap.CompressFormat.JPEG, 80, it) }.toByteArray()
        val audio = ByteArray(600) { (it % 50).toByte() }
        peerSends(bob, me, jpeg, "image")
        waitFor { chat().size == 1 }
        peerSends(bob, me, audio, "audio")
        waitFor { chat().size == 2 }
        val (image, voice) = chat()
        assertEquals("image", image.msgType)
        assertTrue(File(image.text).readBytes().contentEquals(jpeg))
        assertEquals("audio", voice.msgType)
        assertEquals(Base64.getEncoder().encodeToString(audio), voice.text)
        assertEquals("🎤 Sprachnachricht", bobContact()!!.lastMessage)
    }

    @Test fun requestWithAvatarThenConfirmMakesAContact() {
        running()
        val avatar = Base64.getEncoder().encodeToString(byteArrayOf(1, 2, 3, 4))
        peerSends(bob, me, "[TRIVOR_REQUEST:Bob:$avatar]")
        waitFor { bobContact()?.isPending == true }
        assertEquals("Bob", bobContact()!!.name)
        assertTrue(File(bobContact()!!.avatarPath!!).readBytes().contentEquals(byteArrayOf(1, 2, 3, 4)))
        waitFor { notifiedTitles().contains("Bob") }
        peerSends(bob, me, "[TRIVOR_CONFIRM:Bobby:]")
        waitFor { bobContact()?.isPending == false }
        assertEquals("Bobby", bobContact()!!.name)
    }

    @Test fun cancelledAndRejectedRequestsRemoveTheContact() {
        running(bob, "AER-CA4A-0000-0001")
        peerSends(bob, me, "[TRIVOR_CANCEL_REQUEST]")
        peerSends("AER-CA4A-0000-0001", me, "[TRIVOR_REJECTED]")
        waitFor { LocalStorageManager.getContacts(context).isEmpty() }
    }

    @Test fun contactAndAccountDeletionAreNoted() {
        running(bob, "AER-CA4A-0000-0001")
        peerSends(bob, me, "[TRIVOR_CONTACT_DELETED]")
        peerSends("AER-CA4A-0000-0001", me, "[TRIVOR_ACCOUNT_DELETED]")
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
        peerSends(bob, me, "[TRIVOR_MSG_EDITED:m1:1000000:Neu: mit Doppelpunkt]")
        peerSends(bob, me, "[TRIVOR_MSG_DELETED:other:5000500]")
        waitFor { chat().any { it.isDeleted } && chat().any { it.isEdited } }
        assertEquals("Neu: mit Doppelpunkt", chat().first { it.id == "m1" }.text)
        peerSends(bob, me, "[TRIVOR_CHAT_CLEARED]")
        waitFor { chat().map { it.text } == listOf("⚠️ Dieser Chat wurde von Ihrem Kontakt gelöscht.") }
    }

    @Test fun profileUpdateRenamesAndStoresTheAvatar() {
        running(bob)
        peerSends(bob, me, "[TRIVOR_PROFILE_UPDATE:Robert:${Base64.getEncoder().encodeToString(byteArrayOf(9, 9))}]")
        waitFor { bobContact()!!.name == "Robert" }
        assertTrue(File(bobContact()!!.avatarPath!!).readBytes().contentEquals(byteArrayOf(9, 9)))
    }

    @Test fun messagesOlderThanTenMinutesBeforeTheSessionAreDropped() {
        running(bob)
        LocalStorageManager.setSessionStartTime(context, System.currentTimeMillis() + 11 * 60 * 1000L)
        peerSends(bob, me, "Zu alt")
        Thread.sleep(1500)
        LocalStorageManager.setSessionStartTime(context, System.currentTimeMillis() + 9 * 60 * 1000L)
        peerSends(bob, me, "Noch gültig")
        waitFor { chat().isNotEmpty() }
        Thread.sleep(2500)
        assertEquals(listOf("Noch gültig"), chat().map { it.text })
    }
}
