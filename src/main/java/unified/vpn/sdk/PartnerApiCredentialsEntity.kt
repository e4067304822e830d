/*
 * Holds the credentials payload returned by the partner API, mapped from its JSON keys through
 * Gson's SerializedName names: login and certificate strings, addresses, creation and expiry
 * times, server and proxy lists, and nested configuration sections.
 */
package unified.vpn.sdk

import com.google.gson.annotations.SerializedName

/**
 * Every field except the two times is nullable, so readers must check each one; only the two user
 * country fields are var and can be changed after the object is built.
 */
internal data class PartnerApiCredentialsEntity(
    @SerializedName("protocol") val protocol: String?,
    @SerializedName("username") val username: String?,
    @SerializedName("password") val password: String?,
    @SerializedName("cert") val cert: String?,
    @SerializedName("ipaddr") val ipaddr: String?,
    @SerializedName("openvpn_cert") val openVpnCert: String?,
    @SerializedName("client_ip") val clientIp: String?,
    @SerializedName("create_time") val createTime: Long,
    @SerializedName("expire_time") val expireTime: Long,
    @SerializedName("hydra_cert") val hydraCert: String?,
    @SerializedName("user_country") var userCountry: String?,
    @SerializedName("user_country_region") var userCountryRegion: String?,
    @SerializedName("servers") val servers: List<CredentialsServerEntity>?,
    @SerializedName("proxy") val proxy: List<CredentialsProxyEntity>?,
    @SerializedName("config") val config: PartnerApiConfigEntity?,

    @SerializedName("hydra_routes") val hydraRoutes: HydraRoutesConfig?,

    @SerializedName("fireshield") val fireshield: FireshieldHydraConfig?,

)
