package org.zalvotix.admin.qr

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class QrTest {
    @Test fun inviteLinkBecomesAReadableSquare() {
        val code = Qr.encode("https://example.org/join#k=0123456789abcdef".encodeToByteArray(), Qr.Ecc.L)
        // Versions grow by 4 modules from 21.
        assertEquals(0, (code.size - 21) % 4)
        // The three finder patterns: dark corners, with the light ring one module in.
        for ((x, y) in listOf(0 to 0, code.size - 7 to 0, 0 to code.size - 7)) {
            assertTrue(code.dark(x, y))
            assertFalse(code.dark(x + 1, y + 1))
            assertTrue(code.dark(x + 3, y + 3))
        }
    }

    @Test fun moreErrorCorrectionNeedsMoreModules() {
        val text = "WG config: PrivateKey = aGVsbG8gd29ybGQgaGVsbG8gd29ybGQgaGVsbG8="
        assertTrue(Qr.encodeLatin1(text, Qr.Ecc.H).size > Qr.encodeLatin1(text, Qr.Ecc.L).size)
    }
}
