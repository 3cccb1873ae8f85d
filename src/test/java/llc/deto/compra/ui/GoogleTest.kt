package llc.deto.compra.ui

import org.junit.Test

/** Google sign-in through the stand-in (prepare, Custom Tab, callback code, complete) and its link challenge. */
class GoogleTest : AppTest() {
    @Test fun googleSignInMakesANewAccount() {
        click("Sign in")
        google("Continue with Google")
        waitText("Your household")
        waitText("Ana.google")   // the name the account got from the Google e-mail
    }

    @Test fun googleEmailOfAPasswordAccountAsksForThePassword() {
        otherClient().signUp("Ana", "ana@example.com", "password1234")
        server.googleEmail = "ana@example.com"
        click("Sign in")
        google("Continue with Google")
        waitText("Confirm the password for a***@example.com to connect Google.")
        type("Password", "password1234")
        click("Connect account")
        waitText("Your household")
    }
}
