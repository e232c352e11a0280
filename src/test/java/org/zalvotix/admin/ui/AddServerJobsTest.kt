package org.zalvotix.admin.ui

import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.zalvotix.Fresh
import org.zalvotix.ManagedServerRule
import org.zalvotix.ManagedServerRule.Companion.PASSWORD
import org.zalvotix.ManagedServerRule.Companion.USER
import org.zalvotix.Taps
import org.zalvotix.admin.status.SshMode
import org.zalvotix.until
import stubs.launcher.Launcher

// "Add a server" from the admin app's start, through the installer's pages, against the managed
// server's stand-in (stubs/sshserver).
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AddServerJobsTest {
    @get:Rule val stand = ManagedServerRule()

    // 17, 49: Everything, a server I have, a plain one: an empty address is refused, the stand-in's is
    // kept and refuses the key this phone makes for its first check; the server's password puts that
    // key on (a wrong one is refused), and the read-only look needs the maker's server script, which
    // this host can't download.
    @Test fun aPlainServerIsAddedByItsAddressAndLookedAt() {
        // A user past the first run: the terms agreed to, the intro seen, LibreVPN skipped.
        val c = Fresh.adminPastGates()
        val a = Launcher.start("admin")
        Taps.tap(a, "Get started")
        Taps.tap(a, "Everything")
        Taps.tap(a, "Use a server I have")
        Taps.tap(a, "Connect a plain server")
        Taps.tap(a, "Save")
        Taps.shows(a, "Enter the server's address: a name or an IP address.")
        Taps.type(a, 0, "127.0.0.1")
        Taps.type(a, 1, USER)
        Taps.type(a, 2, stand.server.port.toString())
        Taps.type(a, 3, "box")
        Taps.tap(a, "Save")
        Taps.shows(a, "Look at the server")
        val s = c.servers.single()
        assertEquals(listOf("box", "127.0.0.1", USER), listOf(s.name, s.host, s.sshUser))
        // The page checks the new server, which doesn't know this phone's key yet.
        Taps.shows(a, "Add this device's key")
        Taps.type(a, 0, "wrong")
        Taps.tap(a, "Add the key")
        Taps.shows(a, "That password did not log in. Check the display name and the host key, then try again.")
        Taps.type(a, 0, PASSWORD)
        Taps.tap(a, "Add the key")
        until("the check with the key on") { Launcher.settle(100); c.sshMode[s.id] == SshMode.OK }
        Taps.tap(a, "Look")
        Taps.shows(a, "Couldn't download ZalvoTix's server script from vendor.example.")
        assertEquals("look", c.installer.page)
    }
}
