package unified.vpn.sdk

/**
 * Keeps the API's base URLs in the order to try them: a failed domain goes to the end and a
 * working one to the front, so the next call starts where the last one worked.
 */
class UrlRotator(urls: List<String>) {

    /**
     * A private copy, so reordering never touches the caller's list.
     */
    private val urls = urls.toMutableList()

    /**
     * A snapshot; later reorders do not change the returned list.
     */
    @Synchronized
    fun domains(): List<String> = urls.toList()

    @Synchronized
    fun failure(url: String, ex: VpnException) {
        // An unknown url changes nothing; a known one moves to the end.
        if (urls.remove(url)) {
            urls.add(url)
        }
    }

    @Synchronized
    fun success(url: String, data: Any?) {
        if (urls.remove(url)) {
            urls.add(0, url)
        }
    }
}
