/*
 * Walks through a typical use. It builds the device info, then runs a config check and a config
 * fetch against a MockWebServer, placed behind a first base URL whose port has nothing listening.
 * Each result and each tracked event is printed.
 */
package unified.vpn.sdk

import com.google.gson.Gson
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * What an app does with the library, run under Robolectric: mvn -B test -Dtest=SdkExample
 * A local MockWebServer stands in for the partner API.
 */
@RunWith(RobolectricTestRunner::class)
class SdkExample {

    @Test
    fun run() = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        val provider = DeviceIDProvider(context, DeviceIdStorage(context))
        println(DeviceInfo.from(context, provider).asMap(null, "carrier", false))

        val partnerApi = MockWebServer()
        // Answers are served in the order queued: the check's JSON first, then the section text
        // for getStream.
        partnerApi.enqueue(MockResponse().setBody("""{"configs":{"bpl":{"version":"2","ids":["x1"]}},"ttl":300,"revision":"7"}"""))
        partnerApi.enqueue(MockResponse().setBody("bpl config text"))
        // Binding port 0 picks a free port, and closing the socket leaves it unused, so requests
        // to this URL are refused.
        val closedPort = ServerSocket(0).use { it.localPort }
        // The dead URL comes first, so the first request fails over to the mock server.
        val rotator = UrlRotator(listOf("http://127.0.0.1:$closedPort/", partnerApi.url("/").toString()))
        val tracker = object : Tracker {
            override fun track(event: BackendEvent) = println("tracked $event")
        }
        val api = SdkApi(OkHttpNetworkLayer(OkHttpClient()), rotator, RetryService(), tracker)

        val params = mapOf("carrier_id" to "carrier")
        val parser = object : SdkApi.ApiParser<ConfigDataResponse> {
            override fun parse(data: CallbackData): ConfigDataResponse =
                Gson().fromJson(data.body, ConfigDataResponse::class.java)
        }
        val check = api.get(
            "/config/check", query = params, analyticsExtras = ExternalTrackingData(), dataParser = parser,
            analyticsExtender = TokenApiAnalytics.forCheck(params)
        ).getOrThrow()
        println(check)

        // The bpl section's version "2" goes to forGet; a missing section would give null meta and
        // an empty version.
        val meta = check.configs?.get("bpl")
        val stream = api.getStream(
            "/config/get", query = mapOf("section" to "bpl"), analyticsExtras = ExternalTrackingData(),
            analyticsExtender = TokenApiAnalytics.forGet(meta, "bpl", meta?.version.orEmpty())
        ).getOrThrow()
        // The stream is read to the end and closed by use.
        println(stream.bufferedReader().use { it.readText() })
        partnerApi.shutdown()
    }
}
