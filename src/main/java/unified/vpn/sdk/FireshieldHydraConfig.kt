/*
 * Internal class declared with no members or behaviour.
 */
package unified.vpn.sdk

internal class FireshieldHydraConfig
