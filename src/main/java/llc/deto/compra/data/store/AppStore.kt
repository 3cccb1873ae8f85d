/*
 * Holds the whole UI state in one StateFlow and is the single path for user actions: settings and
 * messages, sign-in flows, city, households, lists, items, the assistant, prices and stores. Edits
 * change the state at once and are also queued as outbox entries kept in shared preferences.
 * syncNow sends those entries in batches per list code under syncLock, pull merges the server's
 * changes, and updateList lays still-pending entries back over each list. A server-sent event
 * stream for the current list feeds handleLive, and retryLater polls with a growing delay while
 * the server can't be reached. Blocking client calls run on io: attempt turns a failure into a
 * message and null, while onIo lets it propagate to the caller.
 */
package llc.deto.compra.data.store

import android.content.Context
import android.net.Uri
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import llc.deto.compra.data.api.ApiException
import llc.deto.compra.data.api.JunttoClient
import llc.deto.compra.data.catalog.Catalog
import llc.deto.compra.data.model.Appearance
import llc.deto.compra.data.model.AuthCity
import llc.deto.compra.data.model.AuthState
import llc.deto.compra.data.model.AuthUser
import llc.deto.compra.data.model.CatalogProduct
import llc.deto.compra.data.model.ChatLine
import llc.deto.compra.data.model.CityRef
import llc.deto.compra.data.model.GroceryItem
import llc.deto.compra.data.model.GroceryList
import llc.deto.compra.data.model.Household
import llc.deto.compra.data.model.Language
import llc.deto.compra.data.model.MainTab
import llc.deto.compra.data.model.Member
import llc.deto.compra.data.model.OutboxEntry
import llc.deto.compra.data.model.PreferredStore
import llc.deto.compra.data.model.RecipeDraft
import llc.deto.compra.data.model.SyncStatus
import llc.deto.compra.data.model.firstName
import llc.deto.compra.data.session.SessionStore
import llc.deto.compra.ui.screens.AssistantShortcut
import okhttp3.sse.EventSource

// Reads a string field, treating a missing key or JSON null as empty.
internal fun str(obj: JsonObject, key: String): String =
    (obj.get(key)?.takeUnless { it.isJsonNull })?.asString.orEmpty()
/**
 * The same reader as an extension; the JvmName is needed because this extension and the top-level
 * str(obj, key) would otherwise share one JVM signature.
 */
@JvmName("strOf")
internal fun JsonObject.str(key: String): String = str(this, key)

// The other readers: null (or empty) when missing or not a primitive (an array for strings);
// bool reads any other primitive as false.
internal fun JsonObject.int(key: String): Int? =
    get(key)?.takeIf { it.isJsonPrimitive }?.let { runCatching { it.asInt }.getOrNull() }
/**
 * Gson reads a non-boolean primitive as a boolean only when its text is "true" in any case: {"a":
 * "TRUE"} gives true, {"a": 1} gives false, and {"a": null} gives null because JsonNull is not a
 * primitive.
 */
internal fun JsonObject.bool(key: String): Boolean? = get(key)?.takeIf { it.isJsonPrimitive }?.asBoolean
/**
 * Non-primitive elements such as nulls or nested objects are skipped rather than failing, and
 * numbers come back as text, so [1, "milk", null] gives ["1", "milk"].
 */
internal fun JsonObject.strings(key: String): List<String> =
    get(key)?.takeIf { it.isJsonArray }?.asJsonArray?.filter { it.isJsonPrimitive }?.map { it.asString } ?: emptyList()
/**
 * Gives null for a missing key, a JSON null or a non-object value, so callers can fall back with
 * ?: to the whole response.
 */
private fun JsonObject.obj(key: String): JsonObject? = get(key)?.takeIf { it.isJsonObject }?.asJsonObject

/**
 * The one store every screen calls. Network work runs on [io]; its results land in [state].
 * Edits go to an outbox (SyncPolicy) that is sent in batches and survives restarts.
 */
class AppStore(
    context: Context,
    private val sessions: SessionStore,
    private val client: JunttoClient,
    private val io: CoroutineDispatcher = Dispatchers.IO,
) {
    /**
     * One preferences file holds the outbox, households, current household and list ids, language,
     * appearance, name, preferred stores and the analytics flag.
     */
    private val prefs = context.applicationContext.getSharedPreferences("juntto.store", Context.MODE_PRIVATE)
    private val gson = Gson()
    /**
     * A SupervisorJob, so one failed launched coroutine does not cancel the scope or its other
     * coroutines.
     */
    private val jobs = SupervisorJob()
    private val scope = CoroutineScope(jobs + io)
    /**
     * Serialises syncNow, so two concurrent runs never send the same due entries.
     */
    private val syncLock = Mutex()
    /**
     * Every setOutbox call is made while holding this lock, so the read-modify-write of the outbox
     * is not interleaved.
     */
    private val outboxLock = Any()
    /**
     * Volatile so other threads see the latest list without taking the lock; the list is replaced
     * as a whole on each change. It is loaded once at construction, and a missing or unreadable
     * saved value starts empty.
     */
    @Volatile private var outbox: List<OutboxEntry> = load("outbox", OutboxEntryListType()) ?: emptyList()
    /**
     * The open event stream and the list code it follows; both are written only inside
     * synchronized blocks on this store.
     */
    private var live: EventSource? = null
    private var liveCode: String? = null
    /**
     * The background loop started by retryLater; it is started again only once it is no longer
     * active.
     */
    private var retry: Job? = null
    /**
     * Wait before the next retry round: starts at 2 s, resets on sign-in and on each completed
     * sync, and doubles each round up to 60 s.
     */
    private var retryDelay = 2_000L

    /**
     * A stored language or appearance name that matches no enum constant makes valueOf throw here.
     * outbox is declared above, so it is already loaded when pendingSyncCount reads its size.
     */
    private val _state = MutableStateFlow(
        UiState(
            language = prefs.getString("language", null)?.let { Language.valueOf(it) } ?: Language.fromDevice(),
            appearance = prefs.getString("appearance", null)?.let { Appearance.valueOf(it) } ?: Appearance.SYSTEM,
            myName = prefs.getString("myName", "").orEmpty(),
            households = load("households", HouseholdListType()) ?: emptyList(),
            currentHouseholdId = prefs.getString("household", null),
            currentListId = prefs.getString("list", null),
            preferredStores = load("preferredStores", PreferredStoreListType()) ?: emptyList(),
            analyticsAllowed = prefs.getBoolean("analytics", false),
            pendingSyncCount = outbox.size,
        )
    )
    val state: StateFlow<UiState> = _state.asStateFlow()

    /**
     * Restoring the session is launched, not awaited, so until it finishes the state holds only
     * what preferences gave.
     */
    init {
        scope.launch { restore() }
    }

    // ── Settings and messages ─────────────────────────────────────────

    fun setLanguage(language: Language) {
        // apply writes to disk asynchronously; the state update right after does not wait for it.
        prefs.edit().putString("language", language.name).apply()
        _state.update { it.copy(language = language) }
    }

    fun setAppearance(appearance: Appearance) {
        prefs.edit().putString("appearance", appearance.name).apply()
        _state.update { it.copy(appearance = appearance) }
    }

    fun setAnalyticsAllowed(allowed: Boolean) {
        prefs.edit().putBoolean("analytics", allowed).apply()
        _state.update { it.copy(analyticsAllowed = allowed) }
    }

    /**
     * Clears the one-shot message.
     */
    fun consumeMessage() = _state.update { it.copy(message = null) }

    /** Puts the error's ES/EN text into the message; an auth 401 that cleared the session signs out. */
    fun reportError(error: Throwable) {
        // Signs out only when the session is already blank, so a 401 with a session still stored
        // just shows its text. signedOut leaves message untouched, so the text set next still
        // shows.
        if (error is ApiException && error.statusCode == 401 && sessions.userSession.isNullOrBlank()) signedOut()
        _state.update { it.copy(message = text(error)) }
    }

    /**
     * Switching tabs always closes the header menu.
     */
    fun selectTab(tab: MainTab) = _state.update { it.copy(selectedTab = tab, headerMenuOpen = false) }
    fun goTo(tab: AppTab) = selectTab(tab.tab)
    fun openHeaderMenu() = _state.update { it.copy(headerMenuOpen = true) }
    fun dismissHeaderMenu() = _state.update { it.copy(headerMenuOpen = false) }
    fun openListForm(listId: String?) = _state.update { it.copy(listFormOpen = true, listFormId = listId) }
    fun closeListForm() = _state.update { it.copy(listFormOpen = false, listFormId = null) }

    // ── Account ───────────────────────────────────────────────────────

    suspend fun signUp(name: String, email: String, password: String) =
        runAuth(AuthActionBlock { signedIn(client.signUp(name.trim(), email.trim(), password)) })

    /**
     * Only the email is trimmed; the password is sent exactly as typed.
     */
    suspend fun login(email: String, password: String) =
        runAuth(AuthActionBlock { signedIn(client.login(email.trim(), password)) })

    /**
     * The same message shows whether or not the address has an account.
     */
    suspend fun forgotPassword(email: String) = runAuth(AuthActionBlock {
        client.forgot(email.trim())
        say("Si el correo existe, te enviamos un enlace.", "If the email exists, we sent you a link.")
    })

    /** Shows (token) or leaves (null) the reset screen. */
    fun handleResetToken(token: String?) = _state.update { it.copy(resetToken = token?.ifBlank { null }) }

    /**
     * Without a pending reset token nothing is sent and no message shows. The token is cleared
     * only after the server accepts the new password, so a failure leaves the reset screen up.
     */
    suspend fun resetPassword(password: String) = runAuth(AuthActionBlock {
        val token = _state.value.resetToken ?: return@AuthActionBlock
        client.reset(token, password)
        _state.update { it.copy(resetToken = null) }
        say("Contraseña guardada. Inicia sesión.", "Password saved. Sign in.")
    })

    /** Asks the server for the Google URL and opens it in a Custom Tab; the callback reaches [handleLink]. */
    suspend fun prepareGoogle(context: Context, link: Boolean = false) {
        // attempt has already shown the failure, so nothing is opened.
        val url = attempt { client.prepareGoogle(link) } ?: return
        // Opened on the caller's (UI) thread.
        runCatching { GoogleTabLauncher(context, url).launch() }.onFailure(::reportError)
    }

    /**
     * An ApiException that carries a challenge is not an error here: the challenge and hint go to
     * the state and the password prompt continues in completeLink. Any other error reaches
     * attempt, which shows it.
     */
    suspend fun completeGoogle(code: String) = runAuth(AuthActionBlock {
        try {
            signedIn(client.completeGoogle(code))
        } catch (e: ApiException) {
            // The email has a password account: confirm it to connect Google.
            if (e.challenge == null) throw e
            _state.update { it.copy(linkChallenge = e.challenge, linkHint = e.hint) }
        }
    })

    /** Confirms the password of the account behind [UiState.linkChallenge]. */
    suspend fun completeLink(password: String) = runAuth(AuthActionBlock {
        // Without a pending challenge nothing is sent. The challenge is cleared only after the
        // server accepted the password, so a wrong password leaves the prompt up for another try.
        val challenge = _state.value.linkChallenge ?: return@AuthActionBlock
        val user = client.completeLink(challenge, password)
        clearLinkChallenge()
        signedIn(user)
    })

    fun clearLinkChallenge() = _state.update { it.copy(linkChallenge = null, linkHint = null) }

    /**
     * Deep links: juntto://oauth?code= (or ?challenge=&hint=), juntto://reset?token=, and invite
     * links or codes (InviteParser).
     */
    fun handleLink(uri: String) {
        // Host matching is case-insensitive. A challenge wins over a code when both are present,
        // and the code path runs completeGoogle in the background.
        val link = Uri.parse(uri.trim())
        val token = link.getQueryParameter("token")
        when {
            link.host.equals("oauth", true) -> {
                val challenge = link.getQueryParameter("challenge")
                val code = link.getQueryParameter("code")
                if (challenge != null) _state.update { it.copy(linkChallenge = challenge, linkHint = link.getQueryParameter("hint")) }
                else if (code != null) scope.launch { completeGoogle(code) }
            }
            // Matches "reset" anywhere in host plus path, so a web link whose path contains reset
            // and that has a token also opens the reset screen.
            token != null && "reset" in (link.host.orEmpty() + link.path.orEmpty()) -> handleResetToken(token)
            else -> InviteParser.code(uri)?.let { code -> _state.update { it.copy(inviteCode = code) } }
        }
    }

    /** Clears the local session and data at once, then revokes the session on the server. */
    fun logout() {
        // The token and device come back from clearing the local session, and the revoke call
        // still needs them.
        val (token, device) = client.clearLocalSession()
        signedOut()
        // Sign-out keeps any message, so this clears it as well.
        consumeMessage()
        // Local sign-out never waits for the network: the revoke runs in the background, a failure
        // is ignored, and nothing is revoked without a token.
        if (token != null) scope.launch { runCatching { client.revokeSession(token, device) } }
    }

    /**
     * The block returns Unit, so attempt gives Unit on success and null on failure, and != null
     * turns that into a Boolean.
     */
    suspend fun changePassword(current: String?, newPassword: String): Boolean = attempt {
        val user = client.changePassword(current, newPassword)
        _state.update { it.copy(user = user) }
        say("Contraseña actualizada.", "Password updated.")
    } != null

    suspend fun resendVerification(): Boolean = attempt {
        client.resendVerification()
        say("Te enviamos el correo de verificación.", "We sent the verification email.")
    } != null

    suspend fun disconnectPassword(): Boolean = attempt {
        val user = client.disconnectPassword()
        _state.update { it.copy(user = user) }
    } != null

    /**
     * The local session is cleared only after the server deleted the account, so a failed delete
     * leaves the user signed in.
     */
    suspend fun deleteAccount(email: String, password: String, confirmation: String): Boolean = attempt {
        client.deleteAccount(email.trim(), password, confirmation)
        client.clearLocalSession()
        signedOut()
    } != null

    // ── City ──────────────────────────────────────────────────────────

    /** Saves the city, with the server's id when its lookup knows it; true when saved. */
    suspend fun setCity(city: CityRef): Boolean = attempt {
        // Blank parts are dropped: city "Austin" with region "TX" gives "Austin, TX", and with a
        // blank region just "Austin".
        val query = listOf(city.city, city.region).filter { it.isNotBlank() }.joinToString(", ")
        val found = client.cities(query)
        _state.update { it.copy(cities = found) }
        // Prefers a result with the same city name and country, ignoring case; otherwise it saves
        // a city built from the typed fields only.
        saveCity(
            found.firstOrNull { it.name.equals(city.city, true) && it.country.equals(city.country, true) }
                ?: AuthCity(name = city.city, region = city.region, country = city.country)
        )
    } != null

    /** Saves the city nearest to the device's location; true when saved. */
    suspend fun setCityFromLocation(context: Context): Boolean {
        // busy is set by hand because the location lookup runs before attempt. The finally clears
        // it even when locate throws, and that exception then reaches the caller.
        _state.update { it.copy(busy = true) }
        val location = try { LocationLookup(context).locate() } finally { _state.update { it.copy(busy = false) } }
        if (location == null) {
            say("No pudimos obtener tu ubicación.", "We couldn't get your location.")
            return false
        }
        return attempt {
            val found = client.cities(lat = location.latitude, lng = location.longitude)
            _state.update { it.copy(cities = found) }
            // An empty lookup throws inside attempt, which shows the message and makes this return
            // false.
            saveCity(found.firstOrNull() ?: throw problem("No encontramos tu ciudad.", "We couldn't find your city."))
        } != null
    }

    /**
     * A blocking client call; its callers run it inside attempt on io.
     */
    private fun saveCity(city: AuthCity) {
        val user = client.setCity(city)
        _state.update { it.copy(user = user) }
    }

    // ── Households and sharing ────────────────────────────────────────

    suspend fun createHousehold(name: String, householdName: String) {
        // rename runs first, so displayName() already gives the new name and the device is
        // registered under it. A failure in the create call leaves the new name saved.
        attempt {
            rename(name)
            val response = client.createHousehold(householdName.trim(), displayName())
            joined(response)
            track("household_created")
        }
    }

    suspend fun joinHousehold(name: String, code: String) {
        // The text goes through InviteParser, so a full invite link works as well as a bare code.
        val invite = InviteParser.code(code)
            ?: return say("Código de invitación no válido.", "Invalid invite code.")
        attempt {
            rename(name)
            joined(client.joinHousehold(invite, displayName()))
            // The pending invite code is cleared only after a successful join.
            _state.update { it.copy(inviteCode = null) }
        }
    }

    fun clearInvite() = _state.update { it.copy(inviteCode = null) }

    /** The current household's invites ({"invites": [...]}); throws on failure. */
    suspend fun listInvites(): JsonObject = onIo { client.invites(householdId()) }

    /** Creates an invite with the role and returns its link; throws on failure. */
    suspend fun createInvite(role: String): String = onIo {
        val response = client.createInvite(householdId(), displayName(), role)
        val invite = response.obj("invite") ?: response
        // The invite may be nested under "invite" or be the response itself; without a url, a link
        // is built from its code.
        invite.str("url").ifBlank { "https://shared-list.example/invite/" + invite.str("code") }
    }

    suspend fun revokeInvite(id: String) {
        // Unlike changeRole and removeMember, this does not refresh the households.
        onIo { client.revokeInvite(householdId(), id) }
    }

    suspend fun changeRole(memberId: String, role: String) {
        // The households are refreshed after the change, so members and roles in the state match
        // the server.
        onIo { client.memberRole(householdId(), memberId, role); refreshHouseholds() }
    }

    /** Removes the member; scope "all_shopping" keeps them out of the shopping lists only. */
    suspend fun removeMember(member: Member, scope: String? = null) {
        onIo { client.removeMember(householdId(), member.id, scope); refreshHouseholds() }
    }

    // ── Lists ─────────────────────────────────────────────────────────

    fun selectList(listId: String) {
        // persist saves the new id, and listen moves the event stream to this list when the user
        // is signed in.
        _state.update { it.copy(currentListId = listId) }
        persist()
        listen()
    }

    /** Sends the outbox, refreshes the households and pulls the current list's changes; join() waits. */
    fun loadActiveList(): Job = scope.launch { attempt(busy = false) { syncNow(); refreshHouseholds(); pullCurrent() } }

    /** Creates the list on the server and selects it; throws on failure. */
    suspend fun createList(title: String, icon: String = "cart.fill", color: String = "green") {
        onIo {
            // householdId() throws before any call when there is no household with a server id. A
            // fresh UUID is sent as the new list's client id.
            val response = client.createList(householdId(), UUID.randomUUID().toString(), title.trim(), icon, color, displayName())
            val list = Mapper.list(response.obj("list") ?: response)
            // If no household is current when the answer arrives, the list is created on the
            // server but not added or selected here.
            val hh = _state.value.currentHousehold ?: return@onIo
            updateHousehold(hh.id) { it.copy(lists = it.lists + list) }
            selectList(list.id)
            track("list_created")
        }
    }

    fun renameList(listId: String, title: String, icon: String, color: String) =
        editList(listId) { it.copy(title = title.trim(), icon = icon, color = color) }

    /**
     * editList marks the chosen list primary and queues that change. The other lists lose the flag
     * only in the local state, with no outbox entries: lists A (primary) and B with B chosen give
     * B queued as primary and A cleared locally.
     */
    fun setPrimaryList(listId: String) {
        val hh = _state.value.currentHousehold ?: return
        editList(listId) { it.copy(isPrimary = true) }
        updateHousehold(hh.id) { h -> h.copy(lists = h.lists.map { if (it.id == listId) it else it.copy(isPrimary = false) }) }
    }

    // ── Items ─────────────────────────────────────────────────────────

    /** Adds free text or a catalog product; ocrSource names where read text came from. */
    fun addItem(name: String = "", catalog: CatalogProduct? = null, ocrSource: String? = null) {
        val s = _state.value
        // Nothing happens without a current list or edit rights.
        val list = s.currentList?.takeIf { s.canEdit } ?: return
        // A catalog product's name in the current language wins over the typed text.
        val title = catalog?.let { Catalog.productName(it, s.language) } ?: name.trim()
        if (title.isBlank()) return
        val category = Catalog.categoryID(title)
        val item = GroceryItem(
            name = title, addedBy = displayName(), category = category,
            icon = catalog?.emoji ?: Catalog.icon(title), unit = catalog?.unit.orEmpty(),
        )
        // Undoing an add removes the new item by id and restores nothing.
        editItems(list, listOf(item), UndoAction(listOf(item.id), emptyList(), s.t("Agregado: $title", "Added: $title")))
        // The source is ocrSource when given, else "catalog" or "text".
        track("item_added", mapOf("source" to (ocrSource ?: if (catalog != null) "catalog" else "text")))
        // Only free text that Catalog left in "other" is sent to the server classifier, in the
        // background.
        if (catalog == null && category == "other") classify(list.code, item.id, title)
    }

    fun toggleItem(item: GroceryItem) = toggleItem(item.id)

    fun toggleItem(itemId: String) = changeItem(itemId) { it.copy(completed = !it.completed) }

    /**
     * Unit and note are trimmed; the quantity is stored as given.
     */
    fun updateItem(itemId: String, quantity: Double, unit: String, note: String) =
        changeItem(itemId) { it.copy(quantity = quantity, unit = unit.trim(), note = note.trim()) }

    fun deleteItem(itemId: String) {
        val s = _state.value
        val list = s.currentList?.takeIf { s.canEdit } ?: return
        val item = list.items.firstOrNull { it.id == itemId } ?: return
        // The undo keeps the whole item, serverVersion included; syncNow later moves that version
        // up to the server's answer for the delete.
        editItems(list, emptyList(), UndoAction(emptyList(), listOf(item), s.t("Eliminado: ${item.name}", "Deleted: ${item.name}")), listOf(item))
    }

    fun clearCompleted() {
        val s = _state.value
        val list = s.currentList?.takeIf { s.canEdit } ?: return
        val done = list.items.filter { it.completed }
        // Without completed items nothing is queued and no empty undo appears.
        if (done.isEmpty()) return
        editItems(list, emptyList(), UndoAction(emptyList(), done, s.t("Comprados borrados", "Bought items cleared")), done)
    }

    /** Reverts the pending undo action with this id: removes what it inserted, restores what it changed. */
    fun undo(actionId: String) {
        val s = _state.value
        // Only the pending action can be undone; an older id is ignored.
        val action = s.undo?.takeIf { it.id == actionId } ?: return
        _state.update { it.copy(undo = null) }
        val list = s.currentList ?: return
        // The pending undo is cleared first, and editItems with no undo leaves it cleared. The
        // previous items are upserted back and the inserted ones still in the list are deleted.
        editItems(list, action.previous, null, list.items.filter { it.id in action.insertedIds })
    }

    /**
     * Clears only when the ids match, so a late dismiss of an older action leaves a newer undo in
     * place.
     */
    fun dismissUndo(actionId: String) = _state.update { if (it.undo?.id == actionId) it.copy(undo = null) else it }

    private fun changeItem(itemId: String, change: (GroceryItem) -> GroceryItem) {
        val s = _state.value
        val list = s.currentList?.takeIf { s.canEdit } ?: return
        val item = list.items.firstOrNull { it.id == itemId } ?: return
        // Stamps updatedAt with the device clock and creates no undo.
        editItems(list, listOf(change(item).copy(updatedAt = System.currentTimeMillis())))
    }

    /** Upserts [upserts] and deletes [deletes] in the list, locally and through the outbox. */
    private fun editItems(list: GroceryList, upserts: List<GroceryItem>, undo: UndoAction? = null, deletes: List<GroceryItem> = emptyList()) {
        // The outbox first, so that the overlay in updateList already holds these edits.
        enqueue(deletes.map { entry(list, "item", "delete", it.id, it.serverVersion, JsonObject().apply { addProperty("clientUuid", it.id) }) } +
            upserts.map { entry(list, "item", "upsert", it.id, it.serverVersion, itemJson(it)) })
        // Example: items [a, b, c] with deletes [b] and upserts [a', d] give kept [a', c] and the
        // result [a', c, d]. Replaced items keep their place and new ones go to the end.
        val gone = deletes.map { it.id }.toSet()
        updateList(list.code) { l ->
            val kept = l.items.filter { it.id !in gone }.map { i -> upserts.firstOrNull { it.id == i.id } ?: i }
            l.copy(items = kept + upserts.filter { u -> kept.none { it.id == u.id } })
        }
        // A null undo leaves any pending undo as it is.
        if (undo != null) _state.update { it.copy(undo = undo) }
        syncSoon()
    }

    private fun editList(listId: String, change: (GroceryList) -> GroceryList) {
        // Looks only in the current household and needs edit rights.
        val list = _state.value.currentHousehold?.lists?.firstOrNull { it.id == listId }?.takeIf { _state.value.canEdit } ?: return
        val changed = change(list)
        // The entry takes its code and version from the list before the change; the payload
        // carries the changed fields, and list entries have no clientUuid.
        enqueue(listOf(entry(list, "list", "upsert", null, list.serverVersion, JsonObject().apply {
            addProperty("title", changed.title); addProperty("icon", changed.icon)
            addProperty("color", changed.color); addProperty("isPrimary", changed.isPrimary)
        })))
        // change runs again on the stored list with this code, which may differ from the one read
        // above.
        updateList(list.code) { change(it) }
        syncSoon()
    }

    /**
     * Fields sent for an item upsert. The version travels on the entry, and the timestamps are not
     * sent.
     */
    private fun itemJson(item: GroceryItem) = JsonObject().apply {
        addProperty("clientUuid", item.id); addProperty("name", item.name); addProperty("addedBy", item.addedBy)
        addProperty("completed", item.completed); addProperty("category", item.category); addProperty("icon", item.icon)
        addProperty("quantity", item.quantity); addProperty("unit", item.unit); addProperty("note", item.note)
    }

    private fun entry(list: GroceryList, entity: String, operation: String, clientUuid: String?, version: Int, payload: JsonObject): OutboxEntry {
        // householdId is the server id of the household holding this list code, else its local id,
        // else empty: a household with a null serverId and id h1 gives h1.
        val hh = _state.value.households.firstOrNull { h -> h.lists.any { it.code == list.code } }
        return OutboxEntry(
            householdId = hh?.serverId ?: hh?.id.orEmpty(), listCode = list.code, entity = entity,
            operation = operation, clientUuid = clientUuid, version = version, payload = payload.toString(),
        )
    }

    /**
     * Failures are ignored. The result is dropped when it is blank, "other" or not a known
     * category, and also when the list or item is gone by then. It is applied through editItems,
     * so it is queued like any other edit, with no undo.
     */
    private fun classify(code: String, itemId: String, name: String) {
        scope.launch {
            val category = runCatching { client.classify(name, lang(), displayName()).str("category") }.getOrNull()
            if (category.isNullOrBlank() || category == "other" || category !in Catalog.categoryOrder) return@launch
            val list = findList(code) ?: return@launch
            val item = list.items.firstOrNull { it.id == itemId } ?: return@launch
            editItems(list, listOf(item.copy(category = category, icon = Catalog.icon(name, Catalog.categoryEmoji(category)))))
        }
    }

    // ── Sync ──────────────────────────────────────────────────────────

    fun conflictCount(): Int = outbox.count { it.lastError == "VERSION_CONFLICT" }

    /** Parked conflicts: keepMine sends them again over the server's version; else they are dropped. */
    fun resolveConflicts(keepMine: Boolean) {
        // keepMine clears nextAttemptAt and lastError, so the entries are due at once and no
        // longer counted as conflicts. Otherwise they are removed, and each list they touched is
        // pulled as a full snapshot before syncNow sends the rest.
        val parked = outbox.filter { it.lastError == "VERSION_CONFLICT" }
        synchronized(outboxLock) {
            setOutbox(if (keepMine) outbox.map { if (it in parked) it.copy(nextAttemptAt = null, lastError = null) else it } else outbox - parked.toSet())
        }
        scope.launch {
            attempt(busy = false) {
                if (!keepMine) parked.map { it.listCode }.distinct().forEach { pull(it, snapshot = true) }
                syncNow()
            }
        }
    }

    /** Applies one event of the live stream of the list [code]. */
    suspend fun handleLive(code: String, event: JsonObject) {
        updateList(code) { applyEvent(it, event) }
    }

    private fun enqueue(entries: List<OutboxEntry>) {
        if (entries.isEmpty()) return
        // New entries pass through SyncPolicy.compact together with those already queued.
        synchronized(outboxLock) { setOutbox(SyncPolicy.compact(outbox + entries)) }
    }

    private fun syncSoon() {
        // With busy=false, a network failure shows only as the sync status, while other errors
        // still become a message.
        scope.launch { attempt(busy = false) { syncNow() } }
    }

    /**
     * Keeps memory, preferences and pendingSyncCount in step; every caller holds outboxLock.
     */
    private fun setOutbox(entries: List<OutboxEntry>) {
        outbox = entries
        prefs.edit().putString("outbox", gson.toJson(entries)).apply()
        _state.update { it.copy(pendingSyncCount = entries.size) }
    }

    /** Sends due entries in batches, list by list, then pulls each list's changes. */
    private suspend fun syncNow() = syncLock.withLock {
        // Without a session nothing is sent and online() is not called.
        if (sessions.userSession.isNullOrBlank()) return@withLock
        // Ids already sent in this run, so entries the server kept without accepting are not sent
        // again in a loop.
        val failed = mutableSetOf<String>()
        while (true) {
            val now = System.currentTimeMillis()
            // Due means no nextAttemptAt or one already past: at now 10 000, entries with null, 9
            // 000 and 12 000 make the first two due.
            val due = outbox.filter { (it.nextAttemptAt ?: 0) <= now && it.id !in failed }
            val code = due.firstOrNull()?.listCode ?: break
            // Each round takes the list code of the first due entry and sends up to BATCH_SIZE due
            // entries of that list, in outbox order.
            val batch = due.filter { it.listCode == code }.take(SyncPolicy.BATCH_SIZE)
            _state.update { it.copy(syncStatus = SyncStatus.SYNCING) }
            val response = try {
                // On failure, each entry of the batch gets one more attempt and the error text,
                // and the exception is rethrown. That ends the loop, and the caller's attempt
                // decides between a retry and a message.
                client.sync(code, batch.map { mutation(it) }, displayName())
            } catch (e: Exception) {
                synchronized(outboxLock) {
                    setOutbox(outbox.map { if (batch.any { b -> b.id == it.id }) it.copy(attempts = it.attempts + 1, lastError = e.message) else it })
                }
                throw e
            }
            synchronized(outboxLock) { setOutbox(SyncPolicy.acknowledge(outbox, batch, response)) }
            // An undo of these deletes must build on the versions the server now holds.
            val results = response.getAsJsonArray("results")?.map { it.asJsonObject }.orEmpty()
            // Maps each deleted item's clientUuid to the version in the result whose id matches
            // the entry id. Entry e1 deleting item x with result {id: e1, event: {version: 7}}
            // gives x to 7, so a pending undo restores x at version 7.
            val versions = batch.filter { it.operation == "delete" }.mapNotNull { e ->
                results.firstOrNull { it.str("id") == e.id }?.obj("event")?.int("version")?.let { e.clientUuid to it }
            }.toMap()
            if (versions.isNotEmpty()) _state.update { s ->
                s.copy(undo = s.undo?.let { u -> u.copy(previous = u.previous.map { versions[it.id]?.let { v -> it.copy(serverVersion = v) } ?: it }) })
            }
            // Entries refused for another reason wait for the next sync instead of looping now.
            failed += batch.map { it.id }.filter { id -> outbox.any { it.id == id } }
            // The list is pulled after each batch, before the next list code is chosen.
            pull(code)
        }
        // Reached only when no untried due entry remains.
        online()
    }

    /**
     * The payload is stored as text and parsed back here, so it is sent as a JSON object and not
     * as a quoted string.
     */
    private fun mutation(e: OutboxEntry): Map<String, Any?> = mapOf(
        "id" to e.id, "entity" to e.entity, "operation" to e.operation, "clientUuid" to e.clientUuid,
        "version" to e.version, "payload" to JsonParser.parseString(e.payload),
    )

    private fun pullCurrent() {
        // Nothing is pulled without a current list or with a blank code.
        _state.value.currentList?.code?.takeIf { it.isNotBlank() }?.let { pull(it) }
    }

    /** Changes since the list's cursor, or a snapshot without one; pending edits stay on top. */
    private fun pull(code: String, snapshot: Boolean = false) {
        // Unknown codes are skipped. A snapshot replaces the list but keeps its local id and
        // primary flag, changes are applied one by one, and with neither the list stays as it is.
        // The cursor is the response's, else the base's.
        val list = findList(code) ?: return
        val response = client.pullSync(code, if (snapshot) null else list.syncCursor, displayName())
        updateList(code) { current ->
            val base = response.obj("list")?.let { snap -> Mapper.list(snap).copy(id = current.id, isPrimary = current.isPrimary) }
                ?: response.getAsJsonArray("changes")?.fold(current) { l, e -> applyEvent(l, e.asJsonObject) }
                ?: current
            base.copy(syncCursor = response.int("cursor") ?: base.syncCursor)
        }
    }

    /** One change event: {"entity", "operation", "clientUuid", "version", "cursor", "data"}. */
    private fun applyEvent(list: GroceryList, event: JsonObject): GroceryList {
        val data = event.obj("data") ?: JsonObject()
        val version = event.int("version")
        val changed = when (event.str("entity")) {
            "item" -> {
                // The item id is the event's clientUuid, else data's clientUuid, else data's id.
                val id = event.str("clientUuid").ifBlank { data.str("clientUuid") }.ifBlank { data.str("id") }
                // Deleting an id that is not in the list leaves it unchanged.
                if (event.str("operation") == "delete") list.copy(items = list.items.filter { it.id != id })
                else {
                    val old = list.items.firstOrNull { it.id == id }
                    val item = Mapper.item(data).let {
                        // An existing item keeps its local createdAt, and the event's version wins
                        // over the one inside data.
                        it.copy(id = id, serverVersion = version ?: it.serverVersion, createdAt = old?.createdAt ?: it.createdAt)
                    }
                    // Unknown ids are appended; known ones are replaced in place.
                    list.copy(items = if (old == null) list.items + item else list.items.map { if (it.id == id) item else it })
                }
            }
            "list" -> list.copy(
                title = data.str("title").ifBlank { list.title }, icon = data.str("icon").ifBlank { list.icon },
                color = data.str("color").ifBlank { list.color }, isPrimary = data.bool("isPrimary") ?: list.isPrimary,
                serverVersion = version ?: list.serverVersion,
            )
            else -> list
        }
        // The cursor only moves forward: an event cursor of 5 on a list at 8 keeps 8, and on a
        // list with no cursor gives 5.
        val cursor = event.int("cursor") ?: return changed
        return changed.copy(syncCursor = maxOf(cursor, list.syncCursor ?: 0))
    }

    /** Follows the current list's event stream, resuming from its cursor after a failure. */
    private fun listen() {
        // The code is null without a current list, with a blank code, or unless the user is fully
        // signed in, offline included; a null code closes any open stream.
        val code = _state.value.currentList?.code?.takeIf { it.isNotBlank() && _state.value.authState == AuthState.SIGNED_IN }
        synchronized(this) {
            // Already following this code, so the open stream is kept.
            if (code == liveCode && live != null) return
            live?.cancel()
            live = null
            liveCode = code
        }
        if (code == null) return
        scope.launch {
            // Each event is applied through LiveSourceCall before the callback returns. A failure
            // to open, or a later stream failure, goes to relisten.
            val source = runCatching {
                client.liveEvents(code, displayName(), findList(code)?.syncCursor,
                    onEvent = { event -> runBlocking { LiveSourceCall(this@AppStore, code, event).run() } },
                    onFailure = { relisten(code) })
            }.getOrElse { relisten(code); return@launch }
            // The stream opened outside the lock; it is kept only if the same code is still wanted
            // and no other source was set, and is cancelled otherwise.
            synchronized(this@AppStore) { if (liveCode == code && live == null) live = source else source.cancel() }
        }
    }

    /**
     * Ignored when another code is followed. live is cleared so listen opens a new stream after 3
     * s, but only if the code is still current then.
     */
    private fun relisten(code: String) {
        synchronized(this) { if (liveCode != code) return; live = null }
        scope.launch { delay(3_000); if (liveCode == code) listen() }
    }

    // ── Assistant ─────────────────────────────────────────────────────

    fun ask(shortcut: AssistantShortcut) {
        val s = _state.value
        // pending takes the open items of the current list; bought takes the completed items of
        // every list in the current household. A list of milk and eggs, with eggs done, makes the
        // recipe text end in "milk".
        val pending = s.currentItems.filter { !it.completed }.joinToString(", ") { it.name }
        val bought = s.currentHousehold?.lists.orEmpty().flatMap { it.items }.filter { it.completed }.joinToString(", ") { it.name }
        ask(when (shortcut) {
            AssistantShortcut.Recipe -> s.t("Una receta con lo de mi lista: $pending", "A recipe with what's on my list: $pending")
            AssistantShortcut.Week -> s.t("La compra de la semana", "This week's shopping")
            AssistantShortcut.Usual -> s.t("Lo de siempre: $bought", "My usual items: $bought")
        })
    }

    /** Sends the text to the assistant; its reply, suggested products and recipe land in the state. */
    fun ask(text: String) {
        // Blank text is dropped, and the user's line is added before the request. Product ids are
        // matched first by id, then by Catalog.match, and unmatched ones are dropped. Suggestions
        // are replaced, and a reply with no recipe keeps the previous one.
        if (text.isBlank()) return
        _state.update { it.copy(chat = it.chat + ChatLine(mine = true, text = text.trim())) }
        track("assistant_asked")
        scope.launch {
            attempt {
                val response = client.assistant(text.trim(), lang(), displayName())
                val products = response.strings("products").mapNotNull { p -> Catalog.allProducts().firstOrNull { it.id == p } ?: Catalog.match(p) }
                val recipe = response.obj("recipe")?.let {
                    RecipeDraft(it.str("title"), it.str("servings"), it.strings("ingredients"), it.strings("steps"))
                }
                _state.update {
                    it.copy(chat = it.chat + ChatLine(mine = false, text = response.str("reply")), suggestions = products, recipe = recipe ?: it.recipe)
                }
            }
        }
    }

    /** Names of the products on a label photo (a data: URL, see PhotoInput); throws on failure. */
    suspend fun readLabel(dataUrl: String): List<String> = onIo { client.readLabel(dataUrl, lang(), displayName()).strings("names") }

    // ── Prices and stores ─────────────────────────────────────────────

    /** Low-high ranges for the current list's pending items; throws on failure. */
    suspend fun priceRanges(lat: Double? = null, lng: Double? = null): JsonObject = onIo {
        // Throws without a current list; only items not yet completed are priced.
        val list = _state.value.currentList ?: throw problem("Aún no tienes lista.", "No list yet.")
        client.priceRanges(list.code, list.items.filter { !it.completed }, lat, lng, lang())
    }

    /** Supermarkets near the coordinate as (name, meters), only those named when names are given; throws on failure. */
    suspend fun nearbyStores(lat: Double, lng: Double, names: List<String> = emptyList()): List<Pair<String, Double>> =
        onIo { client.nearbyStores(lat, lng, names) }

    fun addPreferredStore(name: String, address: String = "", lat: Double? = null, lng: Double? = null) {
        // A blank name, or one already saved ignoring case, is ignored. The name is trimmed and
        // the address kept as given.
        if (name.isBlank() || _state.value.preferredStores.any { it.name.equals(name.trim(), true) }) return
        setStores(_state.value.preferredStores + PreferredStore(name = name.trim(), address = address, lat = lat, lng = lng))
    }

    fun removePreferredStore(id: String) = setStores(_state.value.preferredStores.filter { it.id != id })

    private fun setStores(stores: List<PreferredStore>) {
        // Saved to preferences before the state changes, with no server call.
        prefs.edit().putString("preferredStores", gson.toJson(stores)).apply()
        _state.update { it.copy(preferredStores = stores) }
    }

    /** The server's catalog and Miami price data into Catalog. */
    private fun refreshCatalog() {
        // Each part is its own runCatching, so a failed catalog does not stop the prices and any
        // failure leaves Catalog as it was.
        runCatching { Catalog.apply(gson.fromJson(client.catalog().getAsJsonArray("products"), CatalogProductListType().type)) }
        runCatching {
            val prices = client.miamiPrices()
            prices.obj("prices")?.let { p ->
                Catalog.miamiPrices = p.entrySet().associate { (id, stores) ->
                    id to stores.asJsonObject.entrySet().associate { (store, value) -> store to value.asDouble }
                }
            }
            prices.obj("evidence")?.let { Catalog.priceEvidence = it }
            prices.str("updatedAt").takeIf { it.isNotBlank() }?.let { Catalog.miamiUpdatedAt = it }
            // Bumped whenever the prices call answers, even with no prices object, so the state
            // changes when only Catalog changed.
            _state.update { it.copy(priceRevision = it.priceRevision + 1) }
        }
    }

    private fun track(name: String, props: Map<String, Any?> = emptyMap()) {
        // Nothing is sent unless the user allowed analytics; each event goes alone with its
        // timestamp.
        if (!_state.value.analyticsAllowed) return
        scope.launch { client.analytics(listOf(mapOf("name" to name, "props" to props, "at" to System.currentTimeMillis())), displayName()) }
    }

    // ── Session life cycle ────────────────────────────────────────────

    private suspend fun restore() {
        // Any failure of me(), a rejected session included, falls back to the cached user in
        // offline mode when a session and a readable cache remain; otherwise the state is signed
        // out.
        if (sessions.userSession.isNullOrBlank()) return signedOut()
        try {
            signedIn(client.me())
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            val cached = sessions.cachedUserJson?.let { runCatching { gson.fromJson(it, AuthUser::class.java) }.getOrNull() }
            // The session is read again after the failed call.
            if (sessions.userSession.isNullOrBlank() || cached == null) return signedOut()
            _state.update { it.copy(authState = AuthState.SIGNED_IN_OFFLINE, user = cached, syncStatus = SyncStatus.OFFLINE) }
            retryLater()
        }
    }

    private fun signedIn(user: AuthUser) {
        _state.update {
            it.copy(
                authState = AuthState.SIGNED_IN, user = user, myName = it.myName.ifBlank { firstName(user.name) },
                message = null, syncStatus = SyncStatus.IDLE,
            )
        }
        retryDelay = 2_000L
        scope.launch {
            // The catalog is refreshed even when this part fails, because attempt returns null
            // instead of throwing.
            attempt(busy = false) { refreshHouseholds(); syncNow(); pullCurrent() }
            refreshCatalog()
        }
    }

    private fun signedOut() {
        // Stops the stream and the retry loop and discards unsent edits. persist then writes the
        // emptied households and null ids, while language, appearance, name, stores and analytics
        // stay.
        synchronized(this) { live?.cancel(); live = null; liveCode = null }
        retry?.cancel()
        synchronized(outboxLock) { setOutbox(emptyList()) }
        _state.update {
            it.copy(
                authState = AuthState.SIGNED_OUT, user = null, busy = false, households = emptyList(),
                currentHouseholdId = null, currentListId = null, undo = null, chat = emptyList(), recipe = null,
                suggestions = emptyList(), syncStatus = SyncStatus.IDLE, selectedTab = MainTab.LIST,
            )
        }
        persist()
    }

    /** A call that answered: leaves offline mode. */
    private fun online() {
        retryDelay = 2_000L
        val wasOffline = _state.value.authState == AuthState.SIGNED_IN_OFFLINE
        _state.update { it.copy(syncStatus = SyncStatus.IDLE, lastSyncedAt = System.currentTimeMillis()) }
        // After offline mode, the user is fetched again and a full signedIn runs; a failure is
        // ignored.
        if (wasOffline) scope.launch { runCatching { signedIn(client.me()) } }
    }

    /** Tries again, doubling the wait up to a minute, while the server can't be reached. */
    private fun retryLater() {
        // Delays run 2, 4, 8, 16, 32, then 60 s each round. The loop ends once a round sets the
        // status back, as online() does, or on sign-out. Offline sign-in retries through restore,
        // and otherwise the usual refresh and sync run.
        _state.update { it.copy(syncStatus = SyncStatus.OFFLINE) }
        synchronized(this) {
            // A loop that is still running is reused.
            if (retry?.isActive == true) return
            retry = scope.launch {
                while (_state.value.syncStatus == SyncStatus.OFFLINE && _state.value.authState != AuthState.SIGNED_OUT) {
                    delay(retryDelay)
                    retryDelay = (retryDelay * 2).coerceAtMost(60_000L)
                    if (_state.value.authState == AuthState.SIGNED_IN_OFFLINE) restore()
                    else attempt(busy = false) { refreshHouseholds(); syncNow(); pullCurrent() }
                }
            }
        }
    }

    /**
     * A blocking call run on io; a response without a households array changes nothing.
     */
    private fun refreshHouseholds() {
        val response = client.households(displayName())
        val old = _state.value.households.flatMap { it.lists }
        val fresh = response.getAsJsonArray("households")?.map { json ->
            val hh = Mapper.household(json.asJsonObject, null, _state.value.myName)
            // A list sent without items keeps the local items and cursor.
            hh.copy(lists = hh.lists.map { l ->
                val local = old.firstOrNull { it.code == l.code }
                if (local != null && l.items.isEmpty() && l.syncCursor == null) l.copy(id = local.id, items = local.items, syncCursor = local.syncCursor) else l
            })
        } ?: return
        // The outbox is laid over every list so unsent edits stay visible; listen then follows the
        // current list, which may have changed.
        _state.update { it.copy(households = fresh.map { hh -> hh.copy(lists = hh.lists.map { SyncPolicy.overlay(it, outbox) }) }) }
        persist()
        listen()
    }

    /** A create or join answer: {"household": {...}, "list": {...}}; it becomes the current household. */
    private fun joined(response: JsonObject) {
        // The household may be nested or be the response itself; the separate list is used only
        // when the household has no lists. A household with the same id is replaced, and the new
        // one becomes current.
        val hh = Mapper.household(response.obj("household") ?: response, response.obj("list"), _state.value.myName)
        _state.update { s ->
            s.copy(
                households = s.households.filter { it.id != hh.id } + hh, currentHouseholdId = hh.id,
                currentListId = hh.primaryList.id, selectedTab = MainTab.LIST,
            )
        }
        persist()
        listen()
        pullCurrent()
    }

    private fun rename(name: String) {
        val clean = name.trim()
        // A blank name keeps the old one and skips device registration.
        if (clean.isEmpty()) return
        prefs.edit().putString("myName", clean).apply()
        _state.update { it.copy(myName = clean) }
        client.registerDevice(clean)
    }

    // ── Helpers ───────────────────────────────────────────────────────

    private fun displayName() = _state.value.myName.ifBlank { "Juntto Android" }
    /**
     * Any language other than ES is sent as "en".
     */
    private fun lang() = if (_state.value.language == Language.ES) "es" else "en"
    /**
     * Households with no server id throw, with the message in the current language.
     */
    private fun householdId() = _state.value.currentHousehold?.serverId ?: throw problem("Aún no tienes hogar.", "No household yet.")
    private fun problem(es: String, en: String) = IllegalStateException(_state.value.t(es, en))
    /**
     * Searches every household, not only the current one.
     */
    private fun findList(code: String) = _state.value.households.flatMap { it.lists }.firstOrNull { it.code == code }

    private fun updateHousehold(id: String, change: (Household) -> Household) {
        _state.update { s -> s.copy(households = s.households.map { if (it.id == id) change(it) else it }) }
        persist()
    }

    /** Changes the list with this code wherever it is; pending outbox edits are laid over the result. */
    private fun updateList(code: String, change: (GroceryList) -> GroceryList) {
        // The list is matched by code in every household.
        _state.update { s ->
            s.copy(households = s.households.map { hh ->
                hh.copy(lists = hh.lists.map { if (it.code == code) SyncPolicy.overlay(change(it), outbox) else it })
            })
        }
        persist()
    }

    private fun persist() {
        // Writes only households and the current ids; the outbox and settings are saved by their
        // own setters.
        val s = _state.value
        prefs.edit().putString("households", gson.toJson(s.households))
            .putString("household", s.currentHouseholdId).putString("list", s.currentListId).apply()
    }

    /**
     * A missing or unparseable value gives null.
     */
    private fun <T> load(key: String, type: TypeToken<T>): T? =
        prefs.getString(key, null)?.let { runCatching { gson.fromJson<T>(it, type.type) }.getOrNull() }

    private fun say(es: String, en: String) = _state.update { it.copy(message = it.t(es, en)) }

    /** Runs the blocking [block] on [io]; errors propagate. */
    private suspend fun <T> onIo(block: () -> T): T = withContext(io) { block() }

    private suspend fun runAuth(action: AuthActionBlock) {
        attempt { action.run() }
    }

    /** Runs [block] on [io], busy while it runs; an error becomes the message and gives null. */
    private suspend fun <T> attempt(busy: Boolean = true, block: suspend () -> T): T? {
        // In busy mode any old message is cleared first.
        if (busy) _state.update { it.copy(busy = true, message = null) }
        return try {
            withContext(io) { block() }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine still stops.
            throw e
        } catch (e: Exception) {
            // Background calls (busy=false) show only errors that are not network failures.
            fail(e, report = busy)
            null
        } finally {
            if (busy) _state.update { it.copy(busy = false) }
        }
    }

    /** Unreachable servers are retried; in the background they show only as the sync status. */
    private fun fail(e: Exception, report: Boolean) {
        // An IOException or a 503 in the background retries without a message; a 400 in the
        // background shows a message without a retry; a foreground 503 does both.
        val unreachable = e is IOException || e is ApiException && e.statusCode >= 500
        if (unreachable && _state.value.authState != AuthState.SIGNED_OUT) retryLater()
        if (report || !unreachable) reportError(e)
    }

    /**
     * API codes in CODE_TEXTS, matched in any case, get their text; others show status and code,
     * so 409 with code X gives "Server error (409: X).". Other exceptions show their message or a
     * generic text.
     */
    private fun text(e: Throwable): String {
        val s = _state.value
        return when (e) {
            is ApiException -> e.code?.let { CODE_TEXTS[it.uppercase()] }?.let { s.t(it.first, it.second) }
                ?: s.t("Error del servidor (${e.statusCode}${e.code?.let { ": $it" }.orEmpty()}).", "Server error (${e.statusCode}${e.code?.let { ": $it" }.orEmpty()}).")
            // Texts written "ES / EN" (PhotoInput, JunttoClient) give the half of the language.
            is IOException -> e.message?.takeIf { " / " in it }?.let { s.t(it.substringBefore(" / "), it.substringAfter(" / ")) }
                ?: s.t("No se pudo conectar con el servidor.", "Couldn't reach the server.")
            else -> e.message ?: s.t("Algo salió mal.", "Something went wrong.")
        }
    }

    private companion object {
        /**
         * ES and EN texts for each server error code, keyed in upper case.
         */
        val CODE_TEXTS = mapOf(
            "INVALID_CREDENTIALS" to ("Correo o contraseña incorrectos." to "Wrong email or password."),
            "WRONG_PASSWORD" to ("La contraseña no es correcta." to "The password is not correct."),
            "EMAIL_TAKEN" to ("Ese correo ya tiene una cuenta." to "That email already has an account."),
            "WEAK_PASSWORD" to ("Mínimo 12 caracteres, con letra y número." to "At least 12 characters, with a letter and a number."),
            "INVALID_TOKEN" to ("El enlace no es válido o expiró." to "The link is invalid or expired."),
            "CONFIRMATION_MISMATCH" to ("La confirmación no coincide." to "The confirmation doesn't match."),
            "INVALID_INVITE" to ("La invitación no es válida o expiró." to "The invitation is invalid or expired."),
            "FORBIDDEN" to ("No tienes permiso para esto." to "You don't have permission for this."),
            "UNAUTHORIZED" to ("Tu sesión terminó. Inicia sesión otra vez." to "Your session ended. Sign in again."),
            "SESSION_EXPIRED" to ("Tu sesión terminó. Inicia sesión otra vez." to "Your session ended. Sign in again."),
            "SESSION_REVOKED" to ("Tu sesión terminó. Inicia sesión otra vez." to "Your session ended. Sign in again."),
            "GOOGLE_NOT_CONFIGURED" to ("Google no está disponible." to "Google is not available."),
        )
    }
}
