/*
 * Checks the analytics that TokenApiAnalytics adds. For the check and get calls these are
 * api_request and api_response events with their source path and JSON content. For the token
 * helpers they are the details and reason entries.
 */
package unified.vpn.sdk

import com.google.gson.Gson
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class TokenApiAnalyticsTest {

    private val server = MockWebServer()
    private val events = mutableListOf<BackendEvent>()

    @After
    fun shutdown() = server.shutdown()

    @Test
    fun checkAndGetTrackTheirRequestAndResponse() = runBlocking {
        server.enqueue(MockResponse().setBody("""{"configs":{"bpl":{"version":"3","ids":["a"]}},"ttl":60,"revision":"r7"}"""))
        // The second queued answer serves the getStream call.
        server.enqueue(MockResponse().setBody("config"))
        val tracker = object : Tracker {
            override fun track(event: BackendEvent) {
                events.add(event)
            }
        }
        val api = SdkApi(OkHttpNetworkLayer(OkHttpClient()), UrlRotator(listOf(server.url("/").toString())), RetryService(), tracker)
        val parser = object : SdkApi.ApiParser<ConfigDataResponse> {
            override fun parse(data: CallbackData): ConfigDataResponse =
                Gson().fromJson(data.body, ConfigDataResponse::class.java)
        }
        // Sent as the query, and expected again as the check request's api_content JSON.
        val params = mapOf("sections" to "bpl")

        val answer = api.get(
            "/config/check", query = params, analyticsExtras = ExternalTrackingData(), dataParser = parser,
            analyticsExtender = TokenApiAnalytics.forCheck(params)
        ).getOrThrow()
        api.getStream(
            "/config/get", analyticsExtras = ExternalTrackingData(),
            analyticsExtender = TokenApiAnalytics.forGet(answer.configs!!["bpl"], "bpl", "4")
        ).getOrThrow().close()

        // Events with the same name keep their order, so destructuring gives the check entry first
        // and the get entry second.
        val byName = events.groupBy({ it.name }, { it.values })
        val (checkRequest, getRequest) = byName.getValue("api_request")
        val (checkResponse, getResponse) = byName.getValue("api_response")
        assertEquals("/config/check", checkRequest["source"])
        assertEquals("""{"sections":"bpl"}""", checkRequest["api_content"])
        // The check response's content is expected to be the parsed answer under a "response" key.
        assertEquals(
            """{"response":{"configs":{"bpl":{"version":"3","ids":["a"]}},"ttl":60,"revision":"r7"}}""",
            checkResponse["api_content"]
        )
        assertEquals("/config/get", getRequest["source"])
        assertEquals("""{"configs":{"bpl":{"version":"4","ids":["a"]}}}""", getRequest["api_content"])
        assertEquals("/config/get", getResponse["source"])
    }

    @Test
    fun tokenAnalyticsAddTimesAndReasons() {
        val tracking = ExternalTrackingData()
        TokenApiAnalytics.forToken().extendAnalytics(tracking, null)
        // A null response adds no details entry.
        assertFalse(tracking.toBundle("token").containsKey("details"))
        TokenApiAnalytics.forToken().extendAnalytics(tracking, ConfigTokenResponse(10, 20))
        // With a response, details holds its JSON under the serialized names.
        assertEquals("""{"create_time":10,"expire_time":20}""", tracking.toBundle("token")["details"])

        val bundle = mapOf("reason" to "none", "k" to "v")
        // With no token, reason becomes "absent"; with a token, it becomes "expired". Other keys
        // pass through, and the input map itself stays unchanged.
        assertEquals(mapOf("reason" to "absent", "k" to "v"), TokenApiAnalytics.forTokenRequest(bundle, null))
        assertEquals("expired", TokenApiAnalytics.forTokenRequest(bundle, "t")["reason"])
        assertEquals("none", bundle["reason"])
    }
}
