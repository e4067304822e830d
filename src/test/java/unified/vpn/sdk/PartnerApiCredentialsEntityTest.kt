/*
 * Checks that Gson maps the snake_case JSON keys onto PartnerApiCredentialsEntity's properties,
 * including a list of two empty server objects.
 */
package unified.vpn.sdk

import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Test

class PartnerApiCredentialsEntityTest {

    @Test
    fun gsonReadsTheSerializedNames() {
        // The JSON spans two lines inside the raw string; Gson skips the newline and the
        // indentation as whitespace.
        val json = """{"openvpn_cert":"cert1","client_ip":"10.0.0.2","create_time":100,"expire_time":200,
            "user_country":"DE","servers":[{},{}]}"""

        val entity = Gson().fromJson(json, PartnerApiCredentialsEntity::class.java)

        assertEquals("cert1", entity.openVpnCert)
        assertEquals("10.0.0.2", entity.clientIp)
        assertEquals(100L, entity.createTime)
        assertEquals(200L, entity.expireTime)
        assertEquals("DE", entity.userCountry)
        assertEquals(2, entity.servers!!.size)
    }
}
