/*
 * Checks how KeyBank.add treats the passphrase map when a saved key is found again: an entry of
 * true sets the flag, an entry of null puts it back to unknown, and a key with no entry keeps what
 * was known.
 */
package org.zalvotix.admin.bank

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class KeyBankTest {
    private val key = PubKey("ssh-ed25519", "AAAAC3NzaC1lZDI1NTE5AAAAIOk", "me@pc", "SHA256:abc", 256)

    @Test fun aKeyFoundAgainWithAnUnreadablePrivateHalfGoesBackToUnknown() {
        val first = KeyBank.add(emptyList(), "pc:d1:~/.ssh/id_ed25519", listOf(key), 1L, mapOf(key.fp to true))
        assertEquals(true, first.single().passphrase)
        val again = KeyBank.add(first, "pc:d1:~/.ssh/id_ed25519", listOf(key), 2L, mapOf(key.fp to null))
        assertNull(again.single().passphrase)
        // A key not named in the map keeps what was known.
        assertEquals(true, KeyBank.add(first, "pc:d2", listOf(key), 3L).single().passphrase)
    }
}
