/*
 * Checks the Prices screen and preferred stores with a simulated phone location in Miami. Two
 * pending items give a range each plus their total, and Locate me lists the supermarkets near that
 * point. The preferred-stores screen then adds one store typed by name and one from the nearby
 * list, and removes the typed one.
 */
package llc.deto.compra.ui

import android.Manifest
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Price ranges, budget and nearby supermarkets from the phone's location; preferred stores. */
class PricesTest : AppTest() {
    @Test fun rangesBudgetNearbySupermarketsAndPreferredStores() {
        signUp(); createHousehold()
        addItems("Milk", "Bread")
        // The permission and a GPS fix are set before Prices is opened, so the location is ready
        // when Locate me asks for it.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).apply {
            setProviderEnabled(LocationManager.GPS_PROVIDER, true)
            simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 25.7617; longitude = -80.1918; time = System.currentTimeMillis() })
        }

        // A range per pending item and their sum; Locate me lists the supermarkets near the phone
        click("Prices")
        waitText("2 / 2 items · USD", timeout = 20_000)
        // Two item ranges plus their total make three texts in the dollar-range form.
        assertEquals(3, texts().count { Regex("""\$\d+\.\d\d – \$\d+\.\d\d""").matches(it) })
        click("Locate me")
        waitText("Phone location · within 5 km")
        ui.waitUntil(20_000) { runCatching { ui.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Publix Brickell")) }.isSuccess }
        waitText("Nearby supermarkets")

        // Add one by name and one of the nearby list, remove the first
        click("More"); click("Preferred stores")
        waitText("No preferred stores yet."); waitText("Publix Brickell", timeout = 20_000)
        type("Store name", "Sedano's")
        ui.onNodeWithContentDescription("Add").performClick()
        // The first clickable Add now belongs to a nearby store row, which the final assertion
        // expects to be Publix Brickell.
        ui.onAllNodes(hasText("Add") and hasClickAction()).onFirst().performClick()
        ui.waitUntil(10_000) { ui.onAllNodes(hasText("Remove")).fetchSemanticsNodes().size == 2 }
        ui.onAllNodes(hasText("Remove") and hasClickAction()).onFirst().performClick()
        waitGone("Sedano's")
        assertEquals(listOf("Publix Brickell"), store.state.value.preferredStores.map { it.name })
    }
}
