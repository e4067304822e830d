/*
 * Internal class with no constructor parameters, properties or methods of its own.
 */
package unified.vpn.sdk

internal class CredentialsServerEntity
