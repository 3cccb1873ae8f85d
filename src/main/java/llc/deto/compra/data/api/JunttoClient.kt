/*
 * Wraps the app's JSON HTTP API on top of OkHttp and keeps the device token, user session and
 * cached user JSON in the shared SessionStore. Nearly every call goes through request, which first
 * makes sure a device token exists through ensureDevice. It then adds the bearer session, sends
 * the body as Gson JSON, and returns the response only when it is a JSON object. Non-2xx replies
 * become ApiException, and some 401s also clear the stored user. Login-style calls pass their
 * reply through saveSession so that later requests carry the new token. liveEvents opens a
 * server-sent event stream on a separate client with no read timeout, and all other calls block
 * the calling thread.
 */
package llc.deto.compra.data.api

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import llc.deto.compra.data.model.AuthCity
import llc.deto.compra.data.model.AuthStoreSummary
import llc.deto.compra.data.model.AuthUser
import llc.deto.compra.data.model.GroceryItem
import llc.deto.compra.data.session.SessionStore
import llc.deto.compra.data.store.bool
import llc.deto.compra.data.store.int
import llc.deto.compra.data.store.str
import llc.deto.compra.data.store.strings
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.sse.EventSource
import okhttp3.sse.EventSourceListener
import okhttp3.sse.EventSources

/**
 * JunttoClient — cliente HTTP de la API de Juntto sobre OkHttp.
 * Gestiona ambos tokens (dispositivo + usuario) y la caché del usuario en SessionStore.
 */
class JunttoClient(
    private val sessions: SessionStore,
    private val origin: String = "https://shoplist.example"
) {
    /**
     * One Gson instance serves two jobs: turning request bodies into JSON and writing the user
     * JSON that is cached in SessionStore.
     */
    private val gson = Gson()
    /**
     * Every request body uses this media type, including the default "{}" that request sends on a
     * POST with no body.
     */
    private val jsonType = "application/json; charset=utf-8".toMediaType()

    /**
     * Ordinary calls may wait up to 60 seconds for a read; connect and write are capped at 20
     * seconds, so a large upload such as readLabel's image must finish within that write limit.
     */
    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .build()

    // SSE long-lived
    private val sseClient: OkHttpClient = http.newBuilder()
        .readTimeout(0, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    // ── Device bootstrap ──────────────────────────────────────────────

    @Synchronized
    fun ensureDevice(displayName: String): String {
        // Returns the stored token when it is non-blank and registers a new one only otherwise;
        // because the method is @Synchronized, threads that reach it at the same time cannot both
        // register.
        sessions.deviceToken?.takeIf { it.isNotBlank() }?.let { return it }
        // registerDevice itself is not synchronized, so only calls that come through ensureDevice
        // are serialized.
        return registerDevice(displayName)
    }

    fun registerDevice(displayName: String): String {
        // An absent token is sent as an empty string in the "token" field.
        val current = sessions.deviceToken.orEmpty()
        // POST /api/device — no requiere autorización
        val response = request(
            "POST", "/api/device",
            body = mapOf("displayName" to displayName, "token" to current),
            requireUser = false,
            attachDevice = false
        )
        // If the reply has no token, the current one is kept; for example, a reply of {} with
        // current "abc" stores "abc". If both are blank, the call fails with 401 DEVICE_REQUIRED.
        val token = response.str("token").ifBlank { current }
        if (token.isBlank()) throw ApiException(401, "DEVICE_REQUIRED")
        sessions.deviceToken = token
        return token
    }

    // ── Cuenta: signup / login / google ───────────────────────────────

    fun signUp(name: String, email: String, password: String): AuthUser =
        saveSession(auth("POST", "/api/auth/signup", mapOf("name" to name, "email" to email, "password" to password), requireUser = false))

    /**
     * saveSession stores the returned session token and caches the parsed user before returning
     * it.
     */
    fun login(email: String, password: String): AuthUser =
        saveSession(auth("POST", "/api/auth/login", mapOf("email" to email, "password" to password), requireUser = false))

    fun prepareGoogle(link: Boolean = false): String {
        // With link true the call needs a signed-in user, so request throws 401 UNAUTHORIZED
        // locally when there is no session; with link false it runs without one.
        val response = auth("POST", "/api/auth/google/prepare", mapOf("next" to "/start", "link" to link), requireUser = link)
        // A blank url becomes a 503 ApiException that carries the server's code, or
        // GOOGLE_NOT_CONFIGURED when the code is blank.
        return response.str("url").ifBlank {
            throw ApiException(503, response.str("code").ifBlank { "GOOGLE_NOT_CONFIGURED" })
        }
    }

    /**
     * Exchanges the code from the Google flow for a session, which saveSession stores.
     */
    fun completeGoogle(code: String): AuthUser =
        saveSession(auth("POST", "/api/auth/google/complete", mapOf("code" to code), requireUser = false))

    /**
     * The challenge is the value an earlier ApiException carried in its challenge field, sent back
     * here together with the password.
     */
    fun completeLink(challenge: String, password: String): AuthUser =
        saveSession(auth("POST", "/api/auth/link", mapOf("challenge" to challenge, "password" to password), requireUser = false))

    // ── Usuario autenticado ───────────────────────────────────────────

    fun me(): AuthUser {
        val response = auth("GET", "/api/auth/me", null, requireUser = true)
        // Accepts the user either nested under "user" or as the top-level object.
        val user = parseUser(response["user"] ?: response)
        // Refreshes the cached user JSON so that local reads match the server.
        sessions.cachedUserJson = gson.toJson(user)
        return user
    }

    fun cities(query: String = "", lat: Double? = null, lng: Double? = null): List<AuthCity> {
        // Coordinates win over the query, but only when both are present; one coordinate alone
        // falls through to the query branches.
        val path = when {
            lat != null && lng != null -> "/api/cities?lat=$lat&lng=$lng"
            query.isBlank() -> "/api/cities"
            else -> "/api/cities?q=${URLEncoder.encode(query.trim(), "UTF-8")}"
        }
        val response = request("GET", path, requireUser = false)
        val arr = response["cities"]
        // A missing or non-array "cities" field gives an empty list; elements that are not objects
        // are skipped.
        if (arr == null || !arr.isJsonArray) return emptyList()
        return arr.asJsonArray.mapNotNull { it.takeIf { e -> e.isJsonObject }?.asJsonObject?.let { parseCity(it) } }
    }

    /** Server-side price comparison for the first 40 items of the list.
     *  The location is sent only when both lat and lng are given. */
    fun priceRanges(
        code: String,
        items: List<GroceryItem>,
        lat: Double? = null,
        lng: Double? = null,
        lang: String = "es"
    ): JsonObject {
        // Only the first 40 items are sent, and each carries just id, name, quantity and unit.
        val compactItems = items.take(40).map {
            mapOf("id" to it.id, "name" to it.name, "quantity" to it.quantity, "unit" to it.unit)
        }
        val body = mutableMapOf<String, Any?>("items" to compactItems, "lang" to lang)
        // Coordinates are added only when both are non-null, so the server gets both or neither.
        if (lat != null && lng != null) { body["lat"] = lat; body["lng"] = lng }
        // Needs a user session; the list code is put into the path without encoding.
        return request("POST", "/api/lists/$code/prices", body, requireUser = true)
    }

    /** Stores near [lat,lng], optionally filtered by the given names.
     *  Returns (name, meters) pairs; empty when nothing nearby. */
    @Throws(UnsupportedEncodingException::class)
    fun nearbyStores(lat: Double, lng: Double, names: List<String> = emptyList()): List<Pair<String, Double>> {
        val path = buildString {
            // The coordinates use Kotlin's Double text form, such as "25.76".
            append("/api/stores/nearby?lat=$lat&lng=$lng")
            if (names.isNotEmpty()) {
                // The names are joined with commas and encoded as a single value, so ["A","B"]
                // becomes "names=A%2CB".
                append("&names=").append(URLEncoder.encode(names.joinToString(","), "UTF-8"))
            }
        }
        val response = request("GET", path, requireUser = false)
        // A "nearby" flag that is missing or false gives an empty list before "stores" is read.
        if (response.bool("nearby") != true) return emptyList()
        val arr = response["stores"]
        if (arr == null || !arr.isJsonArray) return emptyList()
        return arr.asJsonArray.mapNotNull {
            val o = it.takeIf { e -> e.isJsonObject }?.asJsonObject ?: return@mapNotNull null
            val name = o.str("name")
            // A missing or non-primitive "meters" field counts as 0.0 meters.
            val meters = o["meters"]?.takeIf { m -> m.isJsonPrimitive }?.asDouble ?: 0.0
            // Stores with a blank name are dropped.
            if (name.isBlank()) null else name to meters
        }
    }

    fun setCity(city: AuthCity): AuthUser {
        // Country is always sent; cityId goes only when above zero, which leaves out the 0 that
        // parseCity uses when the id is missing.
        val body = mutableMapOf<String, Any>("country" to city.country)
        if (city.id > 0) body["cityId"] = city.id
        if (city.name.isNotBlank()) body["name"] = city.name
        if (city.region.isNotBlank()) body["region"] = city.region
        val response = auth("POST", "/api/auth/city", body, requireUser = true)
        val user = parseUser(response["user"] ?: response)
        // Like me, this replaces the cached user with the server's updated copy.
        sessions.cachedUserJson = gson.toJson(user)
        return user
    }

    // ── Logout con revocación de sesión ───────────────────────────────

    /**
     * Borra la sesión local y después intenta revocarla en el servidor
     * con POST /api/auth/logout.
     */
    fun logout() {
        // The token is read before clearUser so that the revoke call can still send it.
        val priorUserSession = sessions.userSession
        // The local session is cleared first, so the user counts as signed out even if the server
        // call fails.
        sessions.clearUser()
        // Intentar revocar server-side después de borrar local (best-effort).
        if (priorUserSession != null && priorUserSession.isNotBlank()) {
            try {
                // extraHeaders are applied last and OkHttp's header() replaces earlier values, so
                // this Authorization carries the prior token. This call may still register a
                // device through ensureDevice.
                request(
                    "POST", "/api/auth/logout", emptyMap<String, Any>(),
                    requireUser = false,
                    extraHeaders = mapOf("Authorization" to "Bearer $priorUserSession")
                )
            } catch (_: Throwable) { /* revocación best-effort */ }
        }
    }

    /**
     * Borra localmente la sesión de usuario y el token de dispositivo.
     * Devuelve Pair(sesión previa, token de dispositivo previo).
     */
    fun clearLocalSession(): Pair<String?, String?> {
        // Hands back both credentials so that a caller can pass them to revokeSession after the
        // local state is gone.
        val priorUser = sessions.userSession
        val priorDevice = sessions.deviceToken
        sessions.clearUser()
        // Unlike logout, this also drops the device token, so the next normal request registers a
        // new device.
        sessions.deviceToken = null
        return Pair(priorUser, priorDevice)
    }

    /**
     * Revocar sesión server-side con las credenciales indicadas,
     * sin usar el token de dispositivo guardado.
     */
    fun revokeSession(token: String, device: String?) {
        // attachDevice is false, so no device is registered. The given device, or an empty string,
        // overrides any stored value in x-juntto-device. Unlike logout, failures reach the caller.
        request(
            "POST", "/api/auth/logout", emptyMap<String, Any>(),
            requireUser = false,
            extraHeaders = mapOf(
                "Authorization" to "Bearer $token",
                "x-juntto-device" to (device ?: "")
            ),
            attachDevice = false
        )
    }

    // ── Auth extended flows ───────────────────────────────────────────

    fun forgot(email: String) {
        // The reply is ignored; server errors still surface as ApiException.
        auth("POST", "/api/auth/forgot", mapOf("email" to email), requireUser = false)
    }

    fun reset(token: String, password: String) {
        // The token here is the reset token sent as "token" next to "newPassword"; it is not the
        // stored session.
        auth("POST", "/api/auth/reset", mapOf("token" to token, "newPassword" to password), requireUser = false)
    }

    fun changePassword(current: String?, newPassword: String): AuthUser {
        val body = mutableMapOf<String, Any>("newPassword" to newPassword)
        // currentPassword is sent only when non-blank, and the call proceeds without it.
        if (!current.isNullOrBlank()) body["currentPassword"] = current
        // Unlike me and setCity, this does not refresh the cached user JSON.
        val response = auth("POST", "/api/auth/change-password", body, requireUser = true)
        return parseUser(response["user"] ?: response)
    }

    /**
     * "acknowledged" is always true. The raw reply is returned and the local session is left as it
     * is.
     */
    fun deleteAccount(email: String, password: String, confirmation: String): JsonObject =
        auth(
            "POST", "/api/auth/delete-account",
            mapOf("email" to email, "password" to password, "confirmation" to confirmation, "acknowledged" to true),
            requireUser = true
        )

    fun resendVerification() {
        // Sends an empty JSON object with the user's session.
        auth("POST", "/api/auth/resend", emptyMap<String, Any>(), requireUser = true)
    }

    fun disconnectPassword(): AuthUser {
        // Returns the updated user without writing it to the cache.
        val response = auth("POST", "/api/auth/provider/disconnect", mapOf("provider" to "password"), requireUser = true)
        return parseUser(response["user"] ?: response)
    }

    // ── Hogares ───────────────────────────────────────────────────────

    fun households(displayName: String): JsonObject =
        request("GET", "/api/households", requireUser = true, displayName = displayName)

    /**
     * displayName matters only when ensureDevice has to register a device for this request.
     */
    fun createHousehold(name: String, displayName: String): JsonObject =
        request("POST", "/api/households", mapOf("name" to name), requireUser = true, displayName = displayName)

    fun joinHousehold(code: String, displayName: String): JsonObject =
        request("POST", "/api/households/join", mapOf("code" to code), requireUser = true, displayName = displayName)

    /**
     * Each invite allows 10 uses for 168 hours, which is 7 days; only the role can be changed.
     */
    fun createInvite(householdId: String, displayName: String, role: String = "editor"): JsonObject =
        request("POST", "/api/households/$householdId/invites", mapOf("maxUses" to 10, "ttlHours" to 168, "role" to role), requireUser = true, displayName = displayName)

    /**
     * Read-only listing that needs a user session.
     */
    fun invites(householdId: String): JsonObject =
        request("GET", "/api/households/$householdId/invites", requireUser = true)

    /**
     * DELETE carries a JSON body, which request passes through builder.method.
     */
    fun revokeInvite(householdId: String, id: String): JsonObject =
        request("DELETE", "/api/households/$householdId/invites", mapOf("id" to id), requireUser = true)

    /**
     * deviceId.toInt() throws NumberFormatException for non-numeric input before any request is
     * made.
     */
    fun memberRole(householdId: String, deviceId: String, role: String): JsonObject =
        request("PATCH", "/api/households/$householdId/members", mapOf("deviceId" to deviceId.toInt(), "role" to role), requireUser = true)

    /** Removes a member; the scope is sent only when given. */
    fun removeMember(householdId: String, deviceId: String, scope: String? = null): JsonObject {
        // The same integer conversion applies; a scope is added only when it is non-null.
        val body = mutableMapOf<String, Any>("deviceId" to deviceId.toInt())
        if (scope != null) body["scope"] = scope
        return request("DELETE", "/api/households/$householdId/members", body, requireUser = true)
    }

    // ── Listas ────────────────────────────────────────────────────────

    fun createList(householdId: String, clientUuid: String, title: String, icon: String, color: String, displayName: String): JsonObject =
        request("POST", "/api/lists/mine",
            mapOf("householdId" to householdId, "household_id" to householdId,
                "clientUuid" to clientUuid, "client_uuid" to clientUuid,
                "title" to title, "icon" to icon, "color" to color),
            requireUser = true, displayName = displayName)

    // ── Sync ──────────────────────────────────────────────────────────

    fun sync(listCode: String, mutations: List<Map<String, Any?>>, displayName: String): JsonObject =
        request("POST", "/api/lists/$listCode/sync",
            mapOf("mutations" to mutations), requireUser = true, displayName = displayName)

    fun pullSync(listCode: String, cursor: Int?, displayName: String): JsonObject {
        // A cursor, even 0, asks for changes after it as "?cursor=0"; null asks for a full
        // "?snapshot=1".
        val q = if (cursor != null) "?cursor=$cursor" else "?snapshot=1"
        return request("GET", "/api/lists/$listCode/sync$q", requireUser = true, displayName = displayName)
    }

    // ── Precios / Catálogo / IA ───────────────────────────────────────

    fun miamiPrices(): JsonObject = request("GET", "/api/prices/miami", requireUser = false)
    /**
     * Public call that needs no user session, though a stored session is still attached when
     * present.
     */
    fun catalog(): JsonObject = request("GET", "/api/catalog", requireUser = false)

    /**
     * Sends the prompt as "text" and the language as "lang", with a user session required.
     */
    fun assistant(prompt: String, language: String, displayName: String): JsonObject =
        request("POST", "/api/ai/assistant", mapOf("text" to prompt, "lang" to language), requireUser = true, displayName = displayName)

    /**
     * Sends the product name and language for classification, with a user session required.
     */
    fun classify(name: String, language: String, displayName: String): JsonObject =
        request("POST", "/api/ai/classify-product", mapOf("name" to name, "lang" to language), requireUser = true, displayName = displayName)

    /**
     * The whole image data URL travels inside the JSON body.
     */
    fun readLabel(imageDataUrl: String, language: String, displayName: String): JsonObject =
        request("POST", "/api/ai/read-label", mapOf("image" to imageDataUrl, "lang" to language), requireUser = true, displayName = displayName)

    fun analytics(events: List<Map<String, Any?>>, displayName: String) {
        // Every failure is swallowed, including device registration and a JSON reply that is not
        // an object, so analytics can never fail the caller.
        runCatching {
            request("POST", "/api/analytics/events", mapOf("events" to events), requireUser = false, displayName = displayName)
        }
    }

    /** Stream SSE en vivo — llama onEvent por cada evento JSON.
     *  Envía el token de dispositivo y, si existe, la sesión de usuario;
     *  con `cursor` se reanuda desde ese punto (`?cursor=`).
     */
    fun liveEvents(
        listCode: String,
        displayName: String,
        cursor: Int?,
        onEvent: (JsonObject) -> Unit,
        onFailure: (Throwable) -> Unit
    ): EventSource {
        // A cursor resumes the stream after that point; null opens it without one.
        val path = if (cursor != null) "/api/lists/$listCode/events?cursor=$cursor"
                   else "/api/lists/$listCode/events"
        // Runs on the calling thread and may make a blocking registration request before the
        // stream opens.
        val deviceToken = ensureDevice(displayName)
        // Authorization is added whenever userSession is non-null; the device header is always
        // set.
        val req = Request.Builder()
            .url("$origin$path")
            .header("Accept", "text/event-stream")
            .header("Cache-Control", "no-cache")
            .header("x-juntto-platform", "android")
            .header("x-juntto-device", deviceToken)
            .apply { sessions.userSession?.let { header("Authorization", "Bearer $it") } }
            .build()
        // sseClient has no read timeout, so the stream stays open until the returned EventSource
        // is cancelled or fails; the callbacks run on an OkHttp background thread.
        return EventSources.createFactory(sseClient).newEventSource(req, object : EventSourceListener() {
            override fun onEvent(eventSource: EventSource, id: String?, type: String?, data: String) {
                // Data that is not a JSON object is dropped silently; the event id and type are
                // not passed on.
                val obj = runCatching { JsonParser.parseString(data).asJsonObject }.getOrNull() ?: return
                onEvent(obj)
            }
            override fun onFailure(eventSource: EventSource, t: Throwable?, response: Response?) {
                // With no Throwable, the HTTP code is wrapped in an IOException, such as "sse
                // closed 404", or "sse closed null" when no response exists.
                onFailure(t ?: IOException("sse closed ${response?.code}"))
            }
        })
    }

    // ── Internals ─────────────────────────────────────────────────────

    private fun saveSession(json: JsonObject): AuthUser {
        // Takes the token from "token" and falls back to "session"; if both are blank, the
        // existing session is kept rather than cleared.
        val token = json.str("token").ifBlank { json.str("session") }
        if (token.isNotBlank()) {
            sessions.userSession = token    // ← propiedad de SessionStore
        }
        // The user is parsed and cached even when no token came back.
        val user = parseUser(json["user"] ?: json)
        sessions.cachedUserJson = gson.toJson(user)
        return user
    }

    private fun parseUser(element: JsonElement): AuthUser {
        // A non-object element is replaced by an empty JsonObject, so every field falls back to
        // its default.
        val u = element.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()
        val cityObj = u["city"]?.takeIf { it.isJsonObject }?.asJsonObject
        val city = cityObj?.let { parseCity(it) }
        // A blank name becomes null. emailVerified tries the camelCase key, then the snake_case
        // key, then false. cityId falls back to the nested city's id.
        return AuthUser(
            id = u.str("id"),
            name = u.str("name").ifBlank { null },
            email = u.str("email"),
            emailVerified = u.bool("emailVerified") ?: u.bool("email_verified") ?: false,
            providers = u.strings("providers"),
            cityId = u.int("cityId") ?: city?.id,
            city = city
        )
    }

    /**
     * Supermarkets with blank names are dropped and missing ids become 0.
     */
    private fun parseCity(obj: JsonObject): AuthCity {
        val name = obj.str("name"); val region = obj.str("region")
        val supers = obj["supermarkets"]?.takeIf { it.isJsonArray }?.asJsonArray
            ?.mapNotNull { e ->
                val o = e.takeIf { el -> el.isJsonObject }?.asJsonObject ?: return@mapNotNull null
                val n = o.str("name"); if (n.isBlank()) null else AuthStoreSummary(o.int("id") ?: 0, n)
            } ?: emptyList()
        // country defaults to "US". label defaults to the non-blank parts of name and region
        // joined by ", ", so "Miami" and "FL" give "Miami, FL" and a region of "FL" alone gives
        // "FL".
        return AuthCity(
            id = obj.int("id") ?: 0,
            name = name, region = region,
            country = obj.str("country").ifBlank { "US" },
            label = obj.str("label").ifBlank { listOf(name, region).filter { it.isNotBlank() }.joinToString(", ") },
            storesLabel = obj.str("storesLabel"),
            supermarkets = supers
        )
    }

    // ── Núcleo: petición JSON + control de errores ────────────────────

    private fun auth(method: String, path: String, body: Any?, requireUser: Boolean): JsonObject =
        request(method, path, body, requireUser)

    /**
     * Shared core: it builds headers, sends the call, parses the reply into a JsonObject and turns
     * HTTP errors into ApiException; displayName is used only if a device has to be registered.
     */
    private fun request(
        method: String,
        path: String,
        body: Any? = null,
        requireUser: Boolean,
        displayName: String = "Juntto Android",
        extraHeaders: Map<String, String> = emptyMap(),
        attachDevice: Boolean = true,
    ): JsonObject {
        // ensureDevice may start a registration call first; with attachDevice false only the
        // stored token is used.
        val deviceTokenValue = if (attachDevice) ensureDevice(displayName) else (sessions.deviceToken ?: "")

        // Paths starting with "http" are used as full URLs; all others are appended to origin.
        val builder = Request.Builder()
            .url(if (path.startsWith("http")) path else "$origin$path")
            .header("Accept", "application/json")
            .header("x-juntto-platform", "android")

        // A blank device token means the header is left out entirely.
        if (deviceTokenValue.isNotBlank()) {
            builder.header("x-juntto-device", deviceTokenValue)
        }

        // The session is captured once, so the 401 check below can tell whether it changed while
        // the call was in flight.
        val tokenInUse = sessions.userSession  // capture for 401 guard below

        if (requireUser) {
            // A missing session fails here, before any network traffic.
            if (tokenInUse.isNullOrBlank()) throw ApiException(401, "UNAUTHORIZED")
            builder.header("Authorization", "Bearer $tokenInUse")
        } else {
            // Optional calls still send a non-blank session so that the server can identify the
            // user.
            tokenInUse?.takeIf { it.isNotBlank() }?.let {
                builder.header("Authorization", "Bearer $it")
            }
        }

        // These run after the defaults, so they replace any Authorization or device header set
        // above.
        extraHeaders.forEach { (k, v) -> builder.header(k, v) }

        val requestBody = body?.let {
            // Gson leaves out null map values by default, so keys with null values in bodies such
            // as sync mutations are not sent.
            gson.toJson(it).toRequestBody(jsonType)
        }
        // GET sends no body, POST without a body sends "{}", and other methods send the body or
        // none.
        when (method) {
            "GET" -> builder.get()
            "POST" -> builder.post(requestBody ?: "{}".toRequestBody(jsonType))
            else -> builder.method(method, requestBody)
        }

        // execute() blocks the calling thread; use closes the response after the body has been
        // read.
        http.newCall(builder.build()).execute().use { response ->
            val text = response.body?.string()
            // parsed is null when the body is empty, not JSON, or JSON that is not an object, such
            // as an HTML error page.
            val parsed: JsonObject? = text?.let {
                runCatching { JsonParser.parseString(it) }.getOrNull()?.takeIf { j -> j.isJsonObject }?.asJsonObject
            }
            if (!response.isSuccessful) {
                // 401 auto-clear: solo si la sesión no cambió desde el inicio del request
                if (response.code == 401 && requireUser && sessions.userSession == tokenInUse) {
                    val authCodes = setOf("UNAUTHORIZED","DEVICE_REQUIRED","SESSION_EXPIRED","SESSION_REVOKED")
                    val apiCode = parsed?.str("code").orEmpty().ifBlank { parsed?.str("error").orEmpty() }.uppercase()
                    if (apiCode in authCodes) sessions.clearUser()
                }
                // code falls back from "code" to "error" and hint from "emailHint" to "hint", with
                // blank values turned into null; without a parsed body all three are null.
                throw ApiException(
                    statusCode = response.code,
                    code = parsed?.str("code")?.ifBlank { parsed?.str("error") }?.ifBlank { null },
                    challenge = parsed?.str("challenge")?.ifBlank { null },
                    hint = parsed?.str("emailHint")?.ifBlank { parsed?.str("hint") }?.ifBlank { null }
                )
            }
            // A success with an empty or non-object body, such as an empty 204, is reported as an
            // IOException.
            return parsed ?: throw IOException("Respuesta inesperada del servidor. / Unexpected server response.")
        }
    }
}
