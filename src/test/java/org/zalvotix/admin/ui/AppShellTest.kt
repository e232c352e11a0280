package org.zalvotix.admin.ui

import androidx.compose.ui.semantics.SemanticsProperties
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.zalvotix.Fresh
import org.zalvotix.Taps.allow
import org.zalvotix.Taps.button
import org.zalvotix.Taps.shows
import org.zalvotix.Taps.tap
import org.zalvotix.Taps.type
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.VpnGate
import org.zalvotix.admin.model.ProviderAccount
import org.zalvotix.admin.model.Server
import stubs.launcher.Launcher

// The admin app's shell, from its start: the notice line, the terms gate and a first run through the intro.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AppShellTest {
    // An action's outcome shows at the bottom and goes when tapped.
    @Test fun aNoticeShowsAndGoesWhenTapped() {
        val c = Fresh.adminPastGates()
        val a = Launcher.start("admin")
        c.checkAccount(ProviderAccount("a1", "Work"))
        tap(a, "Save the three codes first.")
        assertNull(c.notice)
        assertFalse("Save the three codes first." in Launcher.texts(a))
    }

    // A user with a server who hasn't agreed meets the terms first; agreeing opens the app.
    @Test fun theTermsGateHoldsAUserWithServers() {
        val c = Fresh.admin()
        c.upsert(Server("s1", "web"))
        val a = Launcher.start("admin")
        shows(a, "Terms of use")
        tap(a, "I agree to the terms")
        tap(a, "Continue")
        assertFalse(c.termsGate)
        assertFalse("Terms of use" in Launcher.texts(a))
    }

    // A first run, as a user goes: past the welcome, LibreVPN skipped with its phrase alone, LibreVault's install
    // failing here (its download can't be reached) and the app opened without it, notifications allowed, through the
    // intro to its first screen and its terms.
    @Test fun aFirstRunGoesThroughTheIntroIntoTheApp() {
        val c = Fresh.admin()
        val a = Launcher.start("admin")
        assertEquals(Controller.IntroStage.WELCOME, c.introStage)
        tap(a, "Get started")
        tap(a, "Continue without LibreVPN")
        type(a, 0, "skip")
        assertTrue(SemanticsProperties.Disabled in button(a, "Continue without it")!!.config)
        type(a, 0, VpnGate.SKIP_PHRASE)
        tap(a, "Continue without it")
        assertFalse("Open without LibreVault for now" in Launcher.texts(a))
        tap(a, "Install LibreVault")
        shows(a, "Couldn't download LibreVault from apps.example. Check your connection and try again.")
        tap(a, "Open without LibreVault for now")
        tap(a, "Allow all")
        allow(a)
        tap(a, "Continue")
        tap(a, "Skip")
        tap(a, "Continue")
        assertEquals(Controller.IntroStage.NONE, c.introStage)
        // The app's first screen welcomes a user, who agrees to the terms before "Get started" adds a server.
        tap(a, "I agree to the Terms of use and Privacy")
        tap(a, "Get started")
        assertFalse(c.termsNeeded)
        shows(a, "Everything")
    }
}
