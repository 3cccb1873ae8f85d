package llc.deto.compra.ui

import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.SemanticsNodeInteractionCollection
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.onFirst
import androidx.test.espresso.Espresso
import androidx.test.platform.app.InstrumentationRegistry
import java.net.HttpURLConnection
import java.net.URL
import llc.deto.compra.MainActivity
import llc.deto.compra.data.api.JunttoClient
import llc.deto.compra.data.session.SessionStore
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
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
            .onFailure { if (it !is ComposeTimeoutException) throw it; throw AssertionError("'$text' not shown; the screen shows: ${texts()}") }
    }

    fun texts(): List<String> = ui.onAllNodes(isRoot()).fetchSemanticsNodes().flatMap { root ->
        generateSequence(listOf(root)) { level -> level.flatMap { it.children }.ifEmpty { null } }.flatten()
            .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } }.toList()
    }

    fun click(text: String, substring: Boolean = false) {
        waitText(text, substring)
        val node = ui.onAllNodes(hasText(text, substring) and hasClickAction()).onLast()
        // A button that is busy (disabled) for a moment is waited for.
        runCatching { ui.waitUntil(10_000) { SemanticsProperties.Disabled !in node.fetchSemanticsNode().config } }
        node.apply { runCatching { performScrollTo() } }.performClick()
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

    val app get() = RuntimeEnvironment.getApplication()

    /** Hands a link to the running activity as Android does (ACTION_VIEW to onNewIntent). */
    fun openLink(link: String) {
        ui.runOnUiThread { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(ui.activity, Intent(Intent.ACTION_VIEW, Uri.parse(link))) }
        ui.waitForIdle()
    }

    /** The household start → a new household → its primary list. */
    fun createHousehold(householdName: String = "") {
        waitText("Your household")
        if (householdName.isNotEmpty()) type("Household name (optional)", householdName)
        click("Create household")
        waitText("Our List", timeout = 20_000)
    }

    /** The client of another device, with its own session store (another member, or the server side of a check). */
    fun otherClient(): JunttoClient {
        val device = "device${++otherDevices}."
        return JunttoClient(SessionStore(object : ContextWrapper(app) {
            override fun getApplicationContext() = this
            override fun getSharedPreferences(name: String, mode: Int) = super.getSharedPreferences(device + name, mode)
        }), server.origin)
    }
    private var otherDevices = 0

    /** Taps [button], lets the stand-in's Google page answer the Custom Tab (its redirect) and hands the callback link to the app. */
    fun google(button: String) {
        click(button)
        var tab: Intent? = null
        ui.waitUntil(20_000) { tab = shadowOf(app).nextStartedActivity; tab != null }
        val page = URL(tab!!.dataString).openConnection() as HttpURLConnection
        page.instanceFollowRedirects = false
        openLink(page.getHeaderField("Location"))
    }

    /** Waits until no node shows [text]. */
    fun waitGone(text: String, timeout: Long = 10_000) {
        runCatching { ui.waitUntil(timeout) { ui.onAllNodes(hasText(text), useUnmergedTree = true).fetchSemanticsNodes().isEmpty() } }
            .onFailure { throw AssertionError("'$text' still shown: ${texts()}") }
    }

    /** The icon-only buttons on the line of the last node [anchor] matches, left to right: a field's add icon, a row's toggle and menu. */
    fun beside(anchor: SemanticsMatcher): SemanticsNodeInteractionCollection {
        fun SemanticsNode.root() = generateSequence(this) { it.parent }.last().id
        val a = ui.onAllNodes(anchor).onLast().fetchSemanticsNode()
        return ui.onAllNodes(SemanticsMatcher("icon button beside ${anchor.description}") {
            SemanticsActions.OnClick in it.config && SemanticsActions.SetText !in it.config && SemanticsProperties.Text !in it.config &&
                it.root() == a.root() && a.boundsInRoot.center.y in it.boundsInRoot.top..it.boundsInRoot.bottom &&
                a.boundsInRoot.center.x !in it.boundsInRoot.left..it.boundsInRoot.right
        })
    }

    fun beside(text: String) = beside(hasText(text))

    /** Adds each name as free text in the add sheet ("Add"), then closes the sheet. */
    fun addItems(vararg names: String) {
        click("Add")
        names.forEach { ui.onNode(hasSetTextAction()).performTextReplacement(it); beside(hasSetTextAction()).onFirst().performClick() }
        Espresso.pressBack()
        names.forEach { waitText(it) }
    }

    /** Waits for a node (a merged row or tile) that shows all of [texts]. */
    fun waitRow(vararg texts: String) = runCatching {
        ui.waitUntil(10_000) { ui.onAllNodes(texts.map { hasText(it) }.reduce { a, b -> a and b }).fetchSemanticsNodes().isNotEmpty() }
    }.getOrElse { throw AssertionError("no row shows ${texts.toList()}; the screen shows: ${texts()}") }
}
