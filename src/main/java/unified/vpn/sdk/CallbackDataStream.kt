package unified.vpn.sdk

import java.io.InputStream

/**
 * A successful answer whose body is handed on unread, with its HTTP code and X-Request-Id header.
 */
class CallbackDataStream(
    val stream: InputStream,
    val httpCode: Int,
    val apiId: String?
)
