package unified.vpn.sdk

/**
 * A successful answer: its text, HTTP code and X-Request-Id header (null without one).
 */
data class CallbackData(
    val body: String,
    val httpCode: Int,
    val apiId: String?
)
