package de.telvotor.aeroxchat

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * The compromised-device block, through the start. Run in both views by tools/test.sh: with the host's own view /bin/su
 * exists and the app must block; with the Android-like view it must start normally.
 */
class DeviceSecurityTest : AppTestBase() {
    @Test fun rootMarkerBlocksTheAppAndAppBeendenFinishes() {
        launch()
        if (File("/bin/su").exists()) {
            waitForText("Sicherheitswarnung")
            assertFalse(shows("Foto wählen"))
            click("App beenden")
            scenario!!.onActivity { assertTrue(it.isFinishing) }
        } else {
            waitForText("Schlüssel erzeugen")
            assertFalse(shows("Sicherheitswarnung"))
            assertEquals(0, relay.registrations.size)
        }
    }
}
