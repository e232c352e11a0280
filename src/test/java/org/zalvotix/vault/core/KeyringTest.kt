package org.zalvotix.vault.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KeyringTest {
    private val store = MemoryConnectorStore()
    private val k = Keyring.create(store, "main password", 1000)
    private val srv = ConnServer("a", "Home", listOf("https://home.example"), password = "old", sid = "s1")

    @Test fun createSealsIntoTheStoreAndNothingStoredOpensNothing() {
        assertTrue(store.text!!.startsWith("LVCONN2 "))
        assertTrue(k.servers.isEmpty())
        assertEquals(null to ConnectorProblem.DAMAGED, Keyring.open(MemoryConnectorStore(), "main password", 1000))
    }

    @Test fun nextPasswordIsWrittenFirstThenPromoted() {
        var changes = 0
        k.onChange = { changes++ }
        k.put(srv)
        k.setNext("a", "new")
        assertEquals("old", k.server("a")!!.password)
        assertEquals("new", k.server("a")!!.next)
        k.promote("a")
        assertEquals("new", k.server("a")!!.password)
        assertNull(k.server("a")!!.next)
        // Nothing written down: promoting again changes nothing.
        k.promote("a")
        assertEquals("new", k.server("a")!!.password)
        assertEquals(3, changes)
    }

    @Test fun aMergeKeepsTheNewerEdit() {
        k.put(srv)
        val older = k.data
        k.setPassword("a", "newer")
        assertFalse(k.mergeIn(older))
        assertEquals("newer", k.server("a")!!.password)
        val fresher = k.data.copy(servers = listOf(k.server("a")!!.copy(password = "latest", at = k.server("a")!!.at + 1)))
        assertTrue(k.mergeIn(fresher))
        assertEquals("latest", k.server("a")!!.password)
    }

    @Test fun recoveryKeyIsEnrolledInTheSealedHeader() {
        assertFalse(k.hasRecovery)
        val code = k.makeRecoveryKey()
        assertNotNull(Recovery.parse(code))
        assertTrue(k.hasRecovery)
        assertNotEquals("-", store.text!!.split(' ')[5])
    }

    @Test fun changingThePasswordSealsAgain() {
        val before = store.text
        k.changeMain("another password")
        assertEquals("another password", k.password)
        assertNotEquals(before, store.text)
    }

    @Test fun aPasswordChangeReachesTheBackup() {
        val copies = mutableListOf<String>()
        k.backup = object : ConnectorBackup {
            override fun get() = copies.lastOrNull()
            override fun put(sealed: String) = copies.add(sealed)
        }
        k.changeMain("another password")
        assertEquals(1, copies.size)
    }

    @Test fun preferMakesTheChosenDuplicateWin() {
        k.put(srv)
        k.put(srv.copy(id = "b"))
        val loser = k.superseded().single()
        assertTrue(k.prefer(loser))
        assertEquals(setOf("a", "b") - loser, k.superseded())
        assertFalse(k.prefer(loser))
    }

    @Test fun entryPickPrefersTheOnlyVaultWithTheMostItems() {
        assertEquals("b", EntryPick.choose("a", mapOf("a" to 0, "b" to 4, "c" to null)))
        assertNull(EntryPick.choose("a", mapOf("a" to 4, "b" to 4)))
        assertNull(EntryPick.choose("a", mapOf("a" to null, "b" to 0)))
    }
}
