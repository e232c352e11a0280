package org.zalvotix.vault

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.keystore.FakeAndroidKeyStore

@RunWith(RobolectricTestRunner::class)
class PinKeystoreTest {
    @Test fun aWrappedSealOpensOnlyUnchanged() {
        FakeAndroidKeyStore.install()
        val wrapped = PinKeystore.wrap("lvpass sealed text")
        assertFalse(wrapped.contains("sealed"))
        assertEquals("lvpass sealed text", PinKeystore.unwrap(wrapped))
        val parts = wrapped.split(' ')
        val bent = parts[2].toCharArray().also { it[0] = if (it[0] == 'A') 'B' else 'A' }.concatToString()
        assertFalse(runCatching { PinKeystore.unwrap("${parts[0]} ${parts[1]} $bent") }.isSuccess)
    }
}
