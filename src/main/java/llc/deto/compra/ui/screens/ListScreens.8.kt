package llc.deto.compra.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import llc.deto.compra.data.model.GroceryItem

// Small state readers and writers used by the list, item and sheet screens.
private fun listManagerSheetLambda125(state: MutableState<String>): String = state.value
private fun listManagerSheetLambda128(state: MutableState<String>): String = state.value
private fun listManagerSheetLambda131(state: MutableState<String>): String = state.value
/**
 * Only ever stores a non-null item, so this writer can set a selection but never clear it back to
 * null.
 */
private fun listHomeScreenLambda18(state: MutableState<GroceryItem?>, item: GroceryItem) { state.value = item }
/**
 * Takes read-only State, so the header can follow the value but cannot change it.
 */
private fun listHomeHeaderLambda67(state: State<Float>): Float = state.value
/**
 * Each writer replaces the whole text unchanged, with no trimming or checks; an empty string is
 * stored as is.
 */
private fun addItemSheetLambda106(state: MutableState<String>, s: String) { state.value = s }
private fun addItemSheetLambda109(state: MutableState<String>, s: String) { state.value = s }
private fun itemEditorSheetLambda114(state: MutableState<String>, s: String) { state.value = s }
private fun itemEditorSheetLambda117(state: MutableState<String>, s: String) { state.value = s }
private fun itemEditorSheetLambda120(state: MutableState<String>, s: String) { state.value = s }
private fun listManagerSheetLambda126(state: MutableState<String>, s: String) { state.value = s }
private fun listManagerSheetLambda129(state: MutableState<String>, s: String) { state.value = s }
private fun listManagerSheetLambda132(state: MutableState<String>, s: String) { state.value = s }
