package unified.vpn.sdk

object MapExtensions {
    /**
     * Puts the entry only when the value is not null.
     */
    @JvmStatic
    fun putNotNull(map: MutableMap<String, String>, key: String, value: String?) {
        if (value != null) {
            map[key] = value
        }
    }
}
