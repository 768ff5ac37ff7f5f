/*
 * Exercises the profile tab. Renames and new avatars are broadcast to contacts through the relay;
 * ID, login code and public key are copied to the clipboard; the PIN can be set; the profile can
 * be deleted; the website link asks before opening; and the security screen opens and closes. Each
 * test goes through profile(), which seeds Alice plus any contacts, all named Bob, and opens the
 * tab. uiState() supplies the expected ID, login code and key. The avatar tests read the pixel at
 * the picture's centre from a rendered screen.
 */
package de.telvotor.aeroxchat

import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import androidx.compose.ui.test.onNodeWithContentDescription
import de.telvotor.aeroxchat.crypto.CryptoManager
import de.telvotor.aeroxchat.util.LocalStorageManager
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** App PIN, profile, settings, website link and security info, through the "Profil" tab. */
class ProfileTest : AppTestBase() {
    private val bob = "AER-B0B0-B0B0-B0B0"

    /**
     * Every contact is named Bob, which the rename test uses to cause a name clash.
     */
    private fun profile(vararg contacts: String) {
        identity("Alice")
        contacts.forEach { contact(it, "Bob") }
        launch()
        click("Profil")
        waitForText("Dein Profil")
    }

    /**
     * Reads the text of the first clip item; the !! fails the test if nothing was copied.
     */
    private fun clipboard() = (context.getSystemService(ClipboardManager::class.java)).primaryClip!!.getItemAt(0).text.toString()

    @Test fun renameIsBroadcastAndAContactsNameIsRefused() {
        profile(bob)
        clickIcon("Namen bearbeiten")
        // The name field is found by its current text, and Bob clashes with the contact's name, so
        // saving is refused.
        field("Alice").setText("Bob")
        click("Speichern")
        waitForText("Name bereits vergeben!")
        field("Bob").setText("Alicia")
        click("Speichern")
        // Only the prefix is checked: the update carries the new name first, followed by a colon.
        waitFor { relay.payloadsFor(bob).any { it.startsWith("[TRIVOR_PROFILE_UPDATE:Alicia:") } }
        assertEquals("Alicia", uiState().displayName)
    }

    /** The colour drawn at the centre of the profile picture. */
    private fun avatarCentre(): Int {
        // The centre of the node's bounds, in window coordinates, matches the coordinates of the
        // decor view drawn below.
        val centre = compose.onNodeWithContentDescription("Profilbild").fetchSemanticsNode().boundsInWindow.center
        var pixel = 0
        // Draws the whole decor view into a bitmap on the activity's thread and samples that one
        // pixel; the var carries the value out of the lambda.
        scenario!!.onActivity {
            val view = it.window.decorView
            val screen = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(screen))
            pixel = screen.getPixel(centre.x.toInt(), centre.y.toInt())
        }
        return pixel
    }

    @Test fun newAvatarIsBroadcastWithItsImageAndShownAfterEachPick() {
        profile(bob)
        // substring = false clicks only a node whose whole text is A, not every label that
        // contains an A.
        click("A", substring = false)
        deviceAnswers(galleryImage(solidBitmap(0xFF00CC00.toInt())))
        waitFor { relay.payloadsFor(bob).any { it.startsWith("[TRIVOR_PROFILE_UPDATE:Alice:/9j/") } }
        // The picked image is stored as profile_avatar.jpg in filesDir.
        assertTrue(File(context.filesDir, "profile_avatar.jpg").length() > 0)
        // A threshold is used instead of an exact colour because the picture on screen comes from
        // a stored JPEG, which is lossy.
        waitFor { Color.green(avatarCentre()) > 0xA0 }
        clickIcon("Profilbild")
        deviceAnswers(galleryImage(solidBitmap(0xFF0033CC.toInt())))
        // The second pick sends a second update, so the peer now holds two payloads.
        waitFor { relay.payloadsFor(bob).size == 2 }
        // The new picture replaces the old one: blue must be high and green low at the centre.
        waitFor { avatarCentre().let { Color.blue(it) > 0xA0 && Color.green(it) < 0x60 } }
    }

    @Test fun idLoginCodeAndKeyAreCopiedAndQrIsShown() {
        profile()
        val state = uiState()
        click("ID kopieren")
        assertEquals(state.trivorId, clipboard())
        click("QR-Code")
        waitForText("Dein Öffentlicher QR-Code")
        waitFor { shows("Schließen") }
        click("Schließen")
        clickIcon("Einstellungen")
        click("Anmeldeschlüssel anzeigen")
        // The login code appears only after asking for it; Verstecken hides it again before the
        // key is shown.
        waitForText(state.loginCode)
        click("Kopieren")
        assertEquals(state.loginCode, clipboard())
        click("Verstecken")
        click("Schlüssel anzeigen")
        waitForText(state.publicKeyBase64)
        click("Kopieren")
        assertEquals(state.publicKeyBase64, clipboard())
    }

    private fun setPin(first: String, second: String) {
        clickIcon("Einstellungen")
        click("App-PIN festlegen")
        field("Neue PIN (4-6 Ziffern)").setText(first)
        field("PIN bestätigen").setText(second)
        click("Speichern")
    }

    @Test fun validPinIsSavedAndLocksTheNextStart() {
        profile()
        setPin("1234", "1234")
        assertEquals("1234", LocalStorageManager.getAppPin(context))
        // recreate restarts the activity, and the saved PIN makes the restart show the lock
        // screen.
        scenario!!.recreate()
        waitForText("AeroxChat gesperrt")
    }

    @Test fun differentOrMalformedPinsAreNotSaved() {
        profile()
        setPin("1234", "1235")
        assertNull(LocalStorageManager.getAppPin(context))
        // The settings stay open after the refused mismatch, so the dialog is reopened directly.
        click("App-PIN festlegen")
        // Matching entries are still refused when they contain a non-digit.
        field("Neue PIN (4-6 Ziffern)").setText("12a4")
        field("PIN bestätigen").setText("12a4")
        click("Speichern")
        assertNull(LocalStorageManager.getAppPin(context))
    }

    @Test fun deletingTheProfileTellsContactsAndWipesEverything() {
        profile(bob)
        clickIcon("Einstellungen")
        click("Profil endgültig löschen")
        waitForText("Profil endgültig löschen?")
        click("Endgültig löschen")
        waitForText("Schlüssel erzeugen")
        // An exact list: the account-deleted notice is the only payload the contact received.
        assertEquals(listOf("[TRIVOR_ACCOUNT_DELETED]"), relay.payloadsFor(bob))
        assertNull(CryptoManager.getKeyPair(context))
        assertTrue(LocalStorageManager.getContacts(context).isEmpty())
        // Deleting also removes the stored display name from the profile preferences.
        assertNull(context.getSharedPreferences("trivor_profile_prefs", 0).getString("display_name", null))
    }

    @Test fun websiteLinkOpensTheBrowserAfterAsking() {
        profile()
        click("by studio.example")
        waitForText("Website öffnen?")
        click("Öffnen")
        // nextStartedActivity returns the intent that clicking Öffnen started.
        val intent = shadowOf(context).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://studio.example", intent.dataString)
    }

    @Test fun infoIconOpensTheSecurityScreenAndBackReturns() {
        profile()
        clickIcon("Über AeroxChat & Sicherheit")
        waitForText("Technische Details")
        assertFalse(shows("Dein Profil"))
        clickIcon("Zurück")
        waitForText("Dein Profil")
        // Back leads to the profile again, with the identity still loaded.
        assertNotNull(uiState().trivorId)
    }
}
