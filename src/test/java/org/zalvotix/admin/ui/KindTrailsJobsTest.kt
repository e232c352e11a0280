package org.zalvotix.admin.ui

import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.zalvotix.Fresh
import org.zalvotix.ManagedServerRule
import org.zalvotix.Taps.shows
import org.zalvotix.Taps.tap

// "Add a server" for backups (19) and for a mail relay (20) on a server the user has: the managed
// server's stand-in (stubs/sshserver), from the app's start through the installer's kind pages.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class KindTrailsJobsTest {
    @get:Rule val stand = ManagedServerRule()
    private val c by lazy { Fresh.adminPastGates() }

    // 19: the LibreBackup's installer is fetched from get.installer.example, which this host can't
    // reach; the fetch is piped into bash, which ends well on no input, so the step reads as
    // installed. Its set-up first keeps the passwords in LibreVault, which this host hasn't.
    @Test fun aLibreBackupOnAServerIHaveStopsAtKeepingItsPasswordsInLibreVault() {
        val a = stand.start(c)
        for (text in listOf("Add", "Backups", "Use a server I have", "box", "Install it")) tap(a, text)
        shows(a, "LibreBackup installed")
        tap(a, "Next")
        tap(a, "Set it up")
        shows(a, "Install LibreVault to keep passwords and keys.")
    }

    // 20: LibrePost runs inside ZalvoTix, whose installer (get.installer.example, run with sudo) stops
    // on this host; past it, the relay is named after a home server's mail domain, and no server has one.
    @Test fun aMailRelayOnAServerIHaveNeedsZalvoTixAndAHomeServersMailDomain() {
        val a = stand.start(c)
        for (text in listOf("Add", "Mail relay", "Use a server I have", "box", "Install it")) tap(a, text)
        shows(a, "The installer stopped (exit code 127). The terminal shows why.")
        tap(a, "Skip for now")
        shows(a, "No server in your list has a mail app and a domain yet.", part = true)
    }

    // 20 on a server this app put ZalvoTix on: its install page, done, is passed over (skipWhenDone).
    @Test fun aMailRelayOnAServerThatRunsZalvoTixFromHerePassesOverItsInstall() {
        val a = stand.start(c, stand.entry().copy(madeHere = listOf("install")))
        for (text in listOf("Add", "Mail relay", "Use a server I have", "box")) tap(a, text)
        shows(a, "No server in your list has a mail app and a domain yet.", part = true)
    }
}
