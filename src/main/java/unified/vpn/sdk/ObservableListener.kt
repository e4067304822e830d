/*
 * Internal interface declaring no members, so any type can implement it.
 */
package unified.vpn.sdk

internal interface ObservableListener
