/*
 * Internal interface with no members, so implementing it adds no obligations.
 */
package unified.vpn.sdk

internal interface ObservableSubscription
