/*
 * Tests setting up the Keyring and changing its password and a server's password. The first test
 * drives the screens through Launcher from a fresh vault, and types a refused password before a
 * good one. The second test calls the model directly on a vault joined by VaultServerRule. Each
 * change is followed by idle(m) before its notice and Keyring are read.
 */
package org.zalvotix.vault.ui

import androidx.compose.ui.semantics.SemanticsProperties
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.zalvotix.Fresh
import org.zalvotix.Taps.button
import org.zalvotix.Taps.tap
import org.zalvotix.Taps.type
import org.zalvotix.vault.VaultServerRule
import org.zalvotix.vault.VaultServerRule.Companion.KEYRING
import org.zalvotix.vault.VaultServerRule.Companion.idle
import org.zalvotix.until
import org.zalvotix.vault.core.Access
import org.zalvotix.vault.core.Open
import stubs.launcher.Launcher

// The Keyring set up from the first screen, and its password and a server's changed.
// A sandbox of its own (native graphics): in a sandbox where another test had drawn first, taps here were not redrawn.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class KeyringJobsTest {
    @get:Rule val rule = VaultServerRule()

    @Test fun setUpTheKeyringAfterAPasswordItRefuses() {
        val m = Fresh.vault()
        val a = Launcher.start("vault")
        tap(a, "I'm new to LibreVault")
        tap(a, "Set up new anyway")
        type(a, 0, "tooshort")
        assertTrue("Use a stronger password." in Launcher.texts(a))
        // Only the refused password has been typed at this point, so the button is still disabled.
        // It is tapped only after both fields hold KEYRING.
        assertTrue(SemanticsProperties.Disabled in button(a, "Set up my Keyring")!!.config)
        type(a, 0, KEYRING)
        type(a, 1, KEYRING)
        tap(a, "Set up my Keyring")
        // The test polls for the Keyring with until, rather than reading it right after the tap.
        until { m.keyring != null }
        assertEquals(KEYRING, m.keyring!!.password)
    }

    @Test fun changeTheKeyringPasswordAndAServersPassword() {
        val (m, v) = rule.joined()
        m.changeMain("Another Keyring password 5")
        idle(m)
        assertEquals("Keyring password changed.", m.notice)
        assertEquals("Another Keyring password 5", m.keyring!!.password)
        // The old password is saved before the change, so that the line below can show the server
        // refusing it afterwards.
        val old = m.keyring!!.server(v.conn.id)!!.password!!
        m.changeServerPassword(v, "A new vault password 6")
        idle(m)
        val shown = m.serverView(v.conn.id)!!
        assertEquals("Changed. The LibreVault Keyring has the new one.", shown.note)
        assertEquals("A new vault password 6", m.keyring!!.server(v.conn.id)!!.password)
        // The server now takes the new password only.
        assertEquals(Open.WrongPassword, shown.vault.open(old))
        assertTrue(shown.vault.open("A new vault password 6") is Open.Online)
        // After the change, the server's Keyring entry has no next value, and its access is still
        // Opened.
        assertNull(m.keyring!!.server(v.conn.id)!!.next)
        assertTrue(shown.access is Access.Opened)
    }
}
