package llc.deto.compra.ui

import android.Manifest
import android.location.Location
import android.location.LocationManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Join a household by code or invite link, cancel a pending invite; the city by hand or from the location. */
class HouseholdTest : AppTest() {
    private fun household() = store.state.value.currentHousehold?.name

    @Test fun joinByCodeThenByLinkAfterCancellingIt() {
        val luis = otherClient().apply { signUp("Luis", "luis@example.com", "password1234") }
        fun invite(name: String) = luis.createInvite(luis.createHousehold(name, "Luis")["id"].asString, "Luis")["url"].asString
        signUp()
        click("Join")
        type("Invite code or link", invite("Casa Luis").substringAfterLast('/'))
        click("Join")
        waitText("Our List", timeout = 20_000)
        assertEquals("Casa Luis", household())
        // An invite link opens the start screen on Join with its code; it can be cancelled, or used.
        val link = invite("Playa")
        openLink(link)
        click("Cancel invitation")
        waitText("Our List")
        assertEquals("Casa Luis", household())
        openLink(link)
        click("Join")
        waitText("Our List", timeout = 20_000)
        assertEquals("Playa", household())
    }

    @Test fun cityByHandThenFromTheLocation() {
        signUp()
        createHousehold()
        click("More")
        waitText("No city set")
        click("Change")
        type("City", "Orlando"); type("State / province", "FL")
        click("Save city")
        waitText("Orlando, FL", timeout = 20_000)
        click("Change")
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 25.77; longitude = -80.19; time = System.currentTimeMillis() })
        click("Find my city")
        waitText("Miami, FL", timeout = 20_000)
    }
}
