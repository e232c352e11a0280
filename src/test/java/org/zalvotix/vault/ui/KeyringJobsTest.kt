package org.zalvotix.vault.ui

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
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
import org.zalvotix.vault.VaultServerRule
import org.zalvotix.vault.VaultServerRule.Companion.KEYRING
import org.zalvotix.vault.VaultServerRule.Companion.idle
import org.zalvotix.until
import org.zalvotix.vault.core.Access
import org.zalvotix.vault.core.Open
import stubs.launcher.Launcher

// Jobs 119 and 130: the Keyring set up from the first screen, and its password and a server's changed.
// A sandbox of its own (native graphics): in a sandbox where another test had drawn first, taps here were not redrawn.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class KeyringJobsTest {
    @get:Rule val rule = VaultServerRule()

    private fun nodes(a: Activity): List<SemanticsNode> {
        fun views(v: View): List<View> =
            listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
        fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::all)
        return views(a.window.decorView).filterIsInstance<RootForTest>().flatMap { all(it.semanticsOwner.rootSemanticsNode) }
    }

    /** The tappable node that reads [text]. */
    private fun button(a: Activity, text: String): SemanticsNode? = nodes(a).lastOrNull {
        SemanticsActions.OnClick in it.config && it.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text == text } == true
    }

    /** Taps [text] once it shows and is enabled (a button waits while the vault is busy). */
    private fun tap(a: Activity, text: String) {
        until { Launcher.settle(100); button(a, text)?.config?.contains(SemanticsProperties.Disabled) == false }
        button(a, text)!!.config[SemanticsActions.OnClick].action!!.invoke()
        Launcher.settle(500)
    }

    private fun type(a: Activity, field: Int, text: String) {
        nodes(a).filter { SemanticsActions.SetText in it.config }[field].config[SemanticsActions.SetText].action!!
            .invoke(AnnotatedString(text))
        Launcher.settle(500)
    }

    @Test fun setUpTheKeyringAfterAPasswordItRefuses() {
        val m = Fresh.vault()
        val a = Launcher.start("vault")
        tap(a, "I'm new to LibreVault")
        tap(a, "Set up new anyway")
        type(a, 0, "tooshort")
        assertTrue("Use a stronger password." in Launcher.texts(a))
        assertTrue(SemanticsProperties.Disabled in button(a, "Set up my Keyring")!!.config)
        type(a, 0, KEYRING)
        type(a, 1, KEYRING)
        tap(a, "Set up my Keyring")
        until { m.keyring != null }
        assertEquals(KEYRING, m.keyring!!.password)
    }

    @Test fun changeTheKeyringPasswordAndAServersPassword() {
        val (m, v) = rule.joined()
        m.changeMain("Another Keyring password 5")
        idle(m)
        assertEquals("Keyring password changed.", m.notice)
        assertEquals("Another Keyring password 5", m.keyring!!.password)
        val old = m.keyring!!.server(v.conn.id)!!.password!!
        m.changeServerPassword(v, "A new vault password 6")
        idle(m)
        val shown = m.serverView(v.conn.id)!!
        assertEquals("Changed. The LibreVault Keyring has the new one.", shown.note)
        assertEquals("A new vault password 6", m.keyring!!.server(v.conn.id)!!.password)
        // The server now takes the new password only.
        assertEquals(Open.WrongPassword, shown.vault.open(old))
        assertTrue(shown.vault.open("A new vault password 6") is Open.Online)
        assertNull(m.keyring!!.server(v.conn.id)!!.next)
        assertTrue(shown.access is Access.Opened)
    }
}
