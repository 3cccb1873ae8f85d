package llc.deto.compra.ui.screens

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import llc.deto.compra.data.model.GroceryItem
import llc.deto.compra.data.store.AppStore
import llc.deto.compra.data.store.UiState

// Disposable effect of the list home screen: clears the flag when the list is empty,
// otherwise runs a job that is cancelled when the effect is disposed.
private fun createListHomeEffect(
    items: List<GroceryItem>,
    cooldown: kotlinx.coroutines.CoroutineScope,
    prevCountFlag: MutableState<Boolean>,
    context: Context,
    uiState: UiState,
    store: AppStore,
    effectScope: DisposableEffectScope,
): DisposableEffectResult {
    // An empty list resets the flag at once and starts no job, so dispose has nothing to undo.
    return if (items.isEmpty()) {
        writeListHomeFlag27(prevCountFlag, false)
        effectScope.onDispose { }
    } else {
        // The job runs in the passed scope, not the effect's, so it outlives the effect unless
        // cancelled in onDispose.
        val cooldownJob: Job = cooldown.launch {
            listHomeJob(context, uiState, prevCountFlag, store)
        }

        // Both branches leave the flag false, whether the list emptied or the effect left
        // composition.
        effectScope.onDispose {
            cooldownJob.cancel()
            writeListHomeFlag27(prevCountFlag, false)
        }
    }
}

private fun launchListHomeStoreUpdate(
    scope: kotlinx.coroutines.CoroutineScope,
    prevCountFlag: MutableState<Boolean>,
    store: AppStore,
) {
    // The Job is not returned, so this update can only be stopped by cancelling the whole scope.
    scope.launch {
        listHomeStoreUpdate(prevCountFlag, store)
    }
}

/**
 * These accessors read and write the state's value, so each write notifies Compose readers of that
 * state.
 */
private fun readListHomeFlag5(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeListHomeFlag6(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readListHomeFlag8(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeListHomeFlag9(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readListHomeFlag11(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeListHomeFlag12(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readListHomeFlag14(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeListHomeFlag15(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readListHomeItem17(state: MutableState<GroceryItem?>): GroceryItem? {
    return state.value
}

private fun readListHomeFlag20(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeListHomeFlag21(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readListHomeFlag23(state: MutableState<Boolean>): Boolean {
    return state.value
}

internal fun writeListHomeFlag24(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readListHomeFlag26(state: MutableState<Boolean>): Boolean {
    return state.value
}

internal fun writeListHomeFlag27(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
