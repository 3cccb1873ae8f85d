/*
 * Renders the onboarding form where a user enters their name and then either creates a household
 * or joins one by invite code. The form fields live in remembered Compose state. Language, busy
 * flag, invite code, current household and message come from the UiState passed in. Button clicks
 * launch suspend calls on AppStore in a composition-bound coroutine scope, and their effects come
 * back as a new UiState on recomposition. Every label is picked by state.t with the Spanish text
 * first and the English second.
 */
package llc.deto.compra.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.launch

import llc.deto.compra.data.model.Language
import llc.deto.compra.data.store.AppStore
import llc.deto.compra.data.store.UiState
import llc.deto.compra.ui.components.JunttoField
import llc.deto.compra.ui.components.LanguageToggle
import llc.deto.compra.ui.components.PrimaryButton
import llc.deto.compra.ui.components.ScreenHeader
import llc.deto.compra.ui.theme.junttoDanger
import llc.deto.compra.ui.theme.pagePadding
import llc.deto.compra.ui.theme.stackGap

@Composable
fun StartScreen(store: AppStore, state: UiState) {
    // These values are seeded from state only on first composition, because remember has no keys,
    // so a later UiState change will not refill the fields or flip the mode. For example, an
    // inviteCode of "ABC" at start opens in Join mode with "ABC" already in the code field, while
    // a null code opens in Create mode with an empty field.
    var isCreate by remember { mutableStateOf(state.inviteCode == null) }
    var name by remember { mutableStateOf(state.myName) }
    var householdName by remember { mutableStateOf("") }
    var code by remember { mutableStateOf(state.inviteCode ?: "") }
    // The scope is cancelled when StartScreen leaves composition, so a create or join call still
    // running at that moment is cancelled with it.
    val scope = rememberCoroutineScope()
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(pagePadding.dp),
        verticalArrangement = Arrangement.spacedBy(stackGap.dp),
    ) {
        Row(
            horizontalArrangement = Arrangement.End,
            modifier = Modifier.fillMaxWidth(),
        ) {
            // The first lambda selects Spanish and the second English, and the toggle's active
            // side is read from state.language rather than kept locally.
            LanguageToggle(state.language == Language.ES, { store.setLanguage(Language.ES) }, { store.setLanguage(Language.EN) })
        }
        ScreenHeader(
            title = state.t("Tu hogar", "Your household"),
            subtitle = state.t("Un nombre y listo. Luego invitas a tu familia.", "A name, then invite your family."),
        )
        Column(
            verticalArrangement = Arrangement.spacedBy(12.dp),
            modifier = Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(20.dp))
                .padding(16.dp),
        ) {
            JunttoField(label = state.t("Tu nombre", "Your name"), value = name, onChange = { name = it })
            // Segmented toggle: Create a new household vs join one by invite.
            Row(
                modifier = Modifier
                    .background(MaterialTheme.colorScheme.background, RoundedCornerShape(14.dp))
                    .padding(4.dp),
            ) {
                FilterChip(
                    selected = isCreate,
                    onClick = { isCreate = true },
                    label = { Text(state.t("Crear", "Create")) },
                    modifier = Modifier.weight(1f),
                )
                FilterChip(
                    selected = !isCreate,
                    onClick = { isCreate = false },
                    label = { Text(state.t("Unirme", "Join")) },
                    modifier = Modifier.weight(1f),
                )
            }
            if (isCreate) {
                JunttoField(
                    label = state.t("Nombre del hogar (opcional)", "Household name (optional)"),
                    value = householdName,
                    onChange = { householdName = it },
                )
                // Both the label and the enabled flag follow state.busy, so the button locks while
                // a request is running. The name must contain non-whitespace, while the household
                // name may be left empty.
                PrimaryButton(
                    text = state.t(if (state.busy) "Creando…" else "Crear mi hogar", if (state.busy) "Creating…" else "Create household"),
                    enabled = !state.busy && name.isNotBlank(),
                    onClick = { scope.launch { store.createHousehold(name = name, householdName = householdName) } },
                )
            } else {
                JunttoField(
                    label = state.t("Código o enlace de invitación", "Invite code or link"),
                    value = code,
                    onChange = { code = it },
                )
                // Joining needs both a non-blank name and a non-blank code, and the code is passed
                // exactly as typed, whether it is a bare code or a link.
                PrimaryButton(
                    text = state.t(if (state.busy) "Uniéndome…" else "Unirme", if (state.busy) "Joining…" else "Join"),
                    enabled = !state.busy && name.isNotBlank() && code.isNotBlank(),
                    onClick = { scope.launch { store.joinHousehold(name = name, code = code) } },
                )
            }
            // Lets the user drop a pending invite while already in a household.
            if (state.inviteCode != null && state.currentHousehold != null) {
                // clearInvite is called directly in the click handler rather than through the
                // coroutine scope, so it runs synchronously on click.
                TextButton(onClick = { store.clearInvite() }) {
                    Text(state.t("Cancelar invitación", "Cancel invitation"))
                }
            }
            // Any message from the store is shown in the danger colour under the form, and a null
            // message shows nothing.
            state.message?.let { Text(it, color = junttoDanger, fontSize = 13.sp) }
        }
    }
}
