/*
 * Creates a list from the typed name, clearing the field only on success and passing any thrown
 * failure to the store.
 */
package llc.deto.compra.ui.screens

import androidx.compose.runtime.MutableState

import llc.deto.compra.data.store.AppStore

internal suspend fun createListFromName(store: AppStore, name: MutableState<String>) {
    runCatching { store.createList(name.value) }
        .onSuccess { name.value = "" }
        .onFailure { store.reportError(it) }
}
