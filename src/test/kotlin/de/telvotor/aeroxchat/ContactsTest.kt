/*
 * Drives the contacts tab through the UI helpers of AppTestBase and checks each result in two
 * places: in what the relay received for the peer and in what LocalStorageManager stored. Each
 * test seeds an identity, and sometimes contacts, before launch, then clicks by the German labels.
 * waitFor polls because relay traffic and storage writes land asynchronously. Incoming requests
 * are injected with peerSends, but only after the background service has been started for the own
 * ID.
 */
package de.telvotor.aeroxchat

import android.graphics.Color
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performTouchInput
import de.telvotor.aeroxchat.model.ChatMessage
import de.telvotor.aeroxchat.util.LocalStorageManager
import de.telvotor.aeroxchat.util.QrCodeGenerator
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

/** Contacts list, requests by ID or QR code, answers, pinning and deleting, through the "Kontakte" tab. */
class ContactsTest : AppTestBase() {
    /**
     * Peer ID in the AER-XXXX-XXXX-XXXX shape; several tests type it lowercased and still expect
     * this upper-case form back.
     */
    private val bob = "AER-B0B0-B0B0-B0B0"

    /**
     * The wait needs exactly this list, with the same request payload twice, so one send or a
     * third send both keep it from passing; the field after the own name is empty because no
     * avatar is set.
     */
    private fun requestSent(to: String) =
        waitFor { relay.payloadsFor(to) == listOf("[TRIVOR_REQUEST:Alice:]", "[TRIVOR_REQUEST:Alice:]") }

    @Test fun addByIdSendsARequestAndShowsThePendingRow() {
        identity("Alice")
        launch()
        clickIcon("Kontakt hinzufügen")
        // The add button starts disabled while the ID field is empty.
        waitForText("Hinzufügen").assertIsNotEnabled()
        field("Aerox ID").setText(bob.lowercase())
        click("Hinzufügen")
        waitForText("Warte auf Bestätigung...")
        requestSent(bob)
        // single() also fails if adding created more than one contact.
        assertTrue(LocalStorageManager.getContacts(context).single().isWaitingForConfirm)
    }

    @Test fun aPastedJsonWithAnIdAddsThatId() {
        identity("Alice")
        launch()
        clickIcon("Kontakt hinzufügen")
        // A JSON object with an id field is accepted in place of a bare ID; the assertion below
        // shows the stored ID comes out upper-cased.
        field("Aerox ID").setText("""{"id":"${bob.lowercase()}"}""")
        click("Hinzufügen")
        requestSent(bob)
        assertEquals(bob, LocalStorageManager.getContacts(context).single().trivorId)
    }

    @Test fun addByQrPhotoFromTheGallerySendsARequest() {
        identity("Alice")
        launch()
        clickIcon("Kontakt hinzufügen")
        click("QR-Code scannen")
        click("QR-Code Foto aus Galerie wählen")
        // The gallery answers with a 300-pixel QR code of the peer's ID, so reading the picture
        // must lead to the same request as typing the ID.
        deviceAnswers(galleryImage(QrCodeGenerator.generateQrCode(bob, 300, Color.WHITE, Color.BLACK)))
        waitForText("Warte auf Bestätigung...")
        requestSent(bob)
    }

    /**
     * The service must run for the own ID before the peer sends, or the request would not reach
     * the screen; returns the own ID.
     */
    private fun incomingRequest(): String {
        val me = identity("Alice")
        launch()
        startService(me)
        peerSends(bob, me, "[TRIVOR_REQUEST:Bob:]")
        waitForText("Möchte Sie als Kontakt hinzufügen")
        return me
    }

    @Test fun confirmingARequestAnswersAndOpensTheChat() {
        incomingRequest()
        click("Bestätigen")
        waitForText("Sichere Nachricht...")
        // Confirming sends only the confirm payload, and isPending turning false shows the row
        // became a full contact.
        waitFor { relay.payloadsFor(bob) == listOf("[TRIVOR_CONFIRM:Alice:]") }
        assertFalse(LocalStorageManager.getContacts(context).single().isPending)
    }

    @Test fun rejectingARequestAnswersAndRemovesTheRow() {
        incomingRequest()
        click("Ablehnen")
        waitForText("Keine Kontakte gefunden")
        waitFor { relay.payloadsFor(bob) == listOf("[TRIVOR_REJECTED]") }
    }

    @Test fun cancellingAnOwnRequestTellsThePeer() {
        identity("Alice")
        // Seeds a request Alice sent herself and still awaits an answer for, which is the row that
        // offers Abbrechen.
        contact(bob, "Bob", pending = true, waiting = true)
        launch()
        click("Abbrechen")
        waitForText("Keine Kontakte gefunden")
        waitFor { relay.payloadsFor(bob) == listOf("[TRIVOR_CANCEL_REQUEST]") }
    }

    /**
     * A long press opens the row's menu; waitForIdle lets it compose before the caller clicks an
     * entry.
     */
    private fun longPress(name: String) {
        waitForText(name).performTouchInput { longClick() }
        compose.waitForIdle()
    }

    @Test fun atMostThreeContactsCanBePinned() {
        identity("Alice")
        (1..4).forEach { contact("AER-0000-0000-000$it", "Kontakt $it") }
        launch()
        (1..3).forEach { longPress("Kontakt $it"); click("\ud83d\udccc Oben anpinnen") }
        waitFor { LocalStorageManager.getContacts(context).count { it.isPinned } == 3 }
        longPress("Kontakt 4")
        click("\ud83d\udccc Oben anpinnen")
        // The fourth pin is refused, and the refusal is shown as a toast with this text.
        assertEquals("Maximal 3 Kontakte können angepinnt werden.", ShadowToast.getTextOfLatestToast())
        longPress("Kontakt 1")
        // A pinned row's menu shows the unpin entry, and using it brings the pinned count down
        // from 3 to 2.
        click("\ud83d\udccc Kontakt loslösen")
        waitFor { LocalStorageManager.getContacts(context).count { it.isPinned } == 2 }
    }

    @Test fun deletingAContactTellsThePeerAndRemovesItsData() {
        identity("Alice")
        contact(bob, "Bob")
        LocalStorageManager.saveChatMessage(context, bob, ChatMessage(senderId = bob, recipientId = "me", text = "Hallo", isFromMe = false))
        // Chat history and an avatar file named avatar_<id>.jpg are seeded so the test can check
        // that deleting the contact removes both.
        val avatar = File(context.filesDir, "avatar_$bob.jpg").apply { writeBytes(byteArrayOf(1, 2)) }
        launch()
        longPress("Bob")
        click("Kontakt löschen")
        waitForText("Kontakt löschen?")
        click("Löschen")
        waitForText("Keine Kontakte gefunden")
        waitFor { relay.payloadsFor(bob) == listOf("[TRIVOR_CONTACT_DELETED]") }
        // The file name comes from getChatFileName, so the check follows whatever naming the
        // storage uses.
        assertFalse(File(context.filesDir, LocalStorageManager.getChatFileName(bob)).exists())
        assertFalse(avatar.exists())
    }

    @Test fun listCountsUnreadAndSearchByNameOrId() {
        identity("Alice")
        contact(bob, "Bob")
        contact("AER-CA4A-0000-0001", "Carla")
        // Gives only Bob an unread count of 5; Carla keeps hers.
        LocalStorageManager.saveContacts(context, LocalStorageManager.getContacts(context).map { if (it.name == "Bob") it.copy(unreadCount = 5) else it })
        launch()
        waitForText("Carla")
        // Both numbers must be shown: 5 is Bob's unread count, and none of the seeded names or IDs
        // contains a 2.
        assertTrue(shows("2") && shows("5"))
        // The search ignores case: "car" finds Carla and hides Bob.
        field("Kontakte durchsuchen...").setText("car")
        waitFor { !shows("Bob") }
        assertTrue(shows("Carla"))
        // The search field is addressed by the text it now holds; B0B0 matches Bob's ID, not his
        // name.
        field("car").setText("B0B0")
        waitFor { !shows("Carla") && shows("Bob") }
        // A term that matches nothing shows the empty-list text and leaves no node with Bob's
        // name.
        field("B0B0").setText("Zoe")
        waitForText("Keine Kontakte gefunden")
        assertEquals(0, compose.onAllNodesWithText("Bob").fetchSemanticsNodes().size)
    }
}
