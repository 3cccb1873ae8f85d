/*
 * Drives the sign-in screens end to end against the test server. One test signs up, makes a
 * household and signs out, then checks that the local session is cleared and that the server now
 * refuses the old bearer token. The other test resets a forgotten password through the captured
 * reset link, then shows that the old password fails and the new one signs in.
 */
package llc.deto.compra.ui

import androidx.compose.ui.test.performTextReplacement
import java.net.HttpURLConnection
import java.net.URL
import llc.deto.compra.data.session.SessionStore
import org.junit.Assert.assertNull
import org.junit.Test

/** Start, sign up, sign in, forgotten password, sign out, a new household. */
class AuthFlowTest : AppTest() {
    @Test fun signUpCreateHouseholdAndSignOut() {
        waitText("JUNTTO")
        signUp()
        createHousehold()
        // Reads the store's sessions field by reflection to reach its SessionStore, and keeps the
        // token before sign-out so the server check below can send it.
        val sessions = store.let { it.javaClass.getDeclaredField("sessions").apply { isAccessible = true }.get(it) as SessionStore }
        val token = sessions.userSession
        click("More")
        click("Sign out")
        click("Back")   // the auth form chosen before stays until Back (JunttoRoot)
        waitText("JUNTTO")
        assertNull(sessions.userSession)
        // The server session is revoked too.
        ui.waitUntil(10_000) {
            (URL("${server.origin}/api/auth/me").openConnection() as HttpURLConnection)
                .apply { setRequestProperty("Authorization", "Bearer $token") }.responseCode == 401
        }
    }

    @Test fun forgotPasswordResetByLinkThenSignIn() {
        otherClient().signUp("Ana", "ana@example.com", "password1234")
        click("Sign in")
        type("Email", "ana@example.com")
        click("Forgot password?")
        click("Send link")
        waitText("If the email exists, we sent you a link.")
        openLink(server.lastResetLink!!)
        waitText("Choose a new password.")
        type("New password", "newpassword99"); type("Confirm password", "newpassword99")
        click("Save password")
        waitText("Password saved. Sign in.")
        type("Email", "ana@example.com"); type("Password", "password1234")
        click("Sign in")
        // The old password must be refused before the new one is tried in the same field.
        waitText("Wrong email or password.")
        field("Password").performTextReplacement("newpassword99")
        click("Sign in")
        waitText("Your household")
    }
}
