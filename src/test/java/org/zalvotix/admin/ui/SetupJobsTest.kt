package org.zalvotix.admin.ui

import android.app.Activity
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

// A server's Setup page, from the app's start, against the managed server's stand-in (stubs/sshserver):
// the control panel's tools (59), the relay's page (72) and the server's checks (64). Setup opens from
// Server actions › Restart › "Fix first" on a server whose disk this phone can't unlock (no LibreVault here).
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
}
