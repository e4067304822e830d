package unified.vpn.sdk

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.net.wifi.WifiManager
import android.provider.Settings
import android.telephony.TelephonyManager
import android.text.TextUtils
import java.util.UUID

/**
 * Provides the device id. A stored id is used when present, otherwise the id is taken
 * from the first device source that yields one, falling back to a random UUID.
 */
class DeviceIDProvider(private val context: Context,
                       private val storage: IDeviceIdStorage) {

    companion object {
        /**
         * Transforms input string into a safe to use id of a device
         *
         * @param deviceId string device id
         * @return transformed id
         */
        private fun safe(deviceId: String): String {
            // Non-alphanumeric characters are removed after lowercasing, so "AA:BB" and "aa-bb"
            // both reduce to "aabb" and hash alike.
            var id = deviceId
            id = id.lowercase()
            id = id.replace("[^A-Za-z0-9]".toRegex(), "")
            id = sha512(id)
            return id
        }
    }

    interface DeviceIDSource {
        fun provide(context: Context): String
    }

    private val sourceList: MutableList<DeviceIDSource> = ArrayList()

    init {
        // Order sets priority: the first source that returns without throwing supplies the id.
        sourceList.add(SecureSource())
        sourceList.add(WifiSource())
        sourceList.add(BluetoothSource())
        sourceList.add(TelephonySource())
        sourceList.add(TelephonySimSource())
    }

    /**
     * Replaces the stored id; later provide calls return this value unchanged, without hashing.
     */
    fun update(updated: String) {
        storage.save(updated)
    }

    fun provide(): String {
        val stored = storage.get()
        if (TextUtils.isEmpty(stored)) {
            for (source in sourceList) {
                try {
                    // The raw value is lowercased, stripped to ASCII letters and digits, then
                    // hashed; a source that returns an empty value is skipped like one that throws.
                    val raw = source.provide(context)
                    if (!TextUtils.isEmpty(raw)) {
                        val id = safe(raw)
                        storage.save(id)
                        return id
                    }
                } catch (e: Throwable) {
                    // A failing source, such as a missing permission or service, is skipped and
                    // the next one in order is tried.
                    e.printStackTrace()
                }
            }

            // Reached only when no source gave a value; the random id is saved so later calls return
            // the same value.
            val id = safe(UUID.randomUUID().toString())
            storage.save(id)
            return id
        }

        // A stored id always wins over device sources, including one set through update.
        return stored
    }

    class SecureSource : DeviceIDSource {
        @SuppressLint("HardwareIds")
        override fun provide(context: Context): String {
            return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        }
    }

    class WifiSource : DeviceIDSource {
        @SuppressLint("MissingPermission", "HardwareIds")
        override fun provide(context: Context): String {
            val manager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            var macAddr = ""
            val info = manager.connectionInfo
            if (info != null) {
                // Kept as "" when no connection info exists, so the provider tries the next source.
                macAddr = info.macAddress
            }
            return macAddr
        }
    }

    class BluetoothSource : DeviceIDSource {
        @SuppressLint("MissingPermission", "HardwareIds")
        override fun provide(context: Context): String {
            val adapter = BluetoothAdapter.getDefaultAdapter()
            if (adapter != null) {
                // Returns "" when no Bluetooth adapter exists.
                return adapter.address
            }
            return ""
        }
    }

    @Suppress("DEPRECATION")
    class TelephonySource : DeviceIDSource {
        @SuppressLint("MissingPermission", "HardwareIds")
        override fun provide(context: Context): String {
            val manager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            return manager.deviceId ?: ""
        }
    }

    @Suppress("DEPRECATION")
    class TelephonySimSource : DeviceIDSource {
        @SuppressLint("MissingPermission", "HardwareIds")
        override fun provide(context: Context): String {
            val manager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            return manager.simSerialNumber ?: ""
        }
    }
}
