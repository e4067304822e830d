/*
 * Runs both request kinds through one enqueue path. The headers and the method go onto an OkHttp
 * request, the call runs asynchronously, and a reader lambda for each kind turns a 2xx Response
 * into the callback's value. genericRequest reads and closes the whole body. genericRequestStream
 * leaves the body open for whoever receives it.
 */
package unified.vpn.sdk

import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * The SdkNetworkLayer on OkHttp. A 2xx answer is a success; any other code fails with
 * PartnerApiException, and an I/O error fails with it cast to VpnException.
 */
class OkHttpNetworkLayer(private val client: OkHttpClient) : SdkNetworkLayer {

    override fun genericRequest(
        requestType: SdkNetworkLayer.RequestType,
        url: String,
        body: SdkRequestBody?,
        headers: Map<String, String>,
        callback: ApiCallback<CallbackData>
    ) {
        // The reader runs on OkHttp's callback thread, and use closes the response even if
        // string() throws.
        enqueue(requestType, url, body, headers, callback) { response ->
            response.use {
                CallbackData(it.body?.string().orEmpty(), it.code, it.header(REQUEST_ID))
            }
        }
    }

    override fun genericRequestStream(
        requestType: SdkNetworkLayer.RequestType,
        url: String,
        body: SdkRequestBody?,
        headers: Map<String, String>,
        callback: ApiCallback<CallbackDataStream>
    ) {
        // The body stream is handed on unread; its reader closes it.
        enqueue(requestType, url, body, headers, callback) { response ->
            CallbackDataStream(response.body!!.byteStream(), response.code, response.header(REQUEST_ID))
        }
    }

    @Suppress("LongParameterList")
    private fun <T> enqueue(
        requestType: SdkNetworkLayer.RequestType,
        url: String,
        body: SdkRequestBody?,
        headers: Map<String, String>,
        callback: ApiCallback<T>,
        read: (Response) -> T
    ) {
        // If the url cannot be parsed, url() throws here, in the caller, and the callback is not
        // used.
        val builder = Request.Builder().url(url)
        headers.forEach { (name, value) -> builder.header(name, value) }
        when (requestType) {
            SdkNetworkLayer.RequestType.GET -> builder.get()
            // A null body sends an empty form; DELETE does the same.
            SdkNetworkLayer.RequestType.POST -> builder.post(formBody(body))
            SdkNetworkLayer.RequestType.DELETE -> builder.delete(formBody(body))
        }
        // Returns at once; success or failure runs later on an OkHttp dispatcher thread.
        client.newCall(builder.build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                callback.failure(VpnException.cast(e))
            }

            override fun onResponse(call: Call, response: Response) {
                if (!response.isSuccessful) {
                    // The body is never read on this path, so closing the response here frees the
                    // connection.
                    response.close()
                    // For example, a 503 gives PartnerApiException(503, "HTTP 503 from " followed
                    // by the url).
                    callback.failure(PartnerApiException(response.code, "HTTP ${response.code} from $url"))
                    return
                }
                // An IOException while reading the body, such as a dropped connection, fails the
                // call. success stays outside the try, so an IOException thrown by it is not
                // reported as a failure.
                val data = try {
                    read(response)
                } catch (e: IOException) {
                    callback.failure(VpnException.cast(e))
                    return
                }
                callback.success(data)
            }
        })
    }

    private fun formBody(body: SdkRequestBody?): FormBody {
        val builder = FormBody.Builder()
        // Names and values are form-encoded, so "u 1" is sent as u%201.
        body?.params?.forEach { (name, value) -> builder.add(name, value) }
        return builder.build()
    }

    companion object {
        private const val REQUEST_ID = "X-Request-Id"
    }
}
