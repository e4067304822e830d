package unified.vpn.sdk

/**
 * The API answered with a code other than 2xx.
 */
class PartnerApiException(val code: Int, message: String) : VpnException(message)
