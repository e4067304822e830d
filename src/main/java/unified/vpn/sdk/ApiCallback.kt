/*
 * Callback that receives an API call's typed result or its VpnException.
 */
package unified.vpn.sdk

interface ApiCallback<T> {
    fun success(response: T)

    fun failure(error: VpnException)
}
