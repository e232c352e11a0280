package org.zalvotix.vault.ui

import androidx.compose.runtime.MutableState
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
import org.zalvotix.until
import org.zalvotix.vault.core.Access
import org.zalvotix.vault.core.Kind
import org.zalvotix.vault.core.VaultItem
import stubs.launcher.Launcher

// Joining your own account, past its offer. The offer comes from the ZalvoTix app's server list, which this host's link can't
// read (README), so the test puts in the prompt that list would give for the joined server; Home offers it.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class JoinAccountTest {
    @get:Rule val rule = VaultServerRule()

    // A wrong master password changes nothing; the right one moves the server's keys into the person's own
    // account, which the server's entry in the Keyring then signs in to.
    @Test fun theServersKeysMoveIntoTheOwnAccountOnlyWithItsPassword() {
        val (m, v) = rule.joined()
        m.save(v, VaultItem("", Kind.ROOT, "web root", secret = "root pw"))
        m.save(v, VaultItem("", Kind.NOTE, "Memo", notes = "not a server's"))
        idle(m)
        v.vault.otherAccount("ann@example.org").create("Ann's master password 7")
        // The prompt checkJoin makes from that list (its setter is the model's own).
        @Suppress("UNCHECKED_CAST")
        (VaultModel::class.java.getDeclaredField("joinPrompt\$delegate").apply { isAccessible = true }.get(m)
            as MutableState<VaultModel.JoinPrompt?>).value = VaultModel.JoinPrompt(v.conn.id, v.name, "ann@example.org")

        val a = Launcher.start("vault")
        tap(a, "Move ${v.name} into your own account")
        type(a, 1, "not it")
        tap(a, "Move my server keys")
        shows(a, "That is not the master password for ann@example.org. Nothing was changed.", part = true)
        assertTrue(rule.server.accounts["ann@example.org"]!!.ciphers.isEmpty())

        type(a, 1, "Ann's master password 7")
        tap(a, "Move my server keys")
        until { m.joinNotice != null }
        assertEquals("Everything is in your own account now.", m.joinNotice)
        assertEquals(1, rule.server.accounts["ann@example.org"]!!.ciphers.size)
        assertEquals("ann@example.org", m.keyring!!.server(v.conn.id)!!.email)
        val moved = m.serverView(v.conn.id)!!
        assertTrue(moved.access is Access.Opened)
        assertEquals(listOf(Kind.ROOT to "root pw"), moved.items.map { it.kind to it.secret })
        assertTrue((m.screen as Screen.Server).id == v.conn.id)
    }
}
