package org.zalvotix.vault.ui

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.zalvotix.Taps.shows
import org.zalvotix.Taps.tap
import org.zalvotix.Taps.type
import org.zalvotix.vault.VaultServerRule
import org.zalvotix.vault.VaultServerRule.Companion.idle
import org.zalvotix.vault.core.Kind
import org.zalvotix.vault.core.VaultItem
import stubs.launcher.Launcher

// Delete everything on a server's vault, from its screen's menu, against the stand-in.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DeleteAllJobsTest {
    @get:Rule val rule = VaultServerRule()

    // The entries ZalvoTix made (a root password here) stay unless their switch is on.
    @Test fun deleteEverythingButTheEntriesZalvoTixMade() {
        val (m, v) = rule.joined()
        m.save(v, VaultItem("", Kind.LOGIN, "Shop", secret = "pw-1", username = "ann"))
        m.save(v, VaultItem("", Kind.ROOT, "web1 root", secret = "pw-2"))
        m.createFolder(v, "Work")
        // A refresh files the root password, under its group's name, in that group's folder.
        m.refresh(v)
        idle(m)
        val a = Launcher.start("vault")
        tap(a, "Home")
        tap(a, "More for this server")
        tap(a, "Delete everything")
        shows(a, "1 entry that ZalvoTix made for Home stay.")
        // The page's search field comes first, the sheet's confirmation after it.
        type(a, 1, "DELETE")
        tap(a, "Delete everything")
        shows(a, "Deleted 1 entry and 2 folders.")
        tap(a, "Close")
        val account = rule.server.accounts.values.single()
        assertEquals(1, account.ciphers.size)
        assertTrue(account.folders.isEmpty())
        assertEquals(listOf(Kind.ROOT), v.items.map { it.kind })
    }

    // A server that stops answering stops the wipe; while it is known to be down, none starts.
    @Test fun aServerThatStopsAnsweringStopsTheWipe() {
        val (m, v) = rule.joined()
        m.save(v, VaultItem("", Kind.LOGIN, "Shop", secret = "pw-1"))
        idle(m)
        rule.server.close()
        m.deleteEverything(v, serverItems = false, folders = true)
        idle(m)
        assertEquals("Stopped: Home stopped answering. What was deleted stays deleted. Try again when it answers.", v.wipeResult)
        m.deleteEverything(v, serverItems = false, folders = true)
        assertEquals("Can't reach Home right now. Everything is deleted on the server, so try again when it answers.", v.wipeResult)
        assertEquals(listOf("Shop"), v.items.map { it.name })
    }
}
