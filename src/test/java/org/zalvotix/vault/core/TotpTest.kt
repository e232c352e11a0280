package org.zalvotix.vault.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TotpTest {
    // RFC 6238 appendix B: the SHA1 key "12345678901234567890" at T=59 gives 94287082.
    @Test fun rfcVectorThroughOtpauthUri() {
        val t = Totp.parse("otpauth://totp/x?secret=GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ&digits=8")!!
        assertEquals("94287082", t.code(59))
        assertEquals(1, t.secondsLeft(59))
    }

    @Test fun hotpAndOtherSchemesAreRefused() {
        assertNull(Totp.parse("otpauth://hotp/x?secret=GEZDGNBV"))
        assertNull(Totp.parse("https://example.org/GEZDGNBV"))
    }
}
