/*
 * Collects one API call's analytics as it proceeds. Setters record the first domain, each failed
 * domain, the domain that succeeded, the error, the request id and the status, and addExtras
 * merges in extra entries. toBundle then flattens all of it into the entries of one named event.
 * The state is mutable and nothing synchronizes it.
 */
package unified.vpn.sdk

/**
 * One call's analytics: the domains tried, the outcome, extras and the events to send.
 */
class ExternalTrackingData {

    private var serverDomain: String? = null
    /**
     * Kept in the order added, duplicates included, and joined with commas in toBundle, so ["a",
     * "b"] gives "a,b".
     */
    private val failedDomains = mutableListOf<String>()
    private var successDomain: String? = null
    /**
     * Stays null until setError is called, and toBundle then leaves out the error key.
     */
    private var error: VpnException? = null
    private var apiId: String? = null
    private var statusCode: Int? = null
    private val extras = mutableMapOf<String, String>()

    /**
     * The events last set, each with its own entries.
     */
    var events: Map<String, Map<String, String>> = emptyMap()
        private set

    fun setServerDomain(domain: String) {
        serverDomain = domain
    }

    fun addFailedDomain(domain: String) {
        failedDomains.add(domain)
    }

    fun setSuccessDomain(domain: String) {
        successDomain = domain
    }

    fun setError(error: VpnException) {
        this.error = error
    }

    fun setApiId(apiId: String?) {
        this.apiId = apiId
    }

    fun setStatusCode(code: Int) {
        statusCode = code
    }

    fun addExtras(extras: Map<String, String>) {
        this.extras.putAll(extras)
    }

    fun setEvents(events: Map<String, Map<String, String>>) {
        this.events = events
    }

    /**
     * What was recorded, the extras and the event's own entries, in one flat map.
     */
    fun toBundle(event: String): Map<String, String> {
        val bundle = mutableMapOf<String, String>()
        MapExtensions.putNotNull(bundle, SERVER_DOMAIN, serverDomain)
        if (failedDomains.isNotEmpty()) {
            bundle[FAILED_DOMAINS] = failedDomains.joinToString(",")
        }
        MapExtensions.putNotNull(bundle, SUCCESS_DOMAIN, successDomain)
        // A null message falls back to the class name, so VpnException(null) gives
        // "unified.vpn.sdk.VpnException".
        MapExtensions.putNotNull(bundle, ERROR, error?.let { it.message ?: it.javaClass.name })
        MapExtensions.putNotNull(bundle, API_ID, apiId)
        MapExtensions.putNotNull(bundle, STATUS_CODE, statusCode?.toString())
        // Order matters: extras and then the event's own entries go in last, so they overwrite
        // recorded keys such as status_code.
        bundle.putAll(extras)
        // An event name missing from events adds nothing but still yields the recorded entries.
        events[event]?.let { bundle.putAll(it) }
        return bundle
    }

    companion object {
        const val SERVER_DOMAIN = "server_domain"
        const val FAILED_DOMAINS = "failed_domains"
        const val SUCCESS_DOMAIN = "success_domain"
        const val ERROR = "error"
        const val API_ID = "api_id"
        const val STATUS_CODE = "status_code"
    }
}
