/*
 * Gson model of the config check answer: sections by name, ttl and revision.
 */
package unified.vpn.sdk

import com.google.gson.annotations.SerializedName

internal data class ConfigDataResponse(
    @SerializedName("configs") val configs: Map<String, ConfigSectionMeta>?,
    @SerializedName("ttl") val ttl: Long,
    @SerializedName("revision") val revision: String?,
)
