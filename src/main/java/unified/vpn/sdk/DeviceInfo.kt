/*
 * Builds the parameter map that describes the device: an id from DeviceIDProvider joined with a
 * carrier id, plus device type, name, cellular codes, country, language and time zone. asMap gets
 * the provider's id, may replace it with a caller id that it also stores through update, then
 * passes the chosen id through wrapDeviceId. Instances come only from from(), because the
 * constructor is private.
 */
package unified.vpn.sdk

import android.content.Context
import android.util.Base64
import java.nio.charset.StandardCharsets
import java.util.HashMap
import java.util.Locale

class DeviceInfo private constructor(
    private val context: Context,
    private val provider: DeviceIDProvider
) {

    private fun getDeviceId(carrierId: String, isClearDeviceId: Boolean): String {
        return wrapDeviceId(
            carrierId,
            provider.provide(),
            isClearDeviceId
        )
    }

    fun asMap(deviceId: String?, carrierId: String, isClearDeviceId: Boolean): Map<String, String> {
        val params: MutableMap<String, String> = HashMap()
        // Runs even when a caller id is given, so provider.provide() happens before update. With
        // nothing stored yet, it may generate and save an id that update then overwrites.
        var realDeviceId = getDeviceId(carrierId, isClearDeviceId)
        // A caller-supplied id overrides the computed one, is wrapped like it and is stored, so
        // later calls that pass no id give the same value.
        if (!deviceId.isNullOrEmpty()) {
            realDeviceId = wrapDeviceId(carrierId, deviceId, isClearDeviceId)
            provider.update(deviceId)
        }
        MapExtensions.putNotNull(params, DEVICE_ID, realDeviceId)
        MapExtensions.putNotNull(params, DEVICE_TYPE, ANDROID)
        MapExtensions.putNotNull(params, DEVICE_NAME, PartnerAndroidExtensions.getDeviceName())
        MapExtensions.putNotNull(params, MNC, PartnerAndroidExtensions.getCellularMnc(context))
        MapExtensions.putNotNull(params, MCC, PartnerAndroidExtensions.getCellularMcc(context))
        MapExtensions.putNotNull(params, COUNTRY, Locale.getDefault().country)
        MapExtensions.putNotNull(params, LOCALE, Locale.getDefault().language)
        MapExtensions.putNotNull(params, TIME_ZONE, PartnerAndroidExtensions.getTimeZone())
        return params
    }

    private fun wrapDeviceId(
        carrierId: String,
        deviceId: String,
        isClearDeviceId: Boolean
    ): String {
        // Clear mode joins the ids with an underscore: carrier "acme" and id "abc" give
        // "acme_abc". An id that already starts with the carrier text, such as "acme_abc" or
        // "acme123", is returned unchanged. An empty carrier matches every id. Otherwise
        // "acme_abc" is Base64-encoded as UTF-8, with no padding or line breaks.
        return if (isClearDeviceId) {
            if (deviceId.startsWith(carrierId)) {
                deviceId
            } else {
                String.format(Locale.US, "%s_%s", carrierId, deviceId)
            }
        } else {
            val originString = String.format(Locale.US, "%s_%s", carrierId, deviceId)
            Base64.encodeToString(
                originString.toByteArray(StandardCharsets.UTF_8),
                Base64.NO_PADDING or Base64.NO_WRAP
            )
        }
    }

    companion object {

        const val ANDROID = "android"

        const val DEVICE_ID = "device_id"
        private const val DEVICE_TYPE = "device_type"
        private const val DEVICE_NAME = "device_name"
        private const val MNC = "mnc"
        private const val MCC = "mcc"
        private const val TIME_ZONE = "tz"
        private const val COUNTRY = "country"
        private const val LOCALE = "locale"

        @JvmStatic
        fun from(context: Context, provider: DeviceIDProvider): DeviceInfo {
            return DeviceInfo(context, provider)
        }
    }
}
