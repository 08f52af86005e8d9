/*
 * Tests APIClient against a MockWebServer that serves queued replies in order. It covers decoding
 * the ok/data envelope, keeping the session cookie and saved user, and mapping failures to
 * ClientError. It also covers TrainingSync's per-user queue and SharedPreferencesPendingStore.
 * Each test gets a fresh server, shut down after it, and the client is created on first use.
 */
package cc.runtick.app.network

import androidx.test.core.app.ApplicationProvider
import cc.runtick.app.core.ClientError
import cc.runtick.app.core.PendingEvent
import cc.runtick.app.core.TimingEvent
import cc.runtick.app.core.User
import cc.runtick.app.core.decodeUser
import cc.runtick.app.services.SharedPreferencesPendingStore
import cc.runtick.app.services.TrainingSync
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class APIClientTest {
    private val server = MockWebServer()
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()
    private val api by lazy { APIClient(server.url("/").toString(), context) }

    @After
    fun tearDown() = server.shutdown()

    /**
     * Each header is a full "Name: value" line.
     */
    private fun reply(status: Int, body: String, vararg headers: String) =
        server.enqueue(MockResponse().setResponseCode(status).setBody(body).apply { headers.forEach { addHeader(it) } })

    /**
     * Runs the suspending block and returns the ClientError it must throw.
     */
    private fun failure(block: suspend () -> Unit): ClientError = assertThrows(ClientError::class.java) { runBlocking { block() } }

    @Test
    fun envelopeDecodesDataAndKeepsTheSessionCookie() = runBlocking {
        reply(200, """{"ok":true,"data":{"user":{"id":7,"loginId":"ann"}}}""", "Set-Cookie: sid=abc; Path=/")
        reply(200, """{"ok":true,"data":{}}""")
        val user = api.request("/api/auth/login", "POST", buildJsonObject { put("userId", "ann") }) { decodeUser(it) }
        api.remember(user)
        api.request("api/auth/me") {}
        // takeRequest returns requests in the order they were sent: first the login body, then the
        // follow-up carrying the cookie from the login reply.
        assertEquals("""{"userId":"ann"}""", server.takeRequest().body.readUtf8())
        assertEquals("sid=abc", server.takeRequest().getHeader("Cookie"))
        // A client with another base URL still reads the saved user, so the user is not tied to
        // the URL.
        assertEquals(User(7, "ann"), APIClient("http://other/", context).getSavedUser())
        // Clearing cookies also forgets the saved user.
        api.clearCookies()
        assertNull(api.getSavedUser())
    }

    @Test
    fun failuresBecomeClientErrorsWithReadableMessages() {
        var signedOut = false
        api.unauthorized = { signedOut = true }
        reply(200, """{"ok":false,"error":{"code":"BUSY","message":"房间已满"}}""")
        // An ok:false envelope keeps the HTTP status and the server's code and message.
        failure { api.request("/x") {} }.let { assertEquals(200, it.status); assertEquals("BUSY", it.code); assertEquals("房间已满", it.message) }
        reply(401, """{"ok":false,"error":{"code":"AUTH","message":"no"}}""")
        // A 401 replaces the server message with the expired-session text and calls unauthorized.
        assertEquals("登录状态已过期，请重新登录。", failure { api.request("/x") {} }.message)
        assertTrue(signedOut)
        reply(503, """{"ok":false,"error":{"message":"x"}}""")
        // A 503 also gets a fixed message in place of the server's.
        assertEquals("服务暂时不可用，请稍后重试。", failure { api.request("/x") {} }.message)
        reply(200, """{"ok":true,"data":null}""")
        // ok with null data gives UNKNOWN, and a decoder's SerializationException becomes
        // INVALID_RESPONSE.
        assertEquals("UNKNOWN", failure { api.request("/x") {} }.code)
        reply(200, """{"ok":true,"data":{}}""")
        assertEquals("INVALID_RESPONSE", failure { api.request("/x") { throw SerializationException("bad") } }.code)
        server.shutdown()
        // With the server down there is no HTTP status, so it is reported as 0 with the network
        // message.
        failure { api.request("/x") {} }.let { assertEquals(0, it.status); assertEquals("网络连接已断开，请检查网络设置", it.message) }
    }

    @Test
    fun trainingAttemptsStayQueuedUntilDelivered() = runBlocking {
        val body = TrainingSync.reactionBody(null, "timeout")
        // A missing reaction time is sent as an explicit null.
        assertEquals("""{"reactionMs":null,"reactionStatus":"timeout"}""", body.toString())
        reply(500, "")
        failure { TrainingSync.send(context, api, 1, "/api/starts", body, "a") }
        TrainingSync.enqueue(context, api, 1, "/api/starts", body, "b")
        // The failed send of a stays queued, so with b enqueued the count is 2.
        assertEquals(2, TrainingSync.count(context, api, 1))
        reply(404, """{"ok":false,"error":{"message":"gone"}}""")
        reply(200, """{"ok":true,"data":{}}""")
        TrainingSync.retry(context, api, 1)
        // One retry answered 404 and 200 leaves 1: the delivered event is dropped and the refused
        // one stays.
        assertEquals(1, TrainingSync.count(context, api, 1))
        TrainingSync.enqueue(context, api, 1, "/api/starts", body, "c")
        reply(503, "")
        reply(503, "")
        TrainingSync.retry(context, api, 1)
        // So far there were 1 send plus 2 retried requests. This retry stops after its first 503,
        // making 4 requests, and both events stay queued.
        assertEquals(4, server.requestCount)
        assertEquals(2, TrainingSync.count(context, api, 1))
        // The queue is per user, so user 2 has none.
        assertEquals(0, TrainingSync.count(context, api, 2))
    }

    @Test
    fun pendingStoreDeletesOnlyTheEventItRead() {
        val store = SharedPreferencesPendingStore(context)
        val event = PendingEvent("1234", "r1", 7, TimingEvent("finish", 1.0, 2.0))
        store.save("pending:x:7:1234", event)
        store.save("pending:x:8:1234", event)
        assertEquals(event, store.load("pending:x:7:1234"))
        // Only the key under the given prefix is listed.
        assertEquals(listOf("pending:x:7:1234"), store.keysWithPrefix("pending:x:7:"))
        // Deletes only when the stored event equals the one given, so a copy with another raceId
        // leaves it in place.
        store.deleteIfUnchanged("pending:x:7:1234", event.copy(raceId = "r2"))
        assertEquals(event, store.load("pending:x:7:1234"))
        store.deleteIfUnchanged("pending:x:7:1234", event)
        assertNull(store.load("pending:x:7:1234"))
        context.getSharedPreferences("runtick.pending", 0).edit().putString("bad", "{").commit()
        // Unparseable JSON under a key loads as null rather than throwing.
        assertNull(store.load("bad"))
    }
}
