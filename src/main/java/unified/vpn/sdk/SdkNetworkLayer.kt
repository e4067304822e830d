package unified.vpn.sdk

/**
 * Sends the API's HTTP requests and reports each answer to its callback.
 */
interface SdkNetworkLayer {

    /**
     * DELETE carries a form body as POST does; GET sends none.
     */
    enum class RequestType { GET, POST, DELETE }

    fun genericRequest(
        requestType: RequestType,
        url: String,
        body: SdkRequestBody?,
        headers: Map<String, String>,
        callback: ApiCallback<CallbackData>
    )

    /**
     * Like genericRequest, but the body arrives as an open stream its reader must close.
     */
    fun genericRequestStream(
        requestType: RequestType,
        url: String,
        body: SdkRequestBody?,
        headers: Map<String, String>,
        callback: ApiCallback<CallbackDataStream>
    )
}
