package org.zalvotix.admin.ui

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.zalvotix.Fresh
import org.zalvotix.Taps.button
import org.zalvotix.Taps.shows
import org.zalvotix.Taps.tap
import org.zalvotix.Taps.type
import org.zalvotix.admin.app.VpnGate
import androidx.compose.ui.semantics.SemanticsProperties
import stubs.launcher.Launcher

// 93: the LibreVPN gate on a first run, from the app's start. This host has no installer, so
// Install opens LibreVPN's download; the skip takes only its phrase.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class LibreVpnGateJobsTest {
    @Test fun installOpensTheDownloadAndTheSkipTakesItsPhrase() {
        val c = Fresh.admin()
        val a = Launcher.start("admin")
        tap(a, "Get started")
        tap(a, "Install LibreVPN", first = true)
        assertEquals("https://app.example/vpn", shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.dataString)
        tap(a, "Continue without LibreVPN")
        shows(a, "Invites can't connect this device")
        type(a, 0, "skip")
        assertTrue(SemanticsProperties.Disabled in button(a, "Continue without it")!!.config)
        type(a, 0, " Skip LibreVPN ")
        tap(a, "Continue without it")
        assertEquals(VpnGate.State.SKIPPED, c.vpnGate)
        // LibreVault still holds the app: its way in without it needs an install that failed.
        shows(a, "Install LibreVault")
        assertFalse("Continue without LibreVPN" in Launcher.texts(a))
        assertTrue(Fresh.admin().settings.libreVpnSkipped)
    }
}
