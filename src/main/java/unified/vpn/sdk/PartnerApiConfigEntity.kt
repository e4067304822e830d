/*
 * Internal class with an empty body and no constructor parameters.
 */
package unified.vpn.sdk

internal class PartnerApiConfigEntity
