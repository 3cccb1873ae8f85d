package llc.deto.compra.ui

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import llc.deto.compra.MainActivity
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.StubServer

/**
 * Runs the start activity against a fresh stubs/ server, as a user would: type, click, read.
 * The app follows the device language, English here.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
abstract class AppTest {
    val server = StubServer()
    val ui = createAndroidComposeRule<MainActivity>()

    @get:Rule val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() { System.setProperty("llc.deto.compra.origin", server.start().origin) }
        override fun after() = server.stop()
    }).around(ui)

    val store get() = ui.activity.let { a -> a.javaClass.getDeclaredField("store").apply { isAccessible = true }.get(a) as llc.deto.compra.data.store.AppStore }

    fun waitText(text: String, substring: Boolean = false, timeout: Long = 10_000) {
        runCatching { ui.waitUntil(timeout) { ui.onAllNodes(hasText(text, substring), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() } }
            .onFailure { throw AssertionError("'$text' not shown; the screen shows: ${texts()}") }
    }

    fun texts(): List<String> = ui.onAllNodes(isRoot()).fetchSemanticsNodes().flatMap { root ->
        generateSequence(listOf(root)) { level -> level.flatMap { it.children }.ifEmpty { null } }.flatten()
            .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } }.toList()
    }

    fun click(text: String, substring: Boolean = false) {
        waitText(text, substring)
        ui.onAllNodes(hasText(text, substring) and hasClickAction()).onLast().apply { runCatching { performScrollTo() } }.performClick()
        ui.waitForIdle()
    }

    fun field(label: String): SemanticsNodeInteraction = ui.onNode(hasSetTextAction() and hasText(label))

    fun type(label: String, text: String) {
        field(label).apply { runCatching { performScrollTo() } }.performTextInput(text)
    }

    /** Welcome → Create account → the form → the household start screen. */
    fun signUp(name: String = "Ana", email: String = "ana@example.com", password: String = "password1234") {
        click("Create account")
        type("Your name", name); type("Email", email); type("Password", password); type("Confirm password", password)
        click("Create account")
    }
}
