/*
 * SdkApi sends backend API calls through SdkNetworkLayer and tries the domains from UrlRotator one
 * after another under RetryService. The public post, get, getStream and delete methods fill in the
 * request type and a default retry policy, then pass to request or requestStream. Those methods
 * run an attempt block that picks a domain from the attempt count, awaits the callback-based
 * network call as a suspending call, and parses the reply. Each attempt reports to the rotator and
 * updates the shared analyticsExtras object. Once retrying ends, the tracker gets one BackendEvent
 * for each event key collected.
 */
package unified.vpn.sdk

import java.io.InputStream
import kotlin.coroutines.resume

import kotlinx.coroutines.suspendCancellableCoroutine

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * Holds no mutable state of its own, so any state carried across calls lives in the injected
 * rotator, retry service, tracker and the analyticsExtras object each caller passes in.
 */
class SdkApi @Suppress("LongParameterList") constructor(
    private val networkLayer: SdkNetworkLayer,
    private val urlRotator: UrlRotator,
    private val retryService: RetryService,
    private val tracker: Tracker
) {

    /**
     * Turns a raw CallbackData reply into the caller's result type. parseResponse catches anything
     * parse throws and turns it into a Failure, so a parser can signal bad content by throwing.
     */
    interface ApiParser<T> {
        companion object {
            /**
             * Identity parser for callers that want the raw CallbackData unchanged, including its
             * httpCode and apiId.
             */
            val none = object : ApiParser<CallbackData> {
                override fun parse(data: CallbackData): CallbackData {
                    return data
                }
            }
        }

        @Throws(Exception::class)
        fun parse(data: CallbackData): T
    }

    /**
     * Result of one attempt against one domain. url is the domain that was tried, not the full
     * request URL, and UrlRotator and analytics use it as the key.
     */
    sealed interface ResponseData<T> {
        data class Success<Res>(
            val url: String,
            val httpCode: Int,
            val apiId: String?,
            val data: Res
        ) : ResponseData<Res>

        /**
         * httpCode is 0 and apiId is null when the network layer fails with an error other than
         * PartnerApiException.
         */
        data class Failure<T>(
            val url: String,
            val httpCode: Int,
            val apiId: String?,
            val ex: VpnException
        ) : ResponseData<T>
    }

    /**
     * toHttpUrl throws IllegalArgumentException for a string that is not an http or https URL, and
     * that exception escapes the attempt block before any request is sent.
     */
    private fun buildUrlWithParams(base: String, apiMethod: String, params: Map<String, String>): HttpUrl {
        val baseUrl = base.toHttpUrl()
        return buildUrlWithParams(baseUrl, apiMethod, params)
    }

    private fun buildUrlWithParams(
        baseUrl: HttpUrl,
        apiMethod: String,
        params: Map<String, String>
    ): HttpUrl {
        // newBuilder resolves apiMethod relative to the base as a link. A base ending in "/v1/"
        // with method "login" gives ".../v1/login". Without the trailing slash, "v1" is replaced
        // by "login". The builder is null when the result is not a valid HTTP URL.
        val builder = baseUrl.newBuilder(apiMethod)
        for ((paramName, paramValue) in params) {
            builder?.addQueryParameter(paramName, paramValue)
        }

        // A null builder means apiMethod could not be resolved against the base, and this case is
        // reported as EmptyBaseUrlException.
        return builder?.build() ?: throw EmptyBaseUrlException()
    }

    /**
     * Carries url, httpCode and apiId through unchanged, so a reply that parses badly still
     * reports the server's status code to the rotator and analytics.
     */
    private fun <Res> parseResponse(data: ResponseData<CallbackData>, dataParser: ApiParser<Res>): ResponseData<Res> {
        return when (data) {
            is ResponseData.Failure<CallbackData> ->
                ResponseData.Failure(url = data.url, httpCode = data.httpCode, apiId = data.apiId, ex = data.ex)

            is ResponseData.Success<CallbackData> -> {
                // runCatching also catches Errors and cancellation exceptions from the parser, and
                // VpnException.cast wraps whatever it catches into a Failure.
                runCatching {
                    dataParser.parse(data.data)
                }.fold(
                    onSuccess = { parsedData ->
                        ResponseData.Success(
                            url = data.url,
                            httpCode = data.httpCode,
                            apiId = data.apiId,
                            data = parsedData
                        )
                    },
                    onFailure = { error ->
                        ResponseData.Failure(
                            url = data.url,
                            httpCode = data.httpCode,
                            apiId = data.apiId,
                            ex = VpnException.cast(error)
                        )
                    }
                )
            }
        }
    }

    @Suppress("LongParameterList")
    private suspend fun internalRequest(
        domain: String,
        requestType: SdkNetworkLayer.RequestType,
        method: String,
        query: Map<String, String> = emptyMap(),
        body: SdkRequestBody? = null,
        headers: Map<String, String> = emptyMap(),
        analyticsExtras: ExternalTrackingData? = null
    ): ResponseData<CallbackData> {
        // Suspends until the network layer calls success or failure on the callback, and one of
        // those calls resumes the coroutine with a ResponseData. Failures come back as values, not
        // exceptions, so the caller decides whether to throw.
        return suspendCancellableCoroutine { continuation ->

            analyticsExtras?.setServerDomain(domain)
            // Build the final URL (including any query parameters)
            val url = buildUrlWithParams(domain, method, query)

            // Delegate the call to the internal method and considering some callback
            networkLayer.genericRequest(
                requestType,
                url.toString(),
                body,
                headers,
                object : ApiCallback<CallbackData> {
                    // The CallbackData becomes the Success payload as it is. Its httpCode and
                    // apiId are also copied into the wrapper so later steps can read them without
                    // parsing.
                    override fun success(response: CallbackData) {
                        // Return the response as success
                        continuation.resume(ResponseData.Success(domain, response.httpCode, response.apiId, response))
                    }

                    // Only PartnerApiException carries a status code here; any other VpnException
                    // reports 0.
                    override fun failure(error: VpnException) {
                        // Return the error as failure
                        val e = error as? PartnerApiException

                        continuation.resume(
                            ResponseData.Failure(
                                url = domain,
                                httpCode = e?.code ?: 0,
                                apiId = null,
                                ex = error
                            )
                        )
                    }
                }
            )
        }
    }

    @Suppress("LongParameterList")
    private suspend fun internalRequestStream(
        domain: String,
        requestType: SdkNetworkLayer.RequestType,
        method: String,
        query: Map<String, String> = emptyMap(),
        body: SdkRequestBody? = null,
        headers: Map<String, String> = emptyMap(),
        analyticsExtras: ExternalTrackingData? = null
    ): ResponseData<CallbackDataStream> {
        // Same bridge as internalRequest, but the reply holds an open stream and is never parsed,
        // so no ApiParser is involved.
        return suspendCancellableCoroutine { continuation ->

            analyticsExtras?.setServerDomain(domain)
            // Build the final URL (including any query parameters)
            val url = buildUrlWithParams(domain, method, query)

            // Delegate the call to the internal method and considering some callback
            networkLayer.genericRequestStream(
                requestType,
                url.toString(),
                body,
                headers,
                object : ApiCallback<CallbackDataStream> {
                    override fun success(response: CallbackDataStream) {
                        // Return the response as success; a caller that is already cancelled never
                        // reads the stream, so it is closed
                        continuation.resume(ResponseData.Success(domain, response.httpCode, response.apiId, response)) { _, _, _ ->
                            response.stream.close()
                        }
                    }

                    override fun failure(error: VpnException) {
                        // Return the error as failure
                        val e = error as? PartnerApiException

                        continuation.resume(
                            ResponseData.Failure(
                                url = domain,
                                httpCode = e?.code ?: 0,
                                apiId = null,
                                ex = error
                            )
                        )
                    }
                }
            )
        }
    }

    @Suppress("LongParameterList")
    private suspend fun <Res> request(
        requestType: SdkNetworkLayer.RequestType,
        method: String,
        query: Map<String, String> = emptyMap(),
        body: SdkRequestBody? = null,
        headers: Map<String, String> = emptyMap(),
        analyticsExtras: ExternalTrackingData? = null,
        iRetry: RetryService.IRetry?,
        dataParser: ApiParser<Res>,
        analyticsExtender: IAnalyticsExtender<Res>? = null
    ): Result<Res> {
        // The domain list is read once per call, and its size is passed as the retry count.
        // Attempt n uses domains[n % size], so with three domains attempts 0, 1, 2 and 3 hit
        // indices 0, 1, 2 and 0.
        val domains = urlRotator.domains()
        val ret = retryService.retry(
            method,
            domains.size,
            { retryCount: Int ->
                val index = retryCount % domains.size
                val domain = domains[index]
                val data = internalRequest(domain, requestType, method, query, body, headers, analyticsExtras)
                when (val done = parseResponse(data, dataParser)) {
                    is ResponseData.Failure<Res> -> {
                        // The rotator learns of the failing domain before the exception leaves the
                        // block. Analytics keeps every failed domain but only the latest error,
                        // apiId and status code, because each attempt overwrites them.
                        urlRotator.failure(done.url, done.ex)
                        analyticsExtras?.addFailedDomain(done.url)
                        analyticsExtras?.setError(done.ex)
                        analyticsExtras?.setApiId(done.apiId)
                        analyticsExtras?.setStatusCode(done.httpCode)
                        analyticsExtras?.let {
                            // On failure the extender gets null in place of parsed data.
                            analyticsExtender?.extendAnalytics(it, null)
                        }
                        // Throwing is how a failed attempt is signalled to retryService.retry,
                        // which turns the outcome into the returned Result.
                        throw done.ex
                    }
                    is ResponseData.Success<Res> -> {
                        // The rotator receives the parsed value, not the raw CallbackData.
                        urlRotator.success(done.url, done.data)
                        analyticsExtras?.setSuccessDomain(done.url)
                        analyticsExtras?.setApiId(done.apiId)
                        analyticsExtras?.setStatusCode(done.httpCode)
                        analyticsExtras?.let {
                            analyticsExtender?.extendAnalytics(it, done.data)
                        }
                        // The parsed value is the block's result, which retryService.retry returns
                        // wrapped in the Result.
                        done.data
                    }
                }
            },
            iRetry
        )

        // Runs after retrying ends whether the Result holds data or an error, so tracked events
        // are sent for both outcomes.
        analyticsContinue(analyticsExtras)

        return ret
    }

    @Suppress("LongParameterList")
    private suspend fun requestStream(
        requestType: SdkNetworkLayer.RequestType,
        method: String,
        query: Map<String, String> = emptyMap(),
        body: SdkRequestBody? = null,
        headers: Map<String, String> = emptyMap(),
        analyticsExtras: ExternalTrackingData? = null,
        iRetry: RetryService.IRetry?,
        analyticsExtender: IAnalyticsExtender<InputStream>? = null
    ): Result<InputStream> {
        val domains = urlRotator.domains()
        val ret = retryService.retry(
            method,
            domains.size,
            { retryCount: Int ->
                val index = retryCount % domains.size
                val domain = domains[index]
                val data = internalRequestStream(domain, requestType, method, query, body, headers, analyticsExtras)
                when (data) {
                    is ResponseData.Failure<CallbackDataStream> -> {
                        urlRotator.failure(data.url, data.ex)
                        analyticsExtras?.addFailedDomain(data.url)
                        analyticsExtras?.setError(data.ex)
                        analyticsExtras?.setApiId(data.apiId)
                        analyticsExtras?.setStatusCode(data.httpCode)
                        analyticsExtras?.let {
                            analyticsExtender?.extendAnalytics(it, null)
                        }
                        throw data.ex
                    }

                    is ResponseData.Success<CallbackDataStream> -> {
                        // The rotator receives the whole CallbackDataStream wrapper, while the
                        // caller receives only the stream.
                        urlRotator.success(data.url, data.data)
                        analyticsExtras?.setSuccessDomain(data.url)
                        analyticsExtras?.setApiId(data.apiId)
                        analyticsExtras?.setStatusCode(data.httpCode)
                        analyticsExtras?.let {
                            // Unlike request, the extender gets null on success too, because no
                            // parsed value exists for a stream.
                            analyticsExtender?.extendAnalytics(it, null)
                        }
                        // The stream is handed back open, so once the Result holds it, the caller
                        // is responsible for closing it.
                        data.data.stream
                    }
                }
            },
            iRetry
        )

        analyticsContinue(analyticsExtras)

        return ret
    }

    @Suppress("LongParameterList")
    suspend fun <Res> post(
        method: String,
        query: Map<String, String> = emptyMap(),
        body: SdkRequestBody? = null,
        headers: Map<String, String> = emptyMap(),
        analyticsExtras: ExternalTrackingData? = null,
        iRetry: RetryService.IRetry? = null,
        dataParser: ApiParser<Res>,
        analyticsExtender: IAnalyticsExtender<Res>? = null
    ): Result<Res> {
        // A null iRetry falls back to RetryService.ALL, and the three other public methods use the
        // same default.
        return request(
            requestType = SdkNetworkLayer.RequestType.POST,
            method = method,
            query = query,
            body = body,
            headers = headers,
            analyticsExtras = analyticsExtras,
            iRetry = iRetry ?: RetryService.ALL,
            dataParser = dataParser,
            analyticsExtender = analyticsExtender
        )
    }

    @Suppress("LongParameterList")
    suspend fun <Res> get(
        method: String,
        query: Map<String, String> = emptyMap(),
        headers: Map<String, String> = emptyMap(),
        analyticsExtras: ExternalTrackingData? = null,
        iRetry: RetryService.IRetry? = null,
        dataParser: ApiParser<Res>,
        analyticsExtender: IAnalyticsExtender<Res>? = null
    ): Result<Res> {
        // GET always sends SdkRequestBody.empty() rather than null, and callers cannot supply a
        // body.
        return request(
            requestType = SdkNetworkLayer.RequestType.GET,
            method = method,
            query = query,
            body = SdkRequestBody.empty(),
            headers = headers,
            analyticsExtras = analyticsExtras,
            iRetry = iRetry ?: RetryService.ALL,
            dataParser = dataParser,
            analyticsExtender = analyticsExtender
        )
    }

    @Suppress("LongParameterList")
    suspend fun getStream(
        method: String,
        query: Map<String, String> = emptyMap(),
        headers: Map<String, String> = emptyMap(),
        analyticsExtras: ExternalTrackingData? = null,
        iRetry: RetryService.IRetry? = null,
        analyticsExtender: IAnalyticsExtender<InputStream>? = null
    ): Result<InputStream> {
        // Returns a raw InputStream with no parser, so reading and closing it is left to the
        // caller.
        return requestStream(
            requestType = SdkNetworkLayer.RequestType.GET,
            method = method,
            query = query,
            body = SdkRequestBody.empty(),
            headers = headers,
            analyticsExtras = analyticsExtras,
            iRetry = iRetry ?: RetryService.ALL,
            analyticsExtender = analyticsExtender
        )
    }

    @Suppress("LongParameterList")
    suspend fun <Res> delete(
        method: String,
        query: Map<String, String> = emptyMap(),
        body: SdkRequestBody? = null,
        headers: Map<String, String> = emptyMap(),
        analyticsExtras: ExternalTrackingData? = null,
        iRetry: RetryService.IRetry? = null,
        dataParser: ApiParser<Res>,
        analyticsExtender: IAnalyticsExtender<Res>? = null
    ): Result<Res> {
        return request(
            requestType = SdkNetworkLayer.RequestType.DELETE,
            method = method,
            query = query,
            body = body,
            headers = headers,
            analyticsExtras = analyticsExtras,
            iRetry = iRetry ?: RetryService.ALL,
            dataParser = dataParser,
            analyticsExtender = analyticsExtender
        )
    }

    /**
     * Builds a separate bundle for each event key with toBundle(event) and sends one BackendEvent
     * per key. A null trackingData or an empty key set sends nothing.
     */
    private fun analyticsContinue(trackingData: ExternalTrackingData?) {
        trackingData?.let { t ->
            t.events.keys.forEach { event ->
                tracker.track(BackendEvent(event, t.toBundle(event)))
            }
        }
    }
}
