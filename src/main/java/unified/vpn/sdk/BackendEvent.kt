/*
 * An immutable analytics event: a name with string entries, handed to Tracker.track.
 */
package unified.vpn.sdk

data class BackendEvent(val name: String, val values: Map<String, String>)
