/*
 * Exercises the chat screen with a confirmed contact. Each test runs openChat, acts through the
 * UI, and checks three things: the payloads and fields the RelayServer stub recorded, the messages
 * LocalStorageManager keeps, and the nodes on screen. Media tests answer the gallery or camera
 * through deviceAnswers; where a capture is involved, they first write the expected file into the
 * cache directory with deviceWrites.
 */
package de.telvotor.aeroxchat

import android.app.NotificationManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.swipe
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import de.telvotor.aeroxchat.util.LocalStorageManager
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

/** An open chat with the confirmed contact Bob: history, messages, replies, edits, deletes, media and the note. */
class ChatTest : AppTestBase() {
    /**
     * Bob is a fixed ID in the same AER format; relay payloads and stored messages are looked up
     * by it.
     */
    private val bob = "AER-B0B0-B0B0-B0B0"
    /**
     * Set by openChat to the local identity's ID; startService and peerSends need it as the
     * recipient.
     */
    private lateinit var me: String

    /**
     * Bob is added as neither pending nor waiting, so he counts as confirmed. The input
     * placeholder appearing marks the chat as open.
     */
    private fun openChat() {
        me = identity("Alice")
        contact(bob, "Bob")
        launch()
        click("Bob")
        waitForText("Sichere Nachricht...")
    }

    /**
     * setText avoids focusing the field, and waiting for the text confirms the bubble rendered
     * before the next step.
     */
    private fun send(text: String) {
        field("Sichere Nachricht...").setText(text)
        clickIcon("Senden")
        waitForText(text)
    }

    private fun longPress(text: String) {
        waitForText(text).performTouchInput { longClick() }
        compose.waitForIdle()
    }

    /** What the relay holds for Bob, once it holds [count] messages. */
    private fun relayed(count: Int): List<String> {
        // Reads again after the wait so the returned list has exactly count entries.
        waitFor { relay.payloadsFor(bob).size == count }
        return relay.payloadsFor(bob)
    }

    /** The file the app handed to the camera (or recorder), as the device writes it. */
    private fun deviceWrites(prefix: String, bytes: ByteArray) =
        context.cacheDir.listFiles()!!.single { it.name.startsWith(prefix) }.writeBytes(bytes)

    @Test fun textsAndAReplyReachThePeerWithDateHeaderAndQuote() {
        openChat()
        waitForText("Chat gestartet")
        send("Hallo Bob")
        send("Wie geht's?")
        longPress("Hallo Bob")
        click("Antworten")
        send("Gut, danke")
        // A reply goes out as the quoted text in a [TRIVOR_REPLY:...] prefix, followed by the new
        // text.
        assertEquals(listOf("Hallo Bob", "Wie geht's?", "[TRIVOR_REPLY:Hallo Bob]Gut, danke"), relayed(3))
        // Two nodes: the original bubble and the quote inside the reply bubble.
        assertEquals(2, compose.onAllNodesWithText("Hallo Bob").fetchSemanticsNodes().size)
        // The date header shows today's date as day.month.year.
        assertTrue(shows(SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY).format(Date())))
        assertEquals("Hallo Bob", LocalStorageManager.getChatMessages(context, bob).last().replyToText)
    }

    @Test fun swipingAnImageRepliesWithItsQuote() {
        openChat()
        clickIcon("Medien & Datei anhängen")
        deviceAnswers(galleryImage(solidBitmap()))
        waitFor { compose.onAllNodesWithContentDescription("Bild").fetchSemanticsNodes().isNotEmpty() }
        // A 300 px rightward swipe on the image starts a reply whose quote reads 📷 Bild.
        compose.onAllNodesWithContentDescription("Bild")[0].performTouchInput { swipe(center, center + Offset(300f, 0f)) }
        waitForText("📷 Bild")
        send("Schönes Bild")
        // Index 1, because the image itself was the first post.
        assertEquals("[TRIVOR_REPLY:📷 Bild]Schönes Bild", relayed(2)[1])
    }

    @Test fun aTextOrImageTheRelayRefusesIsReported() {
        openChat()
        relay.refuseNextPosts = 6
        send("Hallo Bob")
        waitFor { ShadowToast.getTextOfLatestToast() == "Fehler beim Senden der Nachricht" }
        clickIcon("Medien & Datei anhängen")
        deviceAnswers(galleryImage(solidBitmap()))
        waitFor { ShadowToast.getTextOfLatestToast() == "Fehler beim Senden des Fotos" }
        // Neither the refused text nor the refused photo may appear in relay.messages.
        assertTrue(relay.messages.isEmpty())
    }

    @Test fun editingAnOwnMessageMarksItAndTellsThePeer() {
        openChat()
        send("Hallo")
        longPress("Hallo")
        click("✏️ Nachricht bearbeiten")
        // The edit dialog's field is found by its current value.
        field("Hallo").setText("Hallo!")
        click("Speichern")
        waitForText("bearbeitet")
        waitForText("Hallo!")
        val sent = LocalStorageManager.getChatMessages(context, bob).single { it.isFromMe }
        // The edit notice carries the original message's id and timestamp plus the new text. It is
        // the second post, after the original.
        assertEquals("[TRIVOR_MSG_EDITED:${sent.id}:${sent.timestamp}:Hallo!]", relayed(2)[1])
    }

    @Test fun deleteForAllTellsThePeerAndDeleteForMeOnlyRemovesLocally() {
        openChat()
        send("Eins")
        send("Zwei")
        longPress("Eins")
        click("🗑️ Für alle löschen")
        waitForText("🚫 Diese Nachricht wurde gelöscht")
        assertTrue(relayed(3)[2].startsWith("[TRIVOR_MSG_DELETED:"))
        longPress("Zwei")
        click("🗑️ Nur für mich löschen")
        waitFor { !shows("Zwei") }
        assertFalse(LocalStorageManager.getChatMessages(context, bob).any { it.text == "Zwei" })
        Thread.sleep(500)
        // Three posts: Eins, Zwei and the delete-for-all notice. The pause gives any delete-for-me
        // post time to show up, and none may.
        assertEquals(3, relay.messages.size)
    }

    @Test fun galleryImageIsSentAndOpensInTheViewer() {
        openChat()
        clickIcon("Medien & Datei anhängen")
        deviceAnswers(galleryImage(solidBitmap()))
        relayed(1)
        assertEquals("image", relay.messages.single().getString("msgType"))
        assertTrue(relay.payloadsFor(bob).isNotEmpty() && relay.messages.single().getString("encryptedData").startsWith("/9j/"))
        waitFor { compose.onAllNodesWithContentDescription("Bild").fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithContentDescription("Bild")[0].performClick()
        compose.waitForIdle()
        waitFor { compose.onAllNodesWithContentDescription("Bildansicht").fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithContentDescription("Bildansicht")[0].performClick()
        waitFor { compose.onAllNodesWithContentDescription("Bildansicht").fetchSemanticsNodes().isEmpty() }
        // Long press on the bubble's time row, below the picture (a press on the picture opens the viewer).
        val time = LocalStorageManager.formatTimestamp(LocalStorageManager.getChatMessages(context, bob).single { it.isFromMe }.timestamp)
        waitForText(time).performTouchInput { longClick(bottomCenter - Offset(0f, 10f)) }
        waitForText("🗑️ Für alle löschen")
        assertFalse(shows("✏️ Nachricht bearbeiten"))   // an image's path is no text to edit
    }

    @Test fun cameraPhotoAndVideoAreSentAsMedia() {
        openChat()
        clickIcon("Kamera Foto/Video")
        click("📷 Foto aufnehmen")
        // single() requires exactly one cache file starting with camera_ at this point: the one
        // the app created for the capture.
        deviceWrites("camera_", jpeg())
        deviceAnswers(null)
        relayed(1)
        clickIcon("Kamera Foto/Video")
        click("🎥 Video aufnehmen")
        deviceWrites("camera_", byteArrayOf(0, 0, 0, 0x18, 0x66, 0x74, 0x79, 0x70) + ByteArray(600) { 7 })
        deviceAnswers(null)
        relayed(2)
        // The photo must come first and the video second, both on the relay and in local storage.
        assertEquals(listOf("image", "video"), relay.messages.map { it.getString("msgType") })
        assertEquals(listOf("image", "video"), LocalStorageManager.getChatMessages(context, bob).filter { it.isFromMe }.map { it.msgType })
        click("▶ 🎥 Video")
        // The player opens showing 0:00, and closing it must remove that text.
        waitForText("0:00")
        clickIcon("Schließen")
        waitFor { !shows("0:00") }
    }

    @Test fun voiceMessageIsRecordedSentAndPlayed() {
        openChat()
        clickIcon("Sprachnachricht aufnehmen")
        waitForText("Aufnahme läuft...")
        deviceWrites("voice_", ByteArray(2048) { (it % 120).toByte() })
        clickIcon("Senden")
        relayed(1)
        assertEquals("audio", relay.messages.single().getString("msgType"))
        val voice = LocalStorageManager.getChatMessages(context, bob).single { it.isFromMe }
        // Robolectric's media player needs media info for a data source. This registers 3000 ms
        // for the file the voice message is stored as, aud_<id>.m4a in the cache directory.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(File(context.cacheDir, "aud_${voice.id}.m4a").absolutePath), ShadowMediaPlayer.MediaInfo(3000, 0))
        waitForText("🎤 Sprachnachricht")
        // Play switches the label to Wiedergabe..., and pausing switches it back.
        clickIcon("Audio Play/Pause")
        waitForText("Wiedergabe...")
        clickIcon("Audio Play/Pause")
        waitForText("🎤 Sprachnachricht")
    }

    @Test fun noteIsSavedWithTheContact() {
        openChat()
        // Clicking the text showing Bob's ID opens the screen with the note field.
        click(bob)
        field("Notiz hinzufügen...").setText("Kennt Carla")
        click("Speichern")
        assertEquals("Kennt Carla", LocalStorageManager.getContacts(context).single().note)
    }

    @Test fun peerMessageAppearsInTheOpenChatWithoutUnreadOrNotification() {
        openChat()
        // The app's service must be connected to the relay before Bob's message is posted.
        startService(me)
        peerSends(bob, me, "Hallo Alice")
        waitForText("Hallo Alice")
        // With the chat open, the incoming message counts as read and posts no notification titled
        // Bob.
        assertEquals(0, LocalStorageManager.getContacts(context).single().unreadCount)
        assertTrue(shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.none { it.extras.getString("android.title") == "Bob" })
        clickIcon("Zurück")
        waitForText("Kontakte")
    }

    @Test fun blankTextSendsNothing() {
        openChat()
        field("Sichere Nachricht...").setText("   ")
        // Whitespace-only text leaves no Senden icon to click.
        assertTrue(compose.onAllNodesWithContentDescription("Senden").fetchSemanticsNodes().isEmpty())
        // The pause leaves time for any stray send before checking that the relay is empty.
        Thread.sleep(500)
        assertTrue(relay.messages.isEmpty())
    }
}
