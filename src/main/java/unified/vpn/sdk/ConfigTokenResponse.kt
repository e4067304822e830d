/*
 * Gson model of a token answer's create_time and expire_time as Long.
 */
package unified.vpn.sdk

import com.google.gson.annotations.SerializedName

internal data class ConfigTokenResponse(
    @SerializedName("create_time") val creationTime: Long,
    @SerializedName("expire_time") val expireTime: Long,
)
