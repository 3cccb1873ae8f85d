package llc.deto.compra.ui

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.espresso.Espresso
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Add, mark bought, edit, delete and clear with undo, history; lists. */
class ListFlowTest : AppTest() {
    private fun top(text: String) = ui.onAllNodes(hasText(text), useUnmergedTree = true).onFirst().fetchSemanticsNode().boundsInRoot.top

    @Test fun itemsAddMarkEditDeleteClearAndHistory() {
        signUp(); createHousehold()
        // A catalog product through a category chip and the search, then free text (the server classifies it)
        click("Add")
        click("Dairy")
        type("Search or create", "egg")
        beside("Eggs").onFirst().performClick()
        ui.onNode(hasSetTextAction()).performTextReplacement("Sparkling water")
        beside(hasSetTextAction()).onFirst().performClick()
        Espresso.pressBack()
        waitText("Sparkling water"); waitText("🥛 Dairy & eggs"); waitText("🥚"); waitText("🥤 Drinks", timeout = 20_000)

        // Bought items leave their category for the bought section
        beside("Eggs").onFirst().performClick()
        waitText("BOUGHT"); waitGone("🥛 Dairy & eggs")
        assertTrue(top("Sparkling water") < top("BOUGHT") && top("BOUGHT") < top("Eggs"))

        // The history shows what was bought
        click("History")
        waitText("1 dozen · Juntto")
        click("List")

        // Quantity, unit and note
        click("Sparkling water")
        ui.onNode(hasSetTextAction() and hasText("1")).performTextReplacement("6")
        type("Unit (lb, gal, pack…)", "bottles"); type("Note", "cold")
        click("Save")
        waitText("6 bottles · by Ana")
        assertEquals("cold", store.state.value.currentItems.first { it.name == "Sparkling water" }.note)

        // Delete an item, then clear the bought ones and undo
        beside("Sparkling water").onLast().performClick()
        click("Delete")
        waitGone("Sparkling water")
        click("Clear all"); click("Clear")
        waitText("Bought items cleared"); waitGone("Eggs")
        click("Undo")
        waitText("Eggs")

        // Back to pending
        beside("Eggs").onFirst().performClick()
        waitText("🥛 Dairy & eggs"); waitGone("BOUGHT")
    }

    @Test fun listsCreateRenameMakePrimaryAndSwitch() {
        signUp(); createHousehold()
        click("Our List"); click("Manage lists")
        type("List name", "Party")
        beside(hasSetTextAction() and hasText("Party")).onFirst().performClick()
        waitRow("Party", "0 pending")
        click("Edit")
        ui.onNode(hasSetTextAction() and hasText("Party")).performTextReplacement("Fiesta")
        click("Save name")
        click("Make primary")
        waitRow("Fiesta", "PRIMARY")
        click("Juntto")
        waitText("Our List")
        click("Our List"); click("Fiesta")
        waitText("Fiesta"); waitGone("Our List")
    }
}
