/*
 * Picks the top-level screen from the app store's state flow and hosts the five-tab main shell.
 * JunttoRoot collects store.state and walks a fixed priority order: a spinner while auth is being
 * checked, then a pending link challenge, a reset token, the signed-out welcome or auth flow, the
 * tabs once a household exists and no invite code is pending, and otherwise the start screen.
 * MainTabs draws a bottom bar driven by state.selectedTab, shows the message and conflict prompts
 * above the tab content, and keeps four local flags for sheets opened from the More tab. User
 * actions go back through store methods, and the UI redraws when the flow emits.
 */
package llc.deto.compra.ui.navigation

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Checklist
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Sell
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import llc.deto.compra.data.model.AuthState
import llc.deto.compra.data.model.MainTab
import llc.deto.compra.data.store.AppStore
import llc.deto.compra.data.store.UiState
import llc.deto.compra.ui.screens.AccountSheet
import llc.deto.compra.ui.screens.AssistantScreen
import llc.deto.compra.ui.screens.AuthMode
import llc.deto.compra.ui.screens.AuthScreen
import llc.deto.compra.ui.screens.HistoryScreen
import llc.deto.compra.ui.screens.ListHomeScreen
import llc.deto.compra.ui.screens.ListManagerSheet
import llc.deto.compra.ui.screens.MoreScreen
import llc.deto.compra.ui.screens.PricesScreen
import llc.deto.compra.ui.screens.ShareSheet
import llc.deto.compra.ui.screens.StartScreen
import llc.deto.compra.ui.screens.StoresSheet
import llc.deto.compra.ui.screens.WelcomeScreen
import llc.deto.compra.ui.theme.JunttoTheme
import llc.deto.compra.ui.theme.junttoGreen

@Composable
fun JunttoRoot(store: AppStore) {
    val state by store.state.collectAsState()
    // Local choice of sign-up or login; null means none has been picked yet, which lets the
    // welcome screen show.
    var authMode by remember { mutableStateOf<AuthMode?>(null) }

    JunttoTheme(state.appearance) {
        // Branch order matters: a link challenge or reset token takes over before the signed-out
        // check, whatever the auth state, except while it is CHECKING.
        when {
            state.authState == AuthState.CHECKING -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = junttoGreen)
            }
            // Clearing the challenge in the store lets the next emission fall through to the later
            // branches.
            state.linkChallenge != null -> AuthScreen(store, state, AuthMode.LINK, store::clearLinkChallenge)
            state.resetToken != null -> AuthScreen(store, state, AuthMode.RESET) { store.handleResetToken(null) }
            state.authState == AuthState.SIGNED_OUT -> {
                // In this branch linkChallenge and resetToken are already null from the earlier
                // checks, so only authMode and message decide; a pending message skips the welcome
                // screen.
                val showWelcome = authMode == null && state.resetToken == null && state.linkChallenge == null && state.message == null
                if (showWelcome) {
                    WelcomeScreen(
                        state = state,
                        onLanguage = store::setLanguage,
                        onSignUp = { authMode = AuthMode.SIGNUP },
                        onLogin = { authMode = AuthMode.LOGIN },
                    )
                } else {
                    // With authMode null and a message set, this falls to LOGIN, so the auth
                    // screen still has a mode.
                    val mode = when {
                        state.linkChallenge != null -> AuthMode.LINK
                        state.resetToken != null -> AuthMode.RESET
                        else -> authMode ?: AuthMode.LOGIN
                    }
                    // Closing resets authMode and consumes the message, which makes both welcome
                    // conditions true again.
                    AuthScreen(store, state, mode) { authMode = null; store.consumeMessage() }
                }
            }
            // A pending invite code keeps the user on StartScreen even when a household is already
            // set.
            state.currentHousehold != null && state.inviteCode == null -> MainTabs(store, state)
            else -> StartScreen(store, state)
        }
    }
}

@Composable
private fun MainTabs(store: AppStore, state: UiState) {
    // Sheet visibility lives in this composable, not the store, so it is lost when MainTabs leaves
    // composition.
    var showLists by remember { mutableStateOf(false) }
    var showShare by remember { mutableStateOf(false) }
    var showStores by remember { mutableStateOf(false) }
    var showAccount by remember { mutableStateOf(false) }
    // Each label comes from state.t with the Spanish text first and English second; the list is
    // rebuilt on every recomposition.
    val tabs = listOf(
        Triple(MainTab.LIST, state.t("Lista", "List"), Icons.Default.Checklist),
        Triple(MainTab.ASSISTANT, state.t("Assist", "Assist"), Icons.Default.AutoAwesome),
        Triple(MainTab.PRICES, state.t("Precios", "Prices"), Icons.Default.Sell),
        Triple(MainTab.HISTORY, state.t("Historial", "History"), Icons.Default.History),
        Triple(MainTab.MORE, state.t("Más", "More"), Icons.Default.Settings),
    )
    Scaffold(
        bottomBar = {
            NavigationBar {
                // Each Triple is destructured into the tab, its label and its icon, and the label
                // doubles as the icon's content description.
                tabs.forEach { (tab, label, icon) ->
                    NavigationBarItem(
                        selected = state.selectedTab == tab,
                        onClick = { store.selectTab(tab) },
                        icon = { Icon(icon, label) },
                        label = { Text(label, fontSize = 10.5.sp, fontWeight = if (state.selectedTab == tab) FontWeight.SemiBold else FontWeight.Medium) },
                        colors = NavigationBarItemDefaults.colors(selectedIconColor = junttoGreen, selectedTextColor = junttoGreen),
                    )
                }
            }
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize(),
        ) {
            state.message?.let { Text(it, modifier = Modifier.padding(12.dp)) }
            // The banner and both buttons appear only when the store reports at least one
            // conflict; true resolves in favour of local edits, false in favour of the server.
            if (store.conflictCount() > 0) {
                Text(state.t("Hay ${store.conflictCount()} cambios pendientes en conflicto.", "${store.conflictCount()} pending changes conflict."))
                Row {
                    TextButton(onClick = { store.resolveConflicts(true) }) { Text(state.t("Conservar mis cambios", "Keep my changes")) }
                    TextButton(onClick = { store.resolveConflicts(false) }) { Text(state.t("Usar versión del servidor", "Use server version")) }
                }
            }
            // weight(1f) gives the tab content whatever height is left below the message and
            // conflict rows.
            Box(modifier = Modifier.weight(1f).fillMaxSize()) {
                when (state.selectedTab) {
                    MainTab.LIST -> ListHomeScreen(store, state)
                    MainTab.ASSISTANT -> AssistantScreen(store, state)
                    MainTab.PRICES -> PricesScreen(store, state)
                    // History is the only tab that receives state without the store.
                    MainTab.HISTORY -> HistoryScreen(state)
                    MainTab.MORE -> MoreScreen(
                        store = store,
                        state = state,
                        onManageLists = { showLists = true },
                        onShare = { showShare = true },
                        onStores = { showStores = true },
                        onAccount = { showAccount = true },
                    )
                }
            }
        }
    }
    // The sheets are composed after the Scaffold so they draw above it, and each dismiss callback
    // clears its own flag.
    if (showLists) ListManagerSheet(store, state) { showLists = false }
    if (showShare) ShareSheet(store, state) { showShare = false }
    if (showStores) StoresSheet(store, state) { showStores = false }
    if (showAccount) AccountSheet(store, state) { showAccount = false }
}
