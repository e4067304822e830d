package unified.vpn.sdk

interface IDeviceIdStorage {
    /**
     * The stored id, or an empty string when none is stored.
     */
    fun get(): String

    /**
     * Replaces any stored id; get then returns it.
     */
    fun save(id: String)
}
