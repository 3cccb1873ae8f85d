/*
 * Exercises JunttoClient over real HTTP. JUnit creates one instance per test, so each test starts
 * its own StubServer, and tearDown stops it. A SessionStore on the Robolectric application holds
 * the user session and device token; the client reads and updates them, and the tests inspect them
 * directly. The live-event test uses a JDK HttpServer instead, so it controls the raw event stream
 * byte for byte.
 */
package llc.deto.compra.data.api

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import llc.deto.compra.data.model.GroceryItem
import llc.deto.compra.data.session.SessionStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.StubServer

/** JunttoClient's own rules through real HTTP against the stubs/ server. */
@RunWith(RobolectricTestRunner::class)
class JunttoClientTest {
    private val server = StubServer().start()
    private val sessions = SessionStore(RuntimeEnvironment.getApplication())
    private val client = JunttoClient(sessions, server.origin)

    @After fun tearDown() = server.stop()

    /**
     * Returns the ApiException when its code matches, so callers can check more of it. A different
     * code fails the equality assertion, and no exception reaches fail. The trailing throw is
     * there because fail is a Java void method and the function must return an ApiException.
     */
    private fun expect(code: String, block: () -> Unit): ApiException {
        try { block() } catch (e: ApiException) { assertEquals(code, e.code); return e }
        fail("expected $code"); throw AssertionError()
    }

    @Test fun sessionIsClearedOnlyByAnAuthFailureOfTheSessionInUse() {
        client.signUp("Ana", "ana@example.com", "password1234")
        // The token is captured so it can be compared after the refused call and revoked by value.
        val token = sessions.userSession!!
        // A refused current password is a 4xx without an auth code: the session stays.
        expect("WRONG_PASSWORD") { client.changePassword("not-the-password1", "newpassword1234") }
        assertEquals(token, sessions.userSession)
        // The session revoked from elsewhere: the next authorised call clears it.
        JunttoClient(SessionStore(RuntimeEnvironment.getApplication()), server.origin).revokeSession(token, sessions.deviceToken)
        expect("SESSION_REVOKED") { client.me() }
        assertNull(sessions.userSession)
        // Without a session, authorised calls fail before reaching the server.
        assertEquals(401, expect("UNAUTHORIZED") { client.me() }.statusCode)
    }

    /**
     * The second ensureDevice and an explicit registerDevice both return the first device token
     * rather than registering anew.
     */
    @Test fun deviceIsRegisteredOnceAndReused() {
        val first = client.ensureDevice("Ana")
        assertEquals(first, client.ensureDevice("Ana"))
        assertEquals(first, client.registerDevice("Ana"))
    }

    @Test fun priceRangesSendFortyItemsAndOnlyAWholeLocation() {
        client.signUp("Ana", "ana@example.com", "password1234")
        val code = client.createHousehold("Casa", "Ana").getAsJsonArray("lists")[0].asJsonObject.get("code").asString
        val items = List(55) { GroceryItem(name = "Leche") }
        // 55 items go in, but only 40 ranges come back.
        assertEquals(40, client.priceRanges(code, items).getAsJsonArray("ranges").size())
        // With a latitude alone, no location counts, so city is empty; with both coordinates, the
        // stub resolves Miami.
        val single = client.priceRanges(code, items.take(1), lat = 25.76, lng = null)
        val whole = client.priceRanges(code, items.take(1), lat = 25.76, lng = -80.19)
        assertEquals("Miami", whole.getAsJsonObject("city").get("name").asString)
        assertEquals(0, single.getAsJsonObject("city").size())
    }

    @Test fun liveEventsParseJsonAndDropTheRest() {
        // Port 0 takes any free port. The handler writes one non-JSON event and one JSON event,
        // then holds the stream open for 300 ms before closing.
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        http.createContext("/api/lists/L/events") { ex ->
            ex.responseHeaders.add("Content-Type", "text/event-stream")
            ex.sendResponseHeaders(200, 0)
            ex.responseBody.write("data: not json\n\ndata: {\"cursor\":3}\n\n".toByteArray())
            ex.responseBody.flush(); Thread.sleep(300); ex.close()
        }
        http.start()
        try {
            sessions.deviceToken = "dev"
            val got = LinkedBlockingQueue<Any>()
            JunttoClient(sessions, "http://127.0.0.1:${http.address.port}")
                .liveEvents("L", "Ana", null, { got.add(it) }, { })
            // Only the JSON event reaches the callback. The empty poll that follows shows the
            // non-JSON data was dropped rather than delivered later.
            assertEquals(3, (got.poll(5, TimeUnit.SECONDS) as com.google.gson.JsonObject).get("cursor").asInt)
            assertNull(got.poll(1, TimeUnit.SECONDS))
        } finally { http.stop(0) }
    }
}
