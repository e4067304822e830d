/*
 * Builds analytics data for token and config API calls. forTokenRequest returns an enlarged copy
 * of a parameter bundle, while the other three return IAnalyticsExtender objects whose work
 * happens later, when extendAnalytics is called with the tracking data and the response. Those
 * extenders turn summaries of the request and response into JSON with one shared Gson instance.
 * They then attach the result to the tracking data as extras or as api_request and api_response
 * events tagged with a source path.
 */
package unified.vpn.sdk

import com.google.gson.Gson
import java.io.InputStream

internal object TokenApiAnalytics {

    /**
     * One Gson instance is created with the object and reused by every extender it returns.
     */
    private val gson = Gson()

    fun forTokenRequest(
        bundle: Map<String, String>,
        token: String?
    ): Map<String, String> {
        // Copies into a new map, so the caller's bundle is left unchanged and an existing "reason"
        // key is overwritten.
        val newBundle = mutableMapOf<String, String>()
        newBundle.putAll(bundle)
        // Any non-null token is reported as "expired" and only a null token as "absent".
        newBundle["reason"] = if (token == null) "absent" else "expired"
        return newBundle
    }

    fun forToken(): IAnalyticsExtender<ConfigTokenResponse> {
        return object : IAnalyticsExtender<ConfigTokenResponse> {
            override fun extendAnalytics(
                trackingData: ExternalTrackingData,
                response: ConfigTokenResponse?
            ) {
                val details = mutableMapOf<String, String>()
                // With a null response nothing is put, and an empty map is still passed to
                // addExtras.
                response?.let {
                    details["details"] = gson.toJson(
                        mapOf(
                            "create_time" to it.creationTime,
                            "expire_time" to it.expireTime,
                        )
                    )
                }
                trackingData.addExtras(details)
            }
        }
    }

    fun forCheck(
        destParams: Map<String, Any>
    ): IAnalyticsExtender<ConfigDataResponse> {
        return object : IAnalyticsExtender<ConfigDataResponse> {
            override fun extendAnalytics(
                trackingData: ExternalTrackingData,
                response: ConfigDataResponse?
            ) {
                // A null response still produces this map, with every value null; each config
                // entry keeps only its error, version and ids.
                val responseMap = mapOf(
                    "configs" to response?.configs?.mapValues { configMeta ->
                        mapOf(
                            "error" to configMeta.value.error,
                            "version" to configMeta.value.version,
                            "ids" to configMeta.value.ids,
                        )
                    },
                    "ttl" to response?.ttl,
                    "revision" to response?.revision,
                )
                // The summary is nested under a "response" key before being serialized.
                val data = gson.toJson(mapOf("response" to responseMap))

                val apiAnswer = mapOf(
                    "source" to "/config/check",
                    "api_content" to data
                )

                // The request event records the caller's parameters as JSON, under the same source
                // path as the response event.
                val apiRequestMeta = mapOf(
                    "source" to "/config/check",
                    "api_content" to gson.toJson(destParams)
                )

                trackingData.setEvents(
                    mapOf(
                        "api_response" to apiAnswer,
                        "api_request" to apiRequestMeta
                    )
                )
            }
        }
    }

    fun forGet(meta: ConfigSectionMeta?, section: String, version: String): IAnalyticsExtender<InputStream> {
        return object : IAnalyticsExtender<InputStream> {
            override fun extendAnalytics(
                trackingData: ExternalTrackingData,
                response: InputStream?
            ) {
                val content = mutableMapOf<String, String>()
                // The request event is built only from the arguments captured when forGet was
                // called, so it describes the section and version asked for.
                val data = gson.toJson(
                    mapOf(
                        "configs" to mapOf(
                            section to mapOf(
                                "version" to version,
                                "ids" to meta?.ids
                            )
                        )
                    )
                )

                val apiRequestMeta = mapOf(
                    "source" to "/config/get",
                    "api_content" to data,
                )

                // The response event carries only the source path and no content from the stream.
                val apiAnswer = mapOf(
                    "source" to "/config/get"
                )

                trackingData.setEvents(
                    mapOf(
                        "api_request" to apiRequestMeta,
                        "api_response" to apiAnswer
                    )
                )
                trackingData.addExtras(content)
            }
        }
    }
}
