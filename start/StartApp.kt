// The start command (see README): runs the start activity under Robolectric against the stand-in
// server of stubs/, waits for the first screen, saves target/start.png and prints the screen's texts.
package llc.deto.compra

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.WindowManagerGlobal
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.StubServer

/**
 * Native graphics make the views draw real pixels into the bitmap, and the qualifiers fix a window
 * of 400 by 900 dp.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h900dp")
class StartApp {
    companion object {
        /**
         * The server starts when StartApp's class is initialized, which happens before the rule
         * launches MainActivity, so the origin property is already set when the app starts.
         */
        val server = StubServer().start().also { System.setProperty("llc.deto.compra.origin", it.origin) }
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        println("server: ${server.origin}")
        rule.waitUntil(20_000) { rule.onAllNodes(hasText("JUNTTO", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        rule.waitForIdle()
        // Takes the most recently added root window that WindowManagerGlobal knows, rather than
        // the activity's decor view.
        val views = WindowManagerGlobal.getInstance().let { it.getViewRootNames().map { name -> it.getRootView(name) } }
        val view = views.last()
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/start.png").apply { parentFile.mkdirs() }.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: target/start.png")
        // Prints the Text of every semantics node, walking each root depth-first.
        rule.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { root ->
            fun walk(node: androidx.compose.ui.semantics.SemanticsNode) {
                node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
                node.children.forEach(::walk)
            }
            walk(root)
        }
        // Stopped here, since the companion started the server for this single test.
        server.stop()
    }
}
