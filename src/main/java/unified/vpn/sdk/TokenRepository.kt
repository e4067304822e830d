/*
 * Declares token storage: validity check, reading, storing, resetting and change listening.
 */
package unified.vpn.sdk

internal interface TokenRepository {

    fun isValid(): Boolean

    fun getAccessToken(): String

    fun store(token: String)

    fun reset()

    fun listen(listener: ObservableListener): ObservableSubscription?
}
