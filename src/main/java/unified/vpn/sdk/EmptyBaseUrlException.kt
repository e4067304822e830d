/*
 * A VpnException with a fixed message, no cause and no extra data.
 */
package unified.vpn.sdk

class EmptyBaseUrlException : VpnException("The API method does not resolve against the base url")
