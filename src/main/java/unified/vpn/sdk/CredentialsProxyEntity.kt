/*
 * Internal class with an empty body, carrying no data or behaviour.
 */
package unified.vpn.sdk

internal class CredentialsProxyEntity
