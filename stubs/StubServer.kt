// Stand-in replacement for the app's own API server (the real one can't be had), for tests and the
// start command: JDK HttpServer + Gson, everything in memory, on 127.0.0.1 at a free port. It
// answers the routes JunttoClient calls with the shapes the app reads. Google sign-in is a plain
// stand-in (prepare -> GET on this server -> 302 to juntto://oauth?code=...); no mail is sent
// (the reset link is printed and kept in lastResetLink).
package stubs

import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

private val gson = GsonBuilder().disableHtmlEscaping().create()

internal fun jo(vararg kv: Pair<String, Any?>) = JsonObject().apply { kv.forEach { (k, v) -> add(k, gson.toJsonTree(v)) } }
private fun JsonObject.s(k: String) = get(k)?.takeIf { it.isJsonPrimitive }?.asString.orEmpty().trim()
private fun JsonObject.i(k: String) = get(k)?.takeIf { it.isJsonPrimitive }?.asString?.toDoubleOrNull()?.toInt()
private fun JsonObject.d(k: String) = get(k)?.takeIf { it.isJsonPrimitive }?.asString?.toDoubleOrNull()

private class Fail(val status: Int, val code: String, msg: String, val extra: JsonObject = JsonObject()) : Exception(msg)

private class User(val id: String, var name: String, val email: String, var password: String?, val providers: MutableSet<String>, var verified: Boolean) {
    var city: City? = null
}
private class Device(val id: Int, val token: String)
private class Member(val userId: String, val deviceId: Int, var role: String)
private class Invite(val id: String, val code: String, val role: String, val maxUses: Int, val expiresAt: Instant) {
    var uses = 0; var revoked = false
    val active get() = !revoked && uses < maxUses && Instant.now() < expiresAt
}
private class Item(val id: String, val clientUuid: String) {
    val fields = JsonObject(); var version = 0; var deleted = false
    fun json() = fields.deepCopy().apply { addProperty("id", id); addProperty("clientUuid", clientUuid); addProperty("version", version) }
}
private class ListDoc(val code: String, val householdId: String, val clientUuid: String, var title: String, var icon: String, var color: String, var primary: Boolean) {
    var version = 1
    val items = LinkedHashMap<String, Item>()
    val log = ArrayList<JsonObject>()
    val subscribers = CopyOnWriteArrayList<LinkedBlockingQueue<JsonObject>>()
    fun json(withItems: Boolean = true) = jo(
        "id" to code, "code" to code, "clientUuid" to clientUuid, "householdId" to householdId, "title" to title,
        "icon" to icon, "color" to color, "isPrimary" to primary, "version" to version, "cursor" to log.size,
    ).apply { if (withItems) add("items", gson.toJsonTree(items.values.filter { !it.deleted }.map { it.json() })) }
}
private class Household(val id: String, var name: String, val code: String) {
    val members = ArrayList<Member>(); val invites = ArrayList<Invite>(); val lists = ArrayList<ListDoc>()
}
private class Pending(val linkUserId: String?, var email: String? = null)

class StubServer {
    private val lock = Any()
    private var http: HttpServer? = null
    private val seq = AtomicInteger()
    private val analytics = AtomicInteger()
    private val started = Instant.now()
    private val users = LinkedHashMap<String, User>()              // by id
    private val sessions = HashMap<String, String>()                // token -> user id
    private val revoked = HashSet<String>()
    private val devices = HashMap<String, Device>()                 // token -> device
    private val households = LinkedHashMap<String, Household>()
    private val lists = HashMap<String, ListDoc>()                  // code -> list
    private val resets = HashMap<String, Pair<String, Instant>>()   // token -> (user id, expiry)
    private val oauthStates = HashMap<String, Pending>()            // prepare state -> pending sign-in
    private val oauthCodes = HashMap<String, Pending>()             // one-time callback code -> sign-in
    private val challenges = HashMap<String, String>()              // link challenge -> user id
    private val mutationResults = HashMap<String, JsonObject>()     // mutation id -> its result (resends)
    private val CLOSE = JsonObject()

    lateinit var origin: String
        private set
    @Volatile var lastResetLink: String? = null
    val analyticsCount: Int get() = analytics.get()
    /** The e-mail the Google stand-in signs in with (a link request uses the linking account's). */
    @Volatile var googleEmail: String = "ana.google@example.com"
    /** When true every request has its connection closed with no answer (an IOException in the
     *  app, like an unreachable host), and open event streams are closed. */
    @Volatile var offline: Boolean = false
        set(value) { field = value; if (value) closeStreams() }

    fun start(): StubServer {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.executor = Executors.newCachedThreadPool { r -> Thread(r, "stub-server").apply { isDaemon = true } }
        server.createContext("/") { ex -> handle(ex) }
        server.start()
        http = server
        origin = "http://127.0.0.1:${server.address.port}"
        return this
    }

    fun stop() { closeStreams(); http?.stop(0); http = null }

    private fun closeStreams() = synchronized(lock) { lists.values.forEach { l -> l.subscribers.forEach { it.offer(CLOSE) } } }

    // ── plumbing

    private fun handle(ex: HttpExchange) {
        if (offline) { ex.close(); return }    // closed before any answer: the app sees the host unreachable
        try {
            val path = ex.requestURI.path.trimEnd('/')
            val query = ex.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }.associate {
                URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
            }
            if (ex.requestMethod == "GET" && path == "/oauth/google") return googlePage(ex, query)
            val p = path.removePrefix("/api/").split("/")
            if (ex.requestMethod == "GET" && p.size == 3 && p[0] == "lists" && p[2] == "events") return events(ex, p[1], query)
            val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val body = runCatching { JsonParser.parseString(text).asJsonObject }.getOrElse { JsonObject() }
            val out = synchronized(lock) { route(ex, ex.requestMethod, p, query, body) }
            send(ex, 200, out)
        } catch (f: Fail) {
            fail(ex, f)
        } catch (e: Exception) {
            send(ex, 500, jo("code" to "SERVER_ERROR", "message" to e.toString()))
        }
    }

    private fun fail(ex: HttpExchange, f: Fail) = send(ex, f.status, f.extra.apply { addProperty("code", f.code); addProperty("message", f.message) })

    private fun send(ex: HttpExchange, status: Int, body: JsonElement) {
        val bytes = gson.toJson(body).toByteArray()
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun id(prefix: String) = prefix + seq.incrementAndGet()
    private fun code(n: Int = 8) = (1..n).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".random() }.joinToString("")

    private fun device(ex: HttpExchange): Device {
        val token = ex.requestHeaders.getFirst("x-juntto-device").orEmpty().trim()
        if (token.isEmpty()) throw Fail(401, "DEVICE_REQUIRED", "Device not registered.")
        // A token this server never issued is adopted, as registration reuses a token the app sends.
        return devices.getOrPut(token) { Device(seq.incrementAndGet(), token) }
    }

    private fun bearer(ex: HttpExchange) = ex.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ").trim()

    private fun user(ex: HttpExchange): User {
        val token = bearer(ex)
        if (token in revoked) throw Fail(401, "SESSION_REVOKED", "The session was signed out.")
        return sessions[token]?.let { users[it] } ?: throw Fail(401, "UNAUTHORIZED", "Please sign in.")
    }

    private fun userJson(u: User) = jo(
        "id" to u.id, "name" to u.name, "email" to u.email, "emailVerified" to u.verified,
        "providers" to u.providers.toList(), "cityId" to (u.city?.id ?: 0), "city" to u.city?.json(),
    )

    private fun signedIn(u: User): JsonObject {
        val token = "s_" + UUID.randomUUID()
        sessions[token] = u.id
        return jo("token" to token, "user" to userJson(u))
    }

    private fun checkPassword(pw: String) {
        if (pw.length < 12 || pw.none { it.isLetter() } || pw.none { it.isDigit() })
            throw Fail(400, "WEAK_PASSWORD", "The password needs 12 characters, letters and digits.")
    }

    private fun byEmail(email: String) = users.values.firstOrNull { it.email == email.trim().lowercase() }

    // ── routes

    private fun route(ex: HttpExchange, m: String, p: List<String>, q: Map<String, String>, b: JsonObject): JsonObject {
        val key = p.mapIndexed { i, s -> if (i == 1 && p[0] in setOf("households", "lists") && s !in setOf("join", "mine")) "{}" else s }.joinToString("/")
        return when ("$m $key") {
            "POST device" -> {
                val token = b.s("token").ifBlank { "d_" + UUID.randomUUID() }
                jo("token" to token, "deviceId" to devices.getOrPut(token) { Device(seq.incrementAndGet(), token) }.id)
            }
            "POST auth/signup" -> {
                val email = b.s("email").lowercase()
                if ("@" !in email) throw Fail(400, "INVALID_EMAIL", "Invalid email.")
                if (byEmail(email) != null) throw Fail(409, "EMAIL_TAKEN", "That email already has an account.")
                checkPassword(b.s("password"))
                val u = User(id("u"), b.s("name").ifBlank { email.substringBefore("@") }, email, b.s("password"), mutableSetOf("password"), false)
                users[u.id] = u
                signedIn(u)
            }
            "POST auth/login" -> {
                val u = byEmail(b.s("email"))
                if (u?.password == null || u.password != b.s("password"))
                    throw Fail(401, "INVALID_CREDENTIALS", "Wrong email or password.")
                signedIn(u)
            }
            "POST auth/google/prepare" -> {
                val linkUser = if (b.get("link")?.asBoolean == true) user(ex) else null
                val state = UUID.randomUUID().toString()
                oauthStates[state] = Pending(linkUser?.id)
                jo("url" to "$origin/oauth/google?state=$state")
            }
            "POST auth/google/complete" -> {
                val pending = oauthCodes.remove(b.s("code")) ?: throw Fail(400, "INVALID_CODE", "Invalid Google code.")
                val email = pending.email!!
                val linking = pending.linkUserId?.let { users[it] }
                val existing = linking ?: byEmail(email)
                when {
                    existing == null -> User(id("u"), email.substringBefore("@").replaceFirstChar { it.uppercase() }, email, null, mutableSetOf("google"), true)
                        .also { users[it.id] = it }.let { signedIn(it) }
                    linking != null || "google" in existing.providers -> signedIn(existing.also { it.providers += "google" })
                    else -> {
                        val challenge = UUID.randomUUID().toString()
                        challenges[challenge] = existing.id
                        val hint = existing.email.take(1) + "***@" + existing.email.substringAfter("@")
                        throw Fail(409, "LINK_REQUIRED", "Confirm your password to connect Google.",
                            jo("challenge" to challenge, "emailHint" to hint))
                    }
                }
            }
            "POST auth/link" -> {
                val u = challenges[b.s("challenge")]?.let { users[it] } ?: throw Fail(400, "INVALID_CHALLENGE", "The request expired.")
                if (u.password != b.s("password")) throw Fail(401, "INVALID_CREDENTIALS", "Wrong password.")
                challenges.remove(b.s("challenge"))
                u.providers += "google"
                signedIn(u)
            }
            "GET auth/me" -> jo("user" to userJson(user(ex)))
            "POST auth/logout" -> {
                val token = bearer(ex)
                if (sessions.remove(token) != null) revoked += token
                jo("ok" to true)
            }
            "POST auth/forgot" -> {
                byEmail(b.s("email"))?.let { u ->
                    val token = UUID.randomUUID().toString().replace("-", "")
                    resets[token] = u.id to Instant.now().plusSeconds(3600)
                    lastResetLink = "juntto://reset?token=$token"
                    println("[stub] password reset link for ${u.email}: $lastResetLink")
                }
                jo("ok" to true)   // the same answer whether or not the e-mail has an account
            }
            "POST auth/reset" -> {
                val (uid, _) = resets[b.s("token")]?.takeIf { Instant.now() < it.second }
                    ?: throw Fail(400, "INVALID_TOKEN", "The link is invalid or expired.")
                checkPassword(b.s("newPassword"))
                resets.remove(b.s("token"))
                users[uid]?.apply { password = b.s("newPassword"); providers += "password" }
                jo("ok" to true)
            }
            "POST auth/change-password" -> {
                val u = user(ex)
                if (u.password != null && u.password != b.s("currentPassword"))
                    throw Fail(403, "WRONG_PASSWORD", "The current password is wrong.")
                checkPassword(b.s("newPassword"))
                u.password = b.s("newPassword"); u.providers += "password"
                jo("user" to userJson(u))
            }
            "POST auth/delete-account" -> deleteAccount(user(ex), b)
            "POST auth/resend" -> jo("ok" to true, "emailVerified" to user(ex).verified)   // no mail here
            "POST auth/provider/disconnect" -> {
                val u = user(ex)
                val provider = b.s("provider")
                if (provider !in u.providers) throw Fail(400, "PROVIDER_NOT_CONNECTED", "That sign-in is not connected.")
                if (u.providers.size == 1) throw Fail(409, "LAST_PROVIDER", "It is your only sign-in.")
                u.providers -= provider
                if (provider == "password") u.password = null
                jo("user" to userJson(u))
            }
            "POST auth/city" -> {
                val u = user(ex)
                u.city = CITIES.firstOrNull { it.id == b.i("cityId") }
                    ?: CITIES.firstOrNull { fold(it.name) == fold(b.s("name")) && (b.s("region").isEmpty() || fold(it.region) == fold(b.s("region"))) }
                    ?: City(seq.incrementAndGet() + 1000, b.s("name").ifBlank { throw Fail(400, "CITY_REQUIRED", "Enter the city.") },
                        b.s("region"), b.s("country").ifBlank { "US" }, 0.0, 0.0, emptyList())
                jo("user" to userJson(u))
            }
            "GET cities" -> {
                val lat = q["lat"]?.toDoubleOrNull(); val lng = q["lng"]?.toDoubleOrNull()
                val found = if (lat != null && lng != null) CITIES.filter { meters(lat, lng, it.lat, it.lng) < 100_000 }.sortedBy { meters(lat, lng, it.lat, it.lng) }
                else CITIES.filter { c -> fold(q["q"].orEmpty()).let { t -> t in fold(c.name) || t in fold("${c.name}, ${c.region}") } }
                jo("cities" to found.map { it.json() })
            }
            "GET stores/nearby" -> {
                val lat = q["lat"]?.toDoubleOrNull(); val lng = q["lng"]?.toDoubleOrNull()
                if (lat == null || lng == null) throw Fail(400, "LOCATION_REQUIRED", "Location missing.")
                val names = q["names"].orEmpty().split(",").map { brandKey(it) }.filter { it.isNotEmpty() }
                val near = STORES.map { it to meters(lat, lng, it.lat, it.lng) }.filter { (s, d) -> d <= 5_000 && (names.isEmpty() || brandKey(s.name) in names) }
                    .sortedBy { it.second }
                jo("nearby" to near.isNotEmpty(), "stores" to near.map { (s, d) -> jo("name" to s.name, "meters" to Math.round(d).toDouble()) })
            }
            "GET catalog" -> jo("products" to PRODUCTS.map { it.json() })
            "GET prices/miami" -> miami()
            "POST analytics/events" -> {
                device(ex)
                val n = b.getAsJsonArray("events")?.size() ?: 0
                analytics.addAndGet(n)
                jo("accepted" to n)
            }
            "GET households" -> { val u = user(ex); jo("households" to households.values.filter { h -> h.members.any { it.userId == u.id } }.map { householdJson(it, u) }) }
            "POST households" -> {
                val u = user(ex); val d = device(ex)
                val h = Household(id("h"), b.s("name").ifBlank { "Juntto" }, code())
                h.members += Member(u.id, d.id, "owner")
                households[h.id] = h
                newList(h, UUID.randomUUID().toString(), "Juntto", "cart.fill", "green", true)
                householdJson(h, u)
            }
            "POST households/join" -> {
                val u = user(ex); val d = device(ex)
                val c = b.s("code").uppercase()
                val h = households.values.firstOrNull { it.code == c } ?: households.values.firstOrNull { h -> h.invites.any { it.code == c } }
                    ?: throw Fail(404, "INVALID_INVITE", "That invitation does not exist.")
                if (h.members.none { it.userId == u.id }) {
                    val inv = h.invites.firstOrNull { it.code == c }
                    if (inv != null && !inv.active) throw Fail(410, "INVALID_INVITE", "The invitation is no longer valid.")
                    inv?.let { it.uses++ }
                    h.members += Member(u.id, d.id, inv?.role ?: "editor")
                }
                householdJson(h, u)
            }
            "POST households/{}/invites" -> {
                val (h, _) = household(ex, p[1], "owner", "editor")
                val role = b.s("role").ifBlank { "editor" }
                if (role !in setOf("viewer", "editor")) throw Fail(400, "INVALID_ROLE", "Invalid role.")
                val inv = Invite(id("i"), code(), role, b.i("maxUses") ?: 10, Instant.now().plusSeconds(3600L * (b.i("ttlHours") ?: 168)))
                h.invites += inv
                inviteJson(inv)
            }
            "GET households/{}/invites" -> jo("invites" to household(ex, p[1], "owner", "editor").first.invites.reversed().map { inviteJson(it) })
            "DELETE households/{}/invites" -> {
                val inv = household(ex, p[1], "owner", "editor").first.invites.firstOrNull { it.id == b.s("id") }
                    ?: throw Fail(404, "INVALID_INVITE", "That invitation does not exist.")
                inv.revoked = true
                jo("ok" to true, "invite" to inviteJson(inv))
            }
            "PATCH households/{}/members" -> {
                val (h, u) = household(ex, p[1], "owner")
                val role = b.s("role")
                if (role !in setOf("viewer", "editor")) throw Fail(400, "INVALID_ROLE", "Invalid role.")
                target(h, b).role = role
                householdJson(h, u)
            }
            "DELETE households/{}/members" -> {
                // Without a scope the member leaves this household; "all_shopping" or "all" removes it from
                // every household the caller owns.
                val (h, u) = household(ex, p[1], "owner")
                val gone = target(h, b).userId
                val scope = b.s("scope").ifBlank { q["scope"].orEmpty() }
                val from = if (scope.startsWith("all")) households.values.filter { o -> o.members.any { it.userId == u.id && it.role == "owner" } } else listOf(h)
                from.forEach { o -> o.members.removeAll { it.userId == gone && it.role != "owner" } }
                householdJson(h, u)
            }
            "POST lists/mine" -> {
                val hid = b.s("householdId").ifBlank { b.s("household_id") }
                val h = household(ex, hid, "owner", "editor", "member").first
                val cu = b.s("clientUuid").ifBlank { b.s("client_uuid").ifBlank { UUID.randomUUID().toString() } }
                (h.lists.firstOrNull { it.clientUuid == cu } ?: newList(h, cu, b.s("title").ifBlank { "Juntto" },
                    b.s("icon").ifBlank { "cart.fill" }, b.s("color").ifBlank { "green" }, h.lists.isEmpty())).json()
            }
            "POST lists/{}/sync" -> {
                val (l, u) = list(ex, p[1], edit = true)
                val d = device(ex)
                val results = b.getAsJsonArray("mutations")?.map { m -> mutate(l, m.asJsonObject, d, u.name) } ?: emptyList()
                jo("results" to results, "cursor" to l.log.size, "version" to l.version)
            }
            "GET lists/{}/sync" -> {
                val (l, _) = list(ex, p[1])
                val cursor = q["cursor"]?.toIntOrNull()
                if (cursor == null || q["snapshot"] == "1") jo("list" to l.json(), "cursor" to l.log.size)
                else jo("changes" to l.log.drop(cursor.coerceIn(0, l.log.size)), "cursor" to l.log.size)
            }
            "POST lists/{}/prices" -> prices(ex, p[1], b)
            "POST ai/assistant" -> assistant(user(ex), b.s("text"), b.s("lang"))
            "POST ai/classify-product" -> {
                user(ex)
                val product = productsIn(b.s("name")).firstOrNull()
                jo("category" to (product?.category ?: "other"), "icon" to (product?.emoji ?: "🛒"))
            }
            "POST ai/read-label" -> { user(ex); readLabel(b.s("image"), b.s("lang")) }
            else -> throw Fail(404, "NOT_FOUND", "Unknown route.")
        }
    }

    // ── accounts

    private fun deleteAccount(u: User, b: JsonObject): JsonObject {
        if (b.s("email").lowercase() != u.email) throw Fail(400, "CONFIRMATION_MISMATCH", "The email does not match.")
        if (u.password != null && u.password != b.s("password")) throw Fail(403, "WRONG_PASSWORD", "Wrong password.")
        if (b.s("confirmation").uppercase() !in setOf("ELIMINAR", "DELETE") || b.get("acknowledged")?.asBoolean != true)
            throw Fail(400, "CONFIRMATION_MISMATCH", "Type DELETE to confirm.")
        users.remove(u.id)
        sessions.entries.removeAll { (t, id) -> (id == u.id).also { if (it) revoked += t } }
        households.values.toList().forEach { h ->
            h.members.removeAll { it.userId == u.id }
            if (h.members.isEmpty()) { households.remove(h.id); h.lists.forEach { lists.remove(it.code) } }
            else if (h.members.none { it.role == "owner" }) h.members[0].role = "owner"
        }
        return jo("ok" to true, "deleted" to true)
    }

    // Serves GET /oauth/google as Google's consent page would: straight to the app's callback link.
    private fun googlePage(ex: HttpExchange, q: Map<String, String>) {
        // Issues the callback code at once, with no sign-in, account choice or consent step like
        // Google's page shows. The e-mail comes from an email query parameter, else the linking
        // account's, else googleEmail. The state is removed here, so each prepared URL gives a
        // code only once.
        val code = synchronized(lock) {
            oauthStates.remove(q["state"])?.let { pending ->
                pending.email = q["email"] ?: pending.linkUserId?.let { users[it]?.email } ?: googleEmail
                UUID.randomUUID().toString().also { oauthCodes[it] = pending }
            }
        }
        if (code == null) return send(ex, 400, jo("code" to "INVALID_STATE", "message" to "Unknown or used sign-in request."))
        // The redirect carries only the code, whereas an OAuth 2.0 authorization server's redirect
        // also returns the state that the request sent.
        ex.responseHeaders.set("Location", "juntto://oauth?code=$code")
        ex.sendResponseHeaders(302, -1)
        ex.close()
    }

    // ── households and lists

    private fun household(ex: HttpExchange, id: String, vararg roles: String): Pair<Household, User> {
        val u = user(ex)
        val h = households[id] ?: throw Fail(404, "HOUSEHOLD_NOT_FOUND", "That household does not exist.")
        val me = h.members.firstOrNull { it.userId == u.id } ?: throw Fail(403, "FORBIDDEN", "You are not a member.")
        if (roles.isNotEmpty() && me.role !in roles) throw Fail(403, "FORBIDDEN", "Your role does not allow it.")
        return h to u
    }

    private fun target(h: Household, b: JsonObject): Member {
        val m = h.members.firstOrNull { it.deviceId == b.i("deviceId") } ?: throw Fail(404, "MEMBER_NOT_FOUND", "No such member.")
        if (m.role == "owner") throw Fail(403, "FORBIDDEN", "The owner can't be changed.")
        return m
    }

    private fun list(ex: HttpExchange, code: String, edit: Boolean = false): Pair<ListDoc, User> {
        val l = lists[code] ?: throw Fail(404, "LIST_NOT_FOUND", "That list does not exist.")
        val roles = if (edit) arrayOf("owner", "editor", "member") else emptyArray()
        return l to household(ex, l.householdId, *roles).second
    }

    private fun newList(h: Household, clientUuid: String, title: String, icon: String, color: String, primary: Boolean): ListDoc {
        val l = ListDoc(code(10), h.id, clientUuid, title, icon, color, primary)
        h.lists += l; lists[l.code] = l
        return l
    }

    private fun householdJson(h: Household, u: User) = jo(
        "id" to h.id, "name" to h.name, "inviteCode" to h.code, "role" to h.members.firstOrNull { it.userId == u.id }?.role,
        "members" to h.members.map { m -> jo("id" to m.deviceId.toString(), "name" to (users[m.userId]?.name ?: ""), "role" to m.role) },
        "lists" to h.lists.map { it.json() },
    )

    private fun inviteJson(i: Invite) = jo(
        "id" to i.id, "code" to i.code, "role" to i.role, "maxUses" to i.maxUses, "uses" to i.uses,
        "expires_at" to i.expiresAt.toString(), "active" to i.active, "url" to "juntto://join/${i.code}",
    )

    // One mutation {id, entity: item|list, operation: upsert|delete, clientUuid, version (base), payload: object or JSON text}.
    private fun mutate(l: ListDoc, m: JsonObject, d: Device, by: String): JsonObject {
        val mid = m.s("id")
        mutationResults[mid]?.let { return it }     // a resend of an applied mutation gets the same answer
        val base = m.i("baseVersion") ?: m.i("version") ?: 0
        val payload = m.get("payload")?.let { if (it.isJsonObject) it.asJsonObject else runCatching { JsonParser.parseString(it.asString).asJsonObject }.getOrNull() } ?: JsonObject()
        val entity = m.s("entity"); val op = m.s("operation"); val cu = m.s("clientUuid")
        val event = jo("listCode" to l.code, "entity" to entity, "operation" to op, "clientUuid" to cu.ifBlank { null }, "deviceId" to d.id.toString())
        when {
            entity == "list" && op == "upsert" -> {
                if (base != l.version) return jo("id" to mid, "error" to "VERSION_CONFLICT", "serverVersion" to l.version)
                payload.s("title").takeIf { it.isNotEmpty() }?.let { l.title = it }
                payload.s("icon").takeIf { it.isNotEmpty() }?.let { l.icon = it }
                payload.s("color").takeIf { it.isNotEmpty() }?.let { l.color = it }
                if (payload.get("isPrimary")?.asBoolean == true) households[l.householdId]?.lists?.forEach { it.primary = it === l }
                l.version++
                event.addProperty("version", l.version); event.add("data", l.json(false))
            }
            entity == "item" && cu.isNotEmpty() && (op == "upsert" || op == "delete") -> {
                val item = l.items[cu]
                if (base != (item?.version ?: 0)) return jo("id" to mid, "error" to "VERSION_CONFLICT", "serverVersion" to (item?.version ?: 0))
                val it = item ?: Item(id("it"), cu).also { l.items[cu] = it }
                if (op == "delete") it.deleted = true else {
                    it.deleted = false
                    payload.entrySet().filter { (k, _) -> k !in setOf("id", "clientUuid", "client_uuid", "version") }.forEach { (k, v) -> it.fields.add(k, v) }
                    if (!it.fields.has("addedBy")) it.fields.addProperty("addedBy", by)
                }
                it.version++
                event.addProperty("version", it.version); event.add("data", it.json())
            }
            else -> return jo("id" to mid, "error" to "INVALID_MUTATION")
        }
        event.addProperty("cursor", l.log.size + 1)
        l.log += event
        if (entity == "list") event.getAsJsonObject("data").addProperty("cursor", l.log.size)
        l.subscribers.forEach { it.offer(event) }
        return jo("id" to mid, "event" to event).also { mutationResults[mid] = it }
    }

    // Server-sent events: the changes after ?cursor= first, then each new change as it is applied.
    private fun events(ex: HttpExchange, code: String, q: Map<String, String>) {
        val queue = LinkedBlockingQueue<JsonObject>()
        val (l, backlog) = try {
            synchronized(lock) {
                device(ex)
                val (l, _) = list(ex, code)
                l.subscribers += queue
                l to l.log.drop((q["cursor"]?.toIntOrNull() ?: l.log.size).coerceIn(0, l.log.size))
            }
        } catch (f: Fail) {
            return fail(ex, f)
        }
        try {
            ex.responseHeaders.set("Content-Type", "text/event-stream")
            ex.responseHeaders.set("Cache-Control", "no-cache")
            ex.sendResponseHeaders(200, 0)
            val out = ex.responseBody
            fun write(s: String) { out.write(s.toByteArray()); out.flush() }
            write(": open\n\n")
            backlog.forEach { write("id: ${it.get("cursor")}\ndata: ${gson.toJson(it)}\n\n") }
            while (true) {
                val e = queue.poll(15, TimeUnit.SECONDS)
                // Offline or stopped: the connection is dropped without a clean end, so the app sees a failure.
                if (e === CLOSE) throw IllegalStateException("stream dropped")
                write(if (e == null) ": ping\n\n" else "id: ${e.get("cursor")}\ndata: ${gson.toJson(e)}\n\n")
            }
        } catch (_: IOException) {
            ex.close()
        } finally {
            l.subscribers -= queue
        }
    }

    // ── prices

    private fun round(v: Double) = Math.round(v * 100) / 100.0

    private fun miami(): JsonObject {
        val checked = started.minusSeconds(3600)
        return jo(
            "updatedAt" to checked.toString().take(10), "market" to "US-FL-Miami", "currency" to "USD",
            "prices" to PRODUCTS.associate { p -> p.id to MIAMI_BRANDS.associateWith { round(p.price * FACTORS.getValue(it)) } },
            "evidence" to PRODUCTS.associate { p ->
                p.id to MIAMI_BRANDS.associateWith {
                    jo("unit" to p.unit, "verified" to true, "market" to "US-FL-Miami", "currency" to "USD",
                        "checkedAt" to checked.toString(), "validTo" to checked.plusSeconds(7 * 86_400L).toString())
                }
            },
        )
    }

    // Low/high per item over the brands near the given point (else the caller's city, else Miami's).
    private fun prices(ex: HttpExchange, code: String, b: JsonObject): JsonObject {
        val (_, u) = list(ex, code)
        val lat = b.d("lat"); val lng = b.d("lng"); val lang = b.s("lang")
        val city = if (lat != null && lng != null) CITIES.minByOrNull { meters(lat, lng, it.lat, it.lng) }?.takeIf { meters(lat, lng, it.lat, it.lng) < 100_000 } else u.city
        val near = if (lat != null && lng != null) STORES.filter { meters(lat, lng, it.lat, it.lng) <= 5_000 }.map { brandKey(it.name) } else emptyList()
        val brands = near.ifEmpty { city?.brands?.map { brandKey(it) } ?: emptyList() }.filter { it in FACTORS }.distinct().ifEmpty { MIAMI_BRANDS }
        val ranges = (b.getAsJsonArray("items") ?: return jo("ranges" to emptyList<Any>())).mapNotNull { e ->
            val it = e.asJsonObject
            val p = productsIn(it.s("name")).firstOrNull() ?: return@mapNotNull null
            val qty = it.d("quantity")?.takeIf { q -> q > 0 } ?: 1.0
            val each = brands.map { br -> p.price * FACTORS.getValue(br) }
            jo("id" to it.s("id"), "low" to round(each.min() * qty), "high" to round(each.max() * qty),
                "package" to (if (lang.startsWith("en")) "per " else "por ") + p.unit)
        }
        return jo("currency" to "USD", "city" to (city?.json() ?: JsonObject()), "stores" to brands, "ranges" to ranges)
    }

    // ── AI stand-ins: answers computed from the input

    private fun assistant(u: User, text: String, lang: String): JsonObject {
        fun t(es: String, en: String) = if (lang.startsWith("en")) en else es
        var found = productsIn(text)
        var fromHistory = false
        if (found.isEmpty()) {   // nothing named: suggest what the caller's households put on their lists most
            found = households.values.filter { h -> h.members.any { it.userId == u.id } }.flatMap { it.lists }.flatMap { it.items.values }
                .flatMap { productsIn(it.fields.s("name")) }.groupingBy { it }.eachCount().entries.sortedByDescending { it.value }.map { it.key }.take(8)
            fromHistory = found.isNotEmpty()
        }
        val names = found.map { it.name(lang) }
        val recipeWords = setOf("receta", "recetas", "recipe", "recipes", "cocinar", "cook", "preparar", "prepare", "cena", "dinner", "almuerzo", "lunch")
        val wantsRecipe = fold(text).split(Regex("[^a-z]+")).any { it in recipeWords }
        val recipe = if (wantsRecipe && found.isNotEmpty()) jo(
            "title" to t("Receta con ", "Recipe with ") + names.take(3).joinToString(t(" y ", " and ")).lowercase(),
            "servings" to "4",
            "ingredients" to found.map { "1 ${it.unit} ${it.name(lang).lowercase()}" },
            "steps" to listOf(
                t("Lava y corta: ", "Wash and cut: ") + names.joinToString(", ").lowercase() + ".",
                t("Cocina a fuego medio 20 minutos, removiendo de vez en cuando.", "Cook over medium heat for 20 minutes, stirring now and then."),
                t("Sazona al gusto y sirve.", "Season to taste and serve."),
            ),
        ) else null
        val reply = when {
            found.isEmpty() -> t("Dime qué productos o plato tienes en mente.", "Tell me which products or dish you have in mind.")
            recipe != null -> t("Aquí tienes un borrador de receta con ", "Here is a recipe draft with ") + names.joinToString(", ") + "."
            fromHistory -> t("Según tus listas sueles comprar: ", "From your lists you usually buy: ") + names.joinToString(", ") + "."
            else -> t("Encontré estos productos: ", "I found these products: ") + names.joinToString(", ") + "."
        }
        return jo("reply" to reply, "products" to found.map { it.id }, "recipe" to recipe)
    }

    // No OCR here: reads the text runs the image bytes carry and matches them against the catalog;
    // when none match, the product is chosen from the bytes' SHA-256 (same image, same answer).
    private fun readLabel(image: String, lang: String): JsonObject {
        val bytes = runCatching { Base64.getDecoder().decode(image.substringAfter("base64,", "")) }.getOrNull()
        if (!image.startsWith("data:") || bytes == null || bytes.isEmpty()) throw Fail(400, "INVALID_IMAGE", "Invalid image.")
        val text = Regex("[\\x20-\\x7e]{3,}").findAll(String(bytes, Charsets.ISO_8859_1)).joinToString(" ") { it.value }
        val found = productsIn(text).ifEmpty {
            val h = MessageDigest.getInstance("SHA-256").digest(bytes)
            listOf(PRODUCTS[((h[0].toInt() and 0xff) shl 8 or (h[1].toInt() and 0xff)) % PRODUCTS.size])
        }
        return jo("names" to found.map { it.name(lang) }, "products" to found.map { it.json() })
    }
}
