/*
 * Lets implementations add entries to a call's tracking data from its response, which may be null.
 */
package unified.vpn.sdk

interface IAnalyticsExtender<T> {
    fun extendAnalytics(trackingData: ExternalTrackingData, response: T?)
}
