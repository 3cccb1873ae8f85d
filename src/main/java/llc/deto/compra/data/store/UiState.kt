/*
 * Holds everything the screen shows in one immutable data class whose fields are all read-only
 * values with defaults. Its derived getters work in a chain: they find the current household from
 * its stored id, then the current list within that household, then its items, and decide whether
 * editing is allowed. Each step falls back when an id is null or stale.
 */
package llc.deto.compra.data.store

import llc.deto.compra.data.model.Appearance
import llc.deto.compra.data.model.AuthCity
import llc.deto.compra.data.model.AuthState
import llc.deto.compra.data.model.AuthUser
import llc.deto.compra.data.model.CatalogProduct
import llc.deto.compra.data.model.ChatLine
import llc.deto.compra.data.model.GroceryItem
import llc.deto.compra.data.model.GroceryList
import llc.deto.compra.data.model.Household
import llc.deto.compra.data.model.Language
import llc.deto.compra.data.model.MainTab
import llc.deto.compra.data.model.PreferredStore
import llc.deto.compra.data.model.RecipeDraft
import llc.deto.compra.data.model.SyncStatus

/**
 * Single immutable state the UI renders.
 */
data class UiState(
    val language: Language = Language.ES,
    val appearance: Appearance = Appearance.SYSTEM,
    val authState: AuthState = AuthState.CHECKING,
    val user: AuthUser? = null,
    val myName: String = "",

    /** Toast / error message. */
    val message: String? = null,
    val busy: Boolean = false,

    val households: List<Household> = emptyList(),
    val currentHouseholdId: String? = null,
    val currentListId: String? = null,

    val selectedTab: MainTab = MainTab.LIST,
    val syncStatus: SyncStatus = SyncStatus.IDLE,
    val lastSyncedAt: Long? = null,
    val pendingSyncCount: Int = 0,

    /** Pending undo action. */
    val undo: UndoAction? = null,

    val inviteCode: String? = null,
    val resetToken: String? = null,
    val linkChallenge: String? = null,
    val linkHint: String? = null,

    val preferredStores: List<PreferredStore> = emptyList(),
    val chat: List<ChatLine> = emptyList(),
    val recipe: RecipeDraft? = null,
    val priceRevision: Int = 0,
    val analyticsAllowed: Boolean = false,
    val cities: List<AuthCity> = emptyList(),
    /** Catalog products the assistant's last answer suggested. */
    val suggestions: List<CatalogProduct> = emptyList(),
    val headerMenuOpen: Boolean = false,
    /** The list form (create when listFormId is null, else rename that list) is shown. */
    val listFormOpen: Boolean = false,
    val listFormId: String? = null,
) {
    /** Picks the Spanish or English text by the current language. */
    fun t(es: String, en: String): String = if (language == Language.ES) es else en

    /**
     * Falls back to the first household when currentHouseholdId is null or matches no household,
     * so the result is null only when households is empty.
     */
    val currentHousehold: Household?
        get() = households.find { it.id == currentHouseholdId } ?: households.firstOrNull()

    val currentList: GroceryList?
        get() {
            // The list is looked up only inside the resolved household, so an id that belongs to
            // another household is ignored.
            val hh = currentHousehold ?: return null
            // When currentListId is null or not found in this household, the household's
            // primaryList is used instead.
            return hh.lists.firstOrNull { it.id == currentListId } ?: hh.primaryList
        }

    /**
     * Without a resolved household this is false, so editing stays off until household data is
     * present.
     */
    val canEdit: Boolean get() = currentHousehold?.canEdit ?: false

    /**
     * Returns an empty list rather than null when no list resolves, so callers can iterate without
     * a null check.
     */
    val currentItems: List<GroceryItem> get() = currentList?.items ?: emptyList()
}
