/*
 * Persists the device id in a private SharedPreferences file; get() gives an empty string until
 * save() has run.
 */
package unified.vpn.sdk

import android.content.Context

/**
 * Keeps the device id in the app's SharedPreferences.
 */
class DeviceIdStorage(context: Context) : IDeviceIdStorage {

    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    override fun get(): String = prefs.getString(KEY_DEVICE_ID, null).orEmpty()

    override fun save(id: String) {
        // apply() updates memory at once and writes to disk later, so a following get() already
        // sees the id.
        prefs.edit().putString(KEY_DEVICE_ID, id).apply()
    }

    companion object {
        private const val PREFS_NAME = "unified.vpn.sdk.device_id"
        private const val KEY_DEVICE_ID = "device_id"
    }
}
