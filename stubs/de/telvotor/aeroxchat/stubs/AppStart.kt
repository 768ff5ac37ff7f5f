// The start: the relay stand-in, the key store, MainActivity launched under Robolectric as Android
// launches it, the service it starts run; writes target/start-screen.png and prints the texts the
// first screen shows. Run by the README's start command (mvn test -Dtest=AppStart).
package de.telvotor.aeroxchat.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.SemanticsMatcher
import androidx.test.core.app.ActivityScenario
import de.telvotor.aeroxchat.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        RelayServer().start().use { relay ->
            AppHost.prepare(relay)
            ActivityScenario.launch(MainActivity::class.java).use { scenario ->
                compose.waitForIdle()
                AppHost.runStartedServices()
                scenario.onActivity { activity ->
                    val view = activity.window.decorView
                    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                    view.draw(Canvas(bitmap))
                    val png = File("target/start-screen.png")
                    png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    println("Screen written to ${png.absolutePath}")
                }
                val texts = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
                    .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
                println("Texts on screen:")
                texts.forEach { println("  $it") }
                AppHost.stopServices()
            }
        }
    }
}
