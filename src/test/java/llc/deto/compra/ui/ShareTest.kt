/*
 * Runs one sharing scenario as the owner. It creates a viewer invite and checks that the share
 * sheet carries the link, then lets a second client join with the invite's code. It revokes the
 * invite so that a third client's join throws, refreshes to see the member who joined, promotes
 * them to editor and removes them.
 */
package llc.deto.compra.ui

import android.content.Intent
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.test.espresso.Espresso
import llc.deto.compra.data.api.ApiException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Sharing, and the household name: invite with a role, share the link, list and revoke invites; members' roles. */
class ShareTest : AppTest() {
    @Test fun inviteShareRevokeThenChangeAndRemoveAMember() {
        signUp()
        createHousehold("Casa")
        click("More"); click("Share household")
        waitText("Casa"); waitText("Ana · owner")
        click("Viewer"); click("Create invite")
        waitText("juntto://join/", substring = true)
        val link = texts().first { it.startsWith("juntto://join/") }
        click("Share invitation")
        @Suppress("DEPRECATION")
        assertEquals(link, shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
        val code = link.substringAfterLast('/')
        otherClient().apply { signUp("Luis", "luis@example.com", "password1234"); joinHousehold(code, "Luis") }
        click("View invitations")
        click("Revoke")
        waitGone("Revoke")
        val marta = otherClient().apply { signUp("Marta", "marta@example.com", "password1234") }
        // The invite is now revoked, so joining with its code must fail with an ApiException.
        assertThrows(ApiException::class.java) { marta.joinHousehold(code, "Marta") }
        // Luis shows once the list is pulled to refresh.
        Espresso.pressBack()
        click("List")
        ui.onAllNodes(hasScrollAction()).onFirst().performTouchInput { swipeDown() }
        click("More"); click("Share household")
        waitText("Luis · viewer", timeout = 20_000)
        click("Editor")
        waitText("Luis · editor")
        click("Remove from all pantries")
        waitGone("Luis · editor")
    }
}
