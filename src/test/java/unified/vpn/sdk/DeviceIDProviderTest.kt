/*
 * Checks that DeviceIDProvider returns a persisted id that stays the same across instances until
 * update() replaces it.
 */
package unified.vpn.sdk

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DeviceIDProviderTest {

    @Test
    fun providesAStoredHashedIdUntilUpdated() {
        val context = RuntimeEnvironment.getApplication()
        val provider = DeviceIDProvider(context, DeviceIdStorage(context))

        val id = provider.provide()

        // 128 lowercase hex characters, the length of a SHA-512 digest in hex; the id also serves
        // as the failure message.
        assertTrue(id, id.matches(Regex("[0-9a-f]{128}")))
        // A fresh provider over the same preferences must return the same id, so the id is stored
        // and not regenerated.
        assertEquals(id, DeviceIDProvider(context, DeviceIdStorage(context)).provide())
        provider.update("x")
        assertEquals("x", provider.provide())
    }
}
