package org.zalvotix.admin.transfer

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import org.zalvotix.admin.model.Library
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.JvmCrypto

class TransferTest {
    @Test fun exportThenImportWithThePassphrase() {
        val lib = Library(servers = listOf(Server("a", "web", host = "203.0.113.7"), Server("b", "db")))
        val text = Transfer.export(JvmCrypto, lib, mapOf("ssh:a" to "secret"), "correct horse")
        val p = Transfer.parse(text)
        assertEquals(mapOf("ssh:a" to "secret"), Transfer.openSecrets(JvmCrypto, p, "correct horse"))
        assertThrows(IllegalArgumentException::class.java) { Transfer.openSecrets(JvmCrypto, p, "wrong") }
        // The library on the other side keeps its own servers; the file's update them by id or are added.
        val there = Library(servers = listOf(Server("b", "old db"), Server("c", "mail")))
        assertEquals(listOf("db", "mail", "web"), Transfer.merge(there, p.file).servers.map { it.name })
        assertFalse(Transfer.parse(Transfer.export(JvmCrypto, lib, emptyMap(), null)).hasSecrets)
        assertThrows(IllegalArgumentException::class.java) { Transfer.export(JvmCrypto, lib, mapOf("k" to "v"), "") }
    }
}
