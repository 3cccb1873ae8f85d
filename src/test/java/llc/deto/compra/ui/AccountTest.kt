package llc.deto.compra.ui

import org.junit.Test

/** Resend verification, change password, connect Google, disconnect the password, delete the account. */
class AccountTest : AppTest() {
    @Test fun accountSheetActions() {
        signUp()
        createHousehold()
        click("More"); click("Account")
        waitText("Your email is not verified.")
        click("Resend verification")
        waitText("We sent the verification email.")
        type("Current password", "password1234"); type("New password", "newpassword99"); type("Confirm password", "newpassword99")
        click("Save password")
        waitText("Password updated.")
        otherClient().login("ana@example.com", "newpassword99")   // the server took it
        google("Connect Google")
        click("Disconnect password (Google only)")
        waitText("Set a password")
        type("DELETE", "DELETE")
        click("Delete my account")
        click("Back")   // signed out, on the auth form last chosen
        waitText("JUNTTO")
        otherClient().signUp("Ana", "ana@example.com", "password1234")   // the e-mail is free again
    }
}
