/*
 * Runs SdkApi end to end against two MockWebServer instances that serve as the rotator's two base
 * URLs, with a tracker that collects events in a list. The tests cover falling back to the second
 * domain, the error returned when every domain fails, form bodies on POST and DELETE, and a stream
 * handed over unread.
 */
package unified.vpn.sdk

import java.io.IOException
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SdkApiTest {

    private val first = MockWebServer()
    private val second = MockWebServer()
    private val events = mutableListOf<BackendEvent>()
    private val tracker = object : Tracker {
        override fun track(event: BackendEvent) {
            events.add(event)
        }
    }
    /**
     * Fails with IllegalStateException unless the body starts with "ok", so a 2xx answer can still
     * count as a failure.
     */
    private val text = object : SdkApi.ApiParser<String> {
        override fun parse(data: CallbackData): String {
            check(data.body.startsWith("ok")) { "unparsable answer" }
            return data.body
        }
    }
    private val rotator by lazy { UrlRotator(listOf(first.url("/").toString(), second.url("/").toString())) }
    private val api by lazy { SdkApi(OkHttpNetworkLayer(OkHttpClient()), rotator, RetryService(), tracker) }

    @After
    fun shutdown() {
        first.shutdown()
        second.shutdown()
    }

    @Test
    fun getFallsBackToTheNextDomainAndTracksBoth() = runBlocking {
        // The first server answers 500, so the call fails there and moves on to the second.
        first.enqueue(MockResponse().setResponseCode(500))
        second.enqueue(MockResponse().setBody("ok").setHeader("X-Request-Id", "r1"))
        val tracking = ExternalTrackingData().apply { setEvents(mapOf("api_call" to mapOf("k" to "v"))) }

        val result = api.get("/v1/check", query = mapOf("a" to "1"), analyticsExtras = tracking, dataParser = text)

        assertEquals("ok", result.getOrThrow())
        // After the success, the succeeding domain leads the rotator.
        assertEquals(second.url("/").toString(), rotator.domains().first())
        // The query map is appended to the path as ?a=1.
        assertEquals("/v1/check?a=1", second.takeRequest().path)
        val values = events.single { it.name == "api_call" }.values
        // The event merges the recorded domains, the X-Request-Id and the status with the event's
        // own k entry.
        assertEquals(first.url("/").toString(), values["failed_domains"])
        assertEquals(second.url("/").toString(), values["success_domain"])
        assertEquals("r1", values["api_id"])
        assertEquals("200", values["status_code"])
        assertEquals("v", values["k"])
    }

    @Test
    fun failuresOfEveryDomainEndInTheLastError() = runBlocking {
        first.enqueue(MockResponse().setResponseCode(503))
        second.enqueue(MockResponse().setResponseCode(404))
        // Both domains fail with HTTP codes, and the result is expected to carry the last one,
        // 404.
        val error = api.get("/v1/check", dataParser = text).exceptionOrNull()
        assertEquals(404, (error as PartnerApiException).code)

        // "bad" is a 2xx answer that the parser rejects, so the call goes on to the second server.
        first.enqueue(MockResponse().setBody("bad"))
        second.enqueue(MockResponse().setBody("ok, parsed"))
        assertEquals("ok, parsed", api.get("/v1/check", dataParser = text).getOrThrow())

        // After the last success, the second server leads the rotator. Once shut down it refuses
        // the connection, and with no retry allowed the first server is never asked, so its count
        // stays at 2.
        second.shutdown()
        val refused = api.get("/v1/check", dataParser = text, iRetry = { _, _, _ -> false }).exceptionOrNull()
        assertTrue(refused is VpnException && refused.cause is IOException)
        assertEquals(2, first.requestCount)
    }

    @Test
    fun postAndDeleteSendTheirFormBody() = runBlocking {
        repeat(2) { first.enqueue(MockResponse().setBody("ok")) }
        val body = SdkRequestBody(mapOf("login" to "u 1"))

        // With ApiParser.none the result still exposes the HTTP code, 200.
        assertEquals(200, api.post("/login", body = body, dataParser = SdkApi.ApiParser.none).getOrThrow().httpCode)
        assertEquals("ok", api.delete("/login", body = body, dataParser = text).getOrThrow())

        for (method in listOf("POST", "DELETE")) {
            val request = first.takeRequest()
            assertEquals(method, request.method)
            // Both methods are expected to send the same form-encoded body, with the space as %20.
            assertEquals("login=u%201", request.body.readUtf8())
        }
    }

    @Test
    fun getStreamReturnsTheBodyUnread() = runBlocking {
        first.enqueue(MockResponse().setBody("streamed"))
        val stream = api.getStream("/config/get").getOrThrow()
        // The stream arrives unread, and use closes it after reading.
        assertEquals("streamed", stream.use { it.readBytes().decodeToString() })
    }
}
