package unified.vpn.sdk

/**
 * Receives the API's analytics events; the library's caller hands it in.
 */
interface Tracker {
    /**
     * The event's values arrive flat, as ExternalTrackingData.toBundle builds them.
     */
    fun track(event: BackendEvent)
}
