package org.zalvotix.admin.ui

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.zalvotix.Fresh
import org.zalvotix.Taps.shows
import org.zalvotix.Taps.tap
import org.zalvotix.Taps.type
import org.zalvotix.admin.app.VpnGate
import stubs.launcher.Launcher

// 93: the LibreVPN gate on a first run, from the app's start. Install fetches LibreVPN for the system's installer,
// which this host can't reach; the skip takes its phrase and is kept (the wrong phrase: AppShellTest).
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class LibreVpnGateJobsTest {
    @Test fun installFailsWithItsLineAndTheSkipIsKept() {
        val c = Fresh.admin()
        val a = Launcher.start("admin")
        tap(a, "Get started")
        tap(a, "Install LibreVPN", first = true)
        shows(a, "Couldn't download LibreVPN from apps.example. Check your connection and try again.")
        // Only LibreVault's own failed install opens the way in without it.
        assertFalse("Open without LibreVault for now" in Launcher.texts(a))
        tap(a, "Continue without LibreVPN")
        shows(a, "Invites can't connect this device")
        type(a, 0, " Skip LibreVPN ")
        tap(a, "Continue without it")
        assertEquals(VpnGate.State.SKIPPED, c.vpnGate)
        shows(a, "Install LibreVault")
        assertFalse("Continue without LibreVPN" in Launcher.texts(a))
        assertTrue(Fresh.admin().settings.libreVpnSkipped)
    }
}
