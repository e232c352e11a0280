package org.zalvotix.admin.ui

import android.app.Activity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.zalvotix.Fresh
import org.zalvotix.ManagedServerRule
import org.zalvotix.ManagedServerRule.Companion.USER
import org.zalvotix.Taps.shows
import org.zalvotix.Taps.tap
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.Unlock
import org.zalvotix.admin.server.Inventory

// A server's Setup page, from the app's start, against the managed server's stand-in (stubs/sshserver):
// the control panel's tools (59), the relay's page (72), the server's checks (64) and a proposed
// change answered there (50). Setup opens from Server actions › Restart › "Fix first" on a server
// whose disk this phone can't unlock (no LibreVault here).
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SetupJobsTest {
    @get:Rule val stand = ManagedServerRule()
    private val c by lazy { Fresh.adminPastGates() }

    private fun setup(s: Server = stand.entry()): Activity =
        stand.page(c, s.copy(unlock = Unlock(host = "127.0.0.1", port = stand.server.port, user = USER))).also { a ->
            for (t in listOf("Server actions", "Restart", "Fix first")) tap(a, t)
            shows(a, "Setup")
        }

    // 59: on a server that runs the product's tools, the Control panel card's sign-in page asks for
    // LibreVault before the server is asked.
    @Test fun theControlPanelsSignInOpensFromSetup() {
        val a = setup(stand.entry().copy(runsZalvoTix = true))
        tap(a, "Sign-in details")
        tap(a, "Show the sign-in")
        shows(a, "LibreVault first")
    }

    // 72: with the relay among its apps, the relay card opens the relay's page, which reads the relay
    // with the product's tool, missing on the stand-in.
    @Test fun theRelayPageOpensFromSetup() {
        val a = setup(stand.entry().copy(apps = listOf("connect")))
        tap(a, "Manage the relay")
        shows(a, "The relay isn't answering")
        shows(a, "ZalvoTix isn't on this server.")
    }

    // 64: the Access card lists the server's checks; SSH keys opens its step's page.
    @Test fun theServersChecksOpenTheirStepFromSetup() {
        val a = setup()
        tap(a, "SSH keys")
        shows(a, "Which keys can log in to this server, and where each one lives.")
    }

    // 50: the look at the server runs the maker's script, which this host can't download, so the test
    // keeps the name the look reads; its step's Preview proposes the rename on Setup, and the yes runs it
    // on the stand-in, whose account can't rename the machine.
    @Test fun aRenameProposedOnSetupIsAnsweredThere() {
        val a = setup()
        val host = File("/proc/sys/kernel/hostname").readText().trim()
        c.adopt.inventory[c.servers.single().id] = Inventory.parse("""{"mode":"check","hostname":"$host"}""")!!
        tap(a, "Preview")
        shows(a, "Rename box to box-", part = true)
        tap(a, "Change the name")
        shows(a, "The server didn't take the new name", part = true)
        tap(a, "Close")
    }
}
