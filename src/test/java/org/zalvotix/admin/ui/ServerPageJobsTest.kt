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
import org.zalvotix.admin.model.EnrolledDevice

// The server page's parts, from the app's start, against the managed server's stand-in
// (stubs/sshserver): Get me back in (76), a first run's plan (115) and asking another device to
// refresh its SSH key (53).
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ServerPageJobsTest {
    @get:Rule val stand = ManagedServerRule()
    private val c by lazy { Fresh.adminPastGates() }
    private val s by lazy { stand.entry() }

    // 76: box has had a key of its own (its fingerprint kept), but neither that key nor this phone's is
    // on the stand-in, so it doesn't let this phone in. The overview's card says what it checked, and
    // its way in opens the recovery card.
    @Test fun getMeBackInShowsWhatWasCheckedAndTheWayIn() {
        val a = stand.page(c, s.copy(keyFp = "SHA256:" + "A".repeat(43)), keyed = false)
        shows(a, "Can't get in from this phone")
        shows(a, "It answers")
        shows(a, "This phone's key isn't accepted")
        tap(a, "Recover this server")
        shows(a, "Get back into box")
    }

    // 115: a first run, begun as pairing begins it, covers the page with its plan, which reads ready
    // once the server answers and this phone signs in, and a few seconds later gives the page back.
    @Test fun aFirstRunCoversThePageWithItsPlanUntilReady() {
        val a = stand.page(c, s)
        c.firstRun.begin(s.id, expectNetwork = false)
        shows(a, "box is ready on this phone")
        shows(a, "Signed in")
        shows(a, "Server actions")
    }

    // 53: the SSH keys page, opened from Settings' "Servers and keys", asks another device on this
    // account to refresh its key; the card then shows it waiting.
    @Test fun anotherDeviceIsAskedToRefreshItsSshKey() {
        c.updateSettings(c.settings.copy(enrolled = listOf(EnrolledDevice("laptop", "Laptop", "linux", at = c.p.now()))))
        val a = stand.start(c, s)
        // Notifications aren't allowed yet on a new phone: Settings counts that.
        tap(a, "Settings, 1 thing to do")
        tap(a, "Servers and keys")
        tap(a, "box")
        tap(a, "Ask to refresh")
        tap(a, "Ask")
        shows(a, "SSH key: Waiting for Laptop")
        shows(a, "Asked Laptop to refresh its SSH key. It does it the next time its app runs.")
    }
}
