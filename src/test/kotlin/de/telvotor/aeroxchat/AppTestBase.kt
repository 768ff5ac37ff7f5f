package de.telvotor.aeroxchat

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import de.telvotor.aeroxchat.crypto.CryptoManager
import de.telvotor.aeroxchat.model.Contact
import de.telvotor.aeroxchat.network.EncryptedMessageEnvelope
import de.telvotor.aeroxchat.network.SecureNetworkClient
import de.telvotor.aeroxchat.stubs.AppHost
import de.telvotor.aeroxchat.stubs.RelayServer
import de.telvotor.aeroxchat.ui.onboarding.OnboardingUiState
import de.telvotor.aeroxchat.ui.onboarding.OnboardingViewModel
import de.telvotor.aeroxchat.util.LocalStorageManager
import java.io.ByteArrayOutputStream
import java.util.Base64
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Relay stand-in, key store and MainActivity launched as the start launches it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class AppTestBase {
    @get:Rule val compose = createEmptyComposeRule()
    lateinit var relay: RelayServer
    var scenario: ActivityScenario<MainActivity>? = null
    val context: Application get() = RuntimeEnvironment.getApplication()

    @Before fun startHost() {
        // With native graphics, a JVM whose first JPEG encode runs on a worker thread (the app's
        // Dispatchers.IO) aborts ("JniConstants: Class not found"): the first one runs here.
        jpeg()
        relay = RelayServer().start()
        AppHost.prepare(relay)
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
    }

    @After fun stopHost() {
        AppHost.stopServices()
        scenario?.close()
        relay.close()
    }

    fun launch() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.waitForIdle()
        AppHost.runStartedServices()
    }

    /** Runs the service the started app asked for, and waits until it is connected to the relay. */
    fun startService(trivorId: String) = waitFor {
        AppHost.runStartedServices()
        relay.isConnected(trivorId)
    }

    /** An existing identity, as a registration before this start left it. Returns its Aerox ID. */
    fun identity(name: String = "Alice"): String {
        val keyPair = CryptoManager.getOrCreateKeyPair(context)
        context.getSharedPreferences("trivor_profile_prefs", 0).edit().putString("display_name", name).commit()
        return CryptoManager.generateTrivorId(keyPair.public)
    }

    fun contact(trivorId: String, name: String, pending: Boolean = false, waiting: Boolean = false) =
        LocalStorageManager.addContact(context, Contact(trivorId + name, name, trivorId, "", isPending = pending,
            isWaitingForConfirm = waiting, lastMessage = if (waiting) "Warte auf Bestätigung..." else ""))

    /** A peer's app posting [payload] to the relay. */
    fun peerSends(from: String, to: String, payload: String) = peerSends(from, to, payload.toByteArray(), "text")

    fun peerSends(from: String, to: String, payload: ByteArray, msgType: String) = runBlocking {
        SecureNetworkClient().sendMessage(
            EncryptedMessageEnvelope(UUID.randomUUID().toString(), from, to,
                Base64.getEncoder().encodeToString(payload), "", "", msgType = msgType)
        ).getOrThrow()
    }

    fun uiState(): OnboardingUiState {
        var state: OnboardingUiState? = null
        scenario!!.onActivity { state = ViewModelProvider(it)[OnboardingViewModel::class.java].uiState.value }
        return state!!
    }

    /** Waits, letting the main looper run what background work posts to it (Robolectric's looper is paused). */
    fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) = try {
        compose.waitUntil(timeoutMs) {
            shadowOf(Looper.getMainLooper()).idle()
            condition()
        }
    } catch (e: Throwable) {
        // What the screen showed when the wait gave up.
        compose.onAllNodes(isRoot()).fetchSemanticsNodes().indices.forEach { println(compose.onAllNodes(isRoot())[it].printToString()) }
        throw e
    }

    fun waitForText(text: String, substring: Boolean = false): SemanticsNodeInteraction {
        waitFor { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
        return compose.onAllNodesWithText(text, substring)[0]
    }

    fun shows(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    fun click(text: String, substring: Boolean = false) {
        waitForText(text, substring).scrolledTo().performClick()
        compose.waitForIdle()
    }

    private fun SemanticsNodeInteraction.scrolledTo() = apply {
        try { performScrollTo() } catch (_: AssertionError) { /* not in a scrolling container */ }
    }

    /** The text field that shows [text] (its value or its label). */
    fun field(text: String): SemanticsNodeInteraction {
        val matcher = hasSetTextAction() and hasText(text, substring = true)
        waitFor { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
        return compose.onAllNodes(matcher)[0]
    }

    /** Sets a text field's text without focusing it (a focused field's blinking cursor keeps a dialog busy). */
    fun SemanticsNodeInteraction.setText(text: String) {
        performSemanticsAction(SemanticsActions.SetText) { it(AnnotatedString(text)) }
        compose.waitForIdle()
    }

    fun clickIcon(description: String) {
        waitFor { compose.onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithContentDescription(description)[0].performClick()
        compose.waitForIdle()
    }

    /** The device's side of an activity for result (gallery, camera): answers the last one started. */
    fun deviceAnswers(data: Intent?, ok: Boolean = true): Intent {
        compose.waitForIdle()
        var started: Intent? = null
        scenario!!.onActivity { activity ->
            val shadow = shadowOf(activity)
            val request = shadow.nextStartedActivityForResult
            started = request.intent
            shadow.receiveResult(request.intent, if (ok) Activity.RESULT_OK else Activity.RESULT_CANCELED, data)
        }
        compose.waitForIdle()
        return started!!
    }

    /** A picture the gallery hands back as a content Uri. */
    fun galleryImage(bitmap: Bitmap): Intent {
        val uri = Uri.parse("content://media/external/images/media/${UUID.randomUUID()}")
        val png = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        shadowOf(context.contentResolver).registerInputStream(uri, png.inputStream())
        return Intent().setData(uri)
    }

    fun solidBitmap(color: Int = 0xFF3366CC.toInt()): Bitmap =
        Bitmap.createBitmap(IntArray(64 * 64) { color }, 64, 64, Bitmap.Config.ARGB_8888)

    /** A solid 64×64 picture as JPEG bytes, the form the app sends photos in. */
    fun jpeg(color: Int = 0xFF3366CC.toInt()): ByteArray =
        ByteArrayOutputStream().also { solidBitmap(color).compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
}
