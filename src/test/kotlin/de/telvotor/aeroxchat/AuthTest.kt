/*
 * Drives the app end to end under Robolectric. register walks onboarding from launch through the
 * name, an optional gallery photo and the swipe that generates keys. The tests then check the
 * resulting UI state, the toasts and what the RelayServer stub received. The login test starts
 * from an identity already on disk, logs out and relaunches the activity between steps.
 */
package de.telvotor.aeroxchat

import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Registration and login with the login code, through MainActivity's "auth" route. */
class AuthTest : AppTestBase() {
    private fun register(name: String, photo: Boolean) {
        launch()
        if (photo) {
            click("Foto wählen")
            deviceAnswers(galleryImage(solidBitmap()))
            waitForText("Foto gewählt")
        }
        if (name.isNotEmpty()) waitForText("Dein Name").performTextInput(name)
        click("Schlüssel erzeugen")
        // Six moves of (60, 80) carry the pointer 360 px right and 480 px down from the field's
        // centre, enough to fill the bar. The contacts heading then marks the end of registration.
        waitForText("Hier wischen").performTouchInput {
            down(center)
            repeat(6) { moveBy(Offset(60f, 80f), delayMillis = 0) }
            up()
        }
        waitForText("Kontakte")
    }

    @Test fun registrationWithPhotoCreatesIdQrAndRelayEntry() {
        register("Alice", photo = true)
        // The drag goes on past the full bar: still one registration.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, ShadowToast.shownToastCount())
        assertEquals("Schlüssel erfolgreich generiert & registriert!", ShadowToast.getTextOfLatestToast())
        val state = uiState()
        assertTrue(state.trivorId.matches(Regex("AER-[0-9A-F]{4}-[0-9A-F]{4}-[0-9A-F]{4}")))
        val registration = relay.registrations.getValue(state.trivorId)
        assertEquals("Alice", registration.getString("name"))
        assertEquals(state.publicKeyBase64, registration.getString("publicKey"))
        assertTrue(File(state.profileImageUri!!).length() > 0)
        val qr = state.qrCodeBitmap!!
        val pixels = IntArray(qr.width * qr.height).also { qr.getPixels(it, 0, qr.width, 0, 0, qr.width, qr.height) }
        // Reading the QR bitmap back with ZXing proves it encodes the ID, not just that a bitmap
        // exists.
        val scanned = MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(qr.width, qr.height, pixels))))
        assertEquals(state.trivorId, scanned.text)
    }

    @Test fun blankNameRegistersAsTrivorUser() {
        register("", photo = false)
        assertEquals("Trivor User", uiState().displayName)
        assertEquals("Trivor User", relay.registrations.values.single().getString("name"))
    }

    private fun restart() {
        scenario!!.close()
        launch()
    }

    @Test fun afterLogoutOnlyTheRightLoginCodeLogsInAlsoAfterARestart() {
        identity()
        launch()
        waitForText("Kontakte")
        val code = uiState().loginCode
        click("Profil")
        clickIcon("Einstellungen")
        click("Abmelden")
        waitForText("Anmeldeschlüssel")
        restart()
        waitForText("Anmeldeschlüssel").performTextInput("TRV-0000")
        click("Anmelden")
        waitForText("Ungültiger Anmeldeschlüssel!")
        // The wrong code stays in the field, so the field is found by that value. Entering the
        // right code in lower case must still log in.
        waitForText("TRV-0000").performTextReplacement(code.lowercase())
        click("Anmelden")
        waitForText("Kontakte")
        restart()
        waitForText("Kontakte")
    }
}
