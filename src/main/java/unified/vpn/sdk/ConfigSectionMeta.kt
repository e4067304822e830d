/*
 * Gson model of one config section: its error, version and ids, each nullable.
 */
package unified.vpn.sdk

import com.google.gson.annotations.SerializedName

internal data class ConfigSectionMeta(
    @SerializedName("error") val error: String?,
    @SerializedName("version") val version: String?,
    @SerializedName("ids") val ids: List<String>?,
)
