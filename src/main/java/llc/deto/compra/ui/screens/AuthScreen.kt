/*
 * Draws one screen that switches among the five AuthMode variants while keeping the typed name,
 * email, password and confirmation in local Compose state across every switch. The starting mode
 * comes from a pending link challenge or reset token in UiState, or else from the caller's initial
 * value, and a LaunchedEffect changes it again when either value arrives later. Each recomposition
 * derives canSubmit from the mode and the fields. Pressing submit launches submitAuth on a
 * remembered scope, which calls the matching AppStore method, and results return only through a
 * new UiState, whose busy flag disables the buttons and whose message appears below.
 */
package llc.deto.compra.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import llc.deto.compra.data.store.AppStore
import llc.deto.compra.data.store.UiState
import llc.deto.compra.ui.components.PrimaryButton
import llc.deto.compra.ui.components.ScreenHeader
import llc.deto.compra.ui.theme.junttoDanger
import llc.deto.compra.ui.theme.pagePadding
import llc.deto.compra.ui.theme.stackGap

/**
 * Authentication: Google or email + password.
 */
@Composable
fun AuthScreen(
    store: AppStore,
    state: UiState,
    initial: AuthMode,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    // remember has no keys, so this choice is made only on first composition; a later change to
    // initial is ignored, and a later challenge or token is handled by the LaunchedEffect below.
    var mode by remember {
        mutableStateOf(
            when {
                // A pending link challenge or reset token wins over the initial mode.
                state.linkChallenge != null -> AuthMode.LINK
                state.resetToken != null -> AuthMode.RESET
                else -> initial
            }
        )
    }
    // These values outlive mode switches, so an email typed in LOGIN is still filled in after
    // tapping into FORGOT or SIGNUP.
    var name by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()

    // A link opened while already on this screen still needs the right mode.
    LaunchedEffect(state.linkChallenge, state.resetToken) {
        // The effect runs on first composition and whenever either key changes. The challenge is
        // checked first, so with both set the mode is LINK. When both become null or blank,
        // neither branch runs and the current mode stays as it is.
        when {
            !state.linkChallenge.isNullOrBlank() -> mode = AuthMode.LINK
            !state.resetToken.isNullOrBlank() -> mode = AuthMode.RESET
        }
    }

    // At least 12 chars with a letter and a digit.
    val strongPassword =
        password.length >= 12 &&
            password.any { it.isLetter() } &&
            password.any { it.isDigit() }

    // Every when over mode here and below is exhaustive with no else, so a new AuthMode value must
    // get a branch in each. The email check only looks for "@", so "a@" passes. LINK needs length
    // alone: "abcdefghijkl" enables LINK but fails strongPassword for lack of a digit, so SIGNUP
    // and RESET stay disabled with it.
    val canSubmit =
        when (mode) {
            AuthMode.LOGIN -> email.contains("@") && password.isNotEmpty()
            AuthMode.SIGNUP -> name.isNotBlank() && email.contains("@") &&
                strongPassword && password == confirm
            AuthMode.FORGOT -> email.contains("@")
            AuthMode.RESET -> strongPassword && password == confirm
            AuthMode.LINK -> password.length >= 12
        }

    // verticalScroll lets the form scroll when the fields, hint and message are taller than the
    // screen.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(pagePadding.dp),
        verticalArrangement = Arrangement.spacedBy(stackGap.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        TextButton(onClick = onBack) { Text(state.t("Atrás", "Back")) }

        val title = when (mode) {
            AuthMode.LOGIN -> state.t("Iniciar sesión", "Sign in")
            AuthMode.SIGNUP -> state.t("Crear cuenta", "Create account")
            AuthMode.FORGOT -> state.t("Recuperar acceso", "Reset password")
            AuthMode.RESET -> state.t("Nueva contraseña", "New password")
            AuthMode.LINK -> state.t("Conectar cuenta", "Connect account")
        }
        // In LINK the subtitle names state.linkHint when it is present and falls back to a generic
        // phrase when it is null.
        val subtitle = when (mode) {
            AuthMode.LOGIN -> state.t(
                "Entra con Google o con el correo y la contraseña de tu familia.",
                "Sign in with Google or your household email and password.",
            )
            AuthMode.SIGNUP -> state.t(
                "Un correo y listo para compartir listas.",
                "One email and you can share lists.",
            )
            AuthMode.FORGOT -> state.t(
                "Te enviamos un enlace si el correo existe.",
                "We’ll send a link if the email exists.",
            )
            AuthMode.RESET -> state.t(
                "Elige una contraseña nueva.",
                "Choose a new password.",
            )
            AuthMode.LINK -> state.t(
                "Confirma la contraseña de ${state.linkHint ?: "tu cuenta"} para conectar Google.",
                "Confirm the password for ${state.linkHint ?: "your account"} to connect Google.",
            )
        }
        ScreenHeader(title, subtitle)

        // Google works for both sign-in and account creation.
        if (mode == AuthMode.LOGIN || mode == AuthMode.SIGNUP) {
            // The click only starts the store's Google flow; the button is disabled while busy so
            // a second tap cannot start another one.
            PrimaryButton(
                if (mode == AuthMode.SIGNUP) {
                    state.t("Crear cuenta con Google", "Sign up with Google")
                } else {
                    state.t("Continuar con Google", "Continue with Google")
                },
                enabled = !state.busy,
            ) { scope.launch { signInWithGoogle(store, context) } }
        }

        if (mode == AuthMode.SIGNUP) {
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                label = { Text(state.t("Tu nombre", "Your name")) },
                modifier = Modifier.fillMaxWidth(),
            )
        }
        // RESET and LINK hide the email because their store calls take only a password.
        if (mode != AuthMode.RESET && mode != AuthMode.LINK) {
            OutlinedTextField(
                value = email,
                onValueChange = { email = it },
                label = { Text(state.t("Correo", "Email")) },
                modifier = Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            )
        }
        // FORGOT is the only mode that asks for no password, matching forgotPassword, which takes
        // an email alone.
        if (mode != AuthMode.FORGOT) {
            OutlinedTextField(
                value = password,
                onValueChange = { password = it },
                label = {
                    Text(
                        when (mode) {
                            // Only RESET changes the label; SIGNUP and every other mode show the
                            // same "Password" text.
                            AuthMode.SIGNUP -> state.t("Contraseña", "Password")
                            AuthMode.RESET -> state.t("Nueva contraseña", "New password")
                            else -> state.t("Contraseña", "Password")
                        },
                    )
                },
                modifier = Modifier.fillMaxWidth(),
                visualTransformation = PasswordVisualTransformation(),
            )
        }
        // The confirmation and strength hint appear only where a new password is chosen; LINK asks
        // for an existing password and so has neither.
        if (mode == AuthMode.SIGNUP || mode == AuthMode.RESET) {
            OutlinedTextField(
                value = confirm,
                onValueChange = { confirm = it },
                label = { Text(state.t("Confirmar contraseña", "Confirm password")) },
                modifier = Modifier.fillMaxWidth(),
                visualTransformation = PasswordVisualTransformation(),
            )
            // This hint must stay in step with strongPassword above.
            Text(
                state.t(
                    "Mínimo 12 caracteres, con letra y número.",
                    "At least 12 characters, with a letter and a number.",
                ),
                color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f),
                fontSize = 12.sp,
            )
        }

        // While busy, every mode shows an ellipsis in place of its label and the button is
        // disabled, whatever canSubmit says.
        PrimaryButton(
            when (mode) {
                AuthMode.LOGIN -> if (state.busy) "…" else state.t("Entrar", "Sign in")
                AuthMode.SIGNUP -> if (state.busy) "…" else state.t("Crear cuenta", "Create account")
                AuthMode.FORGOT -> if (state.busy) "…" else state.t("Enviar enlace", "Send link")
                AuthMode.RESET -> if (state.busy) "…" else state.t("Guardar contraseña", "Save password")
                AuthMode.LINK -> if (state.busy) "…" else state.t("Conectar cuenta", "Connect account")
            },
            enabled = canSubmit && !state.busy,
        ) {
            // The current mode and field values are captured when the button is pressed;
            // submitAuth passes on only the fields that mode shows.
            scope.launch { submitAuth(store, mode, email, password, name) }
        }

        // The message is shown in the danger colour in any mode and is not cleared here when the
        // mode changes.
        state.message?.let { msg ->
            Text(msg, color = junttoDanger, fontSize = 13.sp)
        }

        // LOGIN offers two ways out and every other mode offers only a return to LOGIN. Leaving
        // LINK or RESET this way does not clear the challenge or token, and the effect above does
        // not run again unless one of them changes.
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            when (mode) {
                AuthMode.LOGIN -> {
                    TextButton(onClick = { mode = AuthMode.FORGOT }) {
                        Text(state.t("¿Olvidaste tu contraseña?", "Forgot password?"))
                    }
                    // The weighted spacer takes the width left between the two links.
                    Spacer(Modifier.weight(1f))
                    TextButton(onClick = { mode = AuthMode.SIGNUP }) {
                        Text(state.t("Crear cuenta", "Create account"))
                    }
                }
                else -> {
                    TextButton(onClick = { mode = AuthMode.LOGIN }) {
                        Text(state.t("Ya tengo cuenta", "I already have an account"))
                    }
                }
            }
        }
        // Extra space under the last row so it does not sit against the bottom edge when scrolled
        // to the end.
        Spacer(Modifier.height(12.dp))
    }
}

// Google: the store gets the sign-in address and opens it in a Custom Tab; the callback link
// finishes the sign-in.
private suspend fun signInWithGoogle(store: AppStore, context: Context) = store.prepareGoogle(context)

// Sends the fields the current mode shows to the store.
private suspend fun submitAuth(store: AppStore, mode: AuthMode, email: String, password: String, name: String) {
    // Each branch passes on only what its mode shows: LOGIN gets email and password, SIGNUP adds
    // the name, FORGOT sends the email, and RESET and LINK send the password alone, so a name or
    // email typed earlier is dropped.
    when (mode) {
        AuthMode.LOGIN -> store.login(email, password)
        AuthMode.SIGNUP -> store.signUp(name, email, password)
        AuthMode.FORGOT -> store.forgotPassword(email)
        AuthMode.RESET -> store.resetPassword(password)
        AuthMode.LINK -> store.completeLink(password)
    }
}
