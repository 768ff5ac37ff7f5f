/*
 * Covers the start before the main screen appears: the update dialog, which follows the relay's
 * version fields; the PIN lock screen, with its wrong-attempt count and lockout; and the wipe
 * after the seventh wrong PIN. newerVersion sets the relay fields before launch, lockedStart seeds
 * an identity and a PIN so the lock screen shows, and enter taps digits on the keypad. Storage
 * values are set directly and followed by recreate to test later stages without many taps.
 */
package de.telvotor.aeroxchat

import android.content.Intent
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.test.espresso.Espresso
import de.telvotor.aeroxchat.stubs.AppHost
import de.telvotor.aeroxchat.util.LocalStorageManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The start's own parts: update dialog, app lock, routing. */
class StartTest : AppTestBase() {
    /**
     * Without this call the relay brings no dialog, as sameVersionOrUnreachableRelayShowsNoDialog
     * checks.
     */
    private fun newerVersion(force: Boolean) {
        relay.latestVersionCode = 15
        relay.latestVersionName = "1.3.0"
        relay.updateUrl = "https://messenger.example/download/1.3.0"
        relay.forceUpdate = force
    }

    @Test fun newerVersionOffersDownloadAndLater() {
        newerVersion(force = false)
        launch()
        waitForText("Version 1.3.0 ist jetzt verfügbar", substring = true)
        click("JETZT HERUNTERLADEN")
        // The download opens the URL as a VIEW intent, and the dialog stays open until SPÄTER.
        val opened = shadowOf(context).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://messenger.example/download/1.3.0", opened.dataString)
        click("SPÄTER")
        waitFor { !shows("UPDATE VERFÜGBAR") }
    }

    @Test fun forcedUpdateHasNoLaterAndStaysOnDismiss() {
        newerVersion(force = true)
        launch()
        waitForText("UPDATE VERFÜGBAR")
        assertFalse(shows("SPÄTER"))
        // Back does not close a forced update dialog; pressBackUnconditionally does not throw even
        // if back would leave the app.
        Espresso.pressBackUnconditionally()
        compose.waitForIdle()
        assertTrue(shows("UPDATE VERFÜGBAR"))
    }

    @Test fun sameVersionOrUnreachableRelayShowsNoDialog() {
        launch()
        waitForText("Schlüssel erzeugen")
        // A short pause gives the update check time to answer before its absence is asserted.
        Thread.sleep(500)
        compose.waitForIdle()
        assertFalse(shows("UPDATE VERFÜGBAR"))
        // With the relay closed the check fails, and recreate runs the start again.
        relay.close()
        scenario!!.recreate()
        waitForText("Schlüssel erzeugen")
        assertFalse(shows("UPDATE VERFÜGBAR"))
    }

    private fun lockedStart() {
        identity()
        LocalStorageManager.saveAppPin(context, "1234")
        launch()
        waitForText("AeroxChat gesperrt")
    }

    private fun enter(pin: String) = pin.forEach { digit ->
        compose.onAllNodesWithText(digit.toString())[0].performClick()
        compose.waitForIdle()
    }

    @Test fun rightPinUnlocksAndStartsTheService() {
        lockedStart()
        enter("1234")
        waitForText("Kontakte")
        // Runs the services the app asked to start, after which the relay sees the ID connected.
        AppHost.runStartedServices()
        waitFor { relay.isConnected(uiState().trivorId) }
    }

    @Test fun threeWrongPinsBlockTheKeypadAndRightPinResetsTheCount() {
        lockedStart()
        enter("1111"); enter("2222")
        // After two wrong PINs the screen counts the attempts out of seven.
        waitForText("Falsche PIN. Versuch 2 von 7.")
        // The third wrong PIN starts a wait.
        enter("3333")
        waitForText("Bitte warte", substring = true)
        enter("1234")   // keypad blocked: nothing happens
        assertTrue(shows("AeroxChat gesperrt"))
        assertEquals(3, LocalStorageManager.getWrongPinAttempts(context))
        // Clears the lockout but keeps the count at 3, so after recreate the right PIN is
        // accepted.
        LocalStorageManager.setLockoutUntil(context, 0)
        scenario!!.recreate()
        waitForText("AeroxChat gesperrt")
        enter("1234")
        waitForText("Kontakte")
        // The right PIN resets the wrong count to 0.
        assertEquals(0, LocalStorageManager.getWrongPinAttempts(context))
    }

    @Test fun seventhWrongPinWipesChatsContactsAndPin() {
        contact("AER-0000-0000-0001", "Bob")
        lockedStart()
        // Stores six wrong attempts, and recreate reloads the lock screen so the next wrong PIN is
        // the seventh.
        LocalStorageManager.setWrongPinAttempts(context, 6)
        scenario!!.recreate()
        waitForText("AeroxChat gesperrt")
        enter("5555")
        waitForText("App-Sperre Wipe")
        assertTrue(LocalStorageManager.getContacts(context).isEmpty())
        assertNull(LocalStorageManager.getAppPin(context))
    }
}
