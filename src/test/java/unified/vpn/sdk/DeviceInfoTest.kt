/*
 * Checks the map that DeviceInfo.asMap builds from the context and DeviceIDProvider. It also
 * checks how device_id depends on a given id, the carrier prefix and the boolean flag.
 */
package unified.vpn.sdk

import java.util.Base64
import java.util.Locale
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DeviceInfoTest {

    private val context = RuntimeEnvironment.getApplication()
    private val provider = DeviceIDProvider(context, DeviceIdStorage(context))
    private val info = DeviceInfo.from(context, provider)

    /**
     * Unpadded standard Base64 of the text's UTF-8 bytes, the form device_id is expected in when
     * the flag is false.
     */
    private fun encoded(text: String) = Base64.getEncoder().withoutPadding().encodeToString(text.toByteArray())

    @Test
    fun asMapDescribesTheDevice() {
        val map = info.asMap(null, "c1", false)

        assertEquals(encoded("c1_" + provider.provide()), map["device_id"])
        assertEquals("android", map["device_type"])
        assertEquals(Locale.getDefault().country, map["country"])
        assertEquals(Locale.getDefault().language, map["locale"])
        assertEquals(TimeZone.getDefault().id, map["tz"])
    }

    @Test
    fun deviceIdIsWrappedOnceAndAGivenOneIsStored() {
        // With the flag true, device_id is the plain "c1_" plus id. After update(), the stored
        // value comes back as it is, with no prefix added.
        assertEquals("c1_" + provider.provide(), info.asMap(null, "c1", true)["device_id"])
        provider.update("c1-own")
        assertEquals("c1-own", info.asMap(null, "c1", true)["device_id"])

        // A given id "dev9" is used and also stored, so the next call with null still yields it.
        assertEquals(encoded("c1_dev9"), info.asMap("dev9", "c1", false)["device_id"])
        assertEquals(encoded("c1_dev9"), info.asMap(null, "c1", false)["device_id"])
    }
}
