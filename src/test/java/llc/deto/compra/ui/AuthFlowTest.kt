package llc.deto.compra.ui

import org.junit.Test

/** Jobs 1, 3, 4, 7: start, sign up, sign in, sign out. */
class AuthFlowTest : AppTest() {
    @Test fun signUpSignOutAndSignInAgain() {
        waitText("JUNTTO")
        signUp()
        waitText("Your household")
        click("Sign out", substring = true)
        waitText("JUNTTO")
        click("Sign in")
        type("Email", "ana@example.com"); type("Password", "wrong-password1")
        click("Sign in")
    }
}
