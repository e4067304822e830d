/*
 * Internal class declared empty, with no state or methods.
 */
package unified.vpn.sdk

internal class HydraRoutesConfig
