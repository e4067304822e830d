package unified.vpn.sdk

/**
 * The error type every ApiCallback.failure receives.
 */
open class VpnException(message: String?, cause: Throwable? = null) : Exception(message, cause) {
    companion object {
        /**
         * Returns a VpnException as it is, and wraps anything else as its cause.
         */
        @JvmStatic
        fun cast(e: Throwable): VpnException = e as? VpnException ?: VpnException(e.toString(), e)
    }
}
