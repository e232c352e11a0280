package org.zalvotix.admin.ui

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.zalvotix.Fresh
import org.zalvotix.Taps.shows
import org.zalvotix.Taps.tap
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.ProviderAccount
import org.zalvotix.admin.model.Server
import stubs.launcher.Launcher

// The admin app's shell, from its start: the notice line, the terms gate and the intro.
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

    // A first run opens on the intro's welcome, whose "Get started" walks on.
    @Test fun theIntroShowsOnAFirstRun() {
        val c = Fresh.admin()
        val a = Launcher.start("admin")
        assertEquals(Controller.IntroStage.WELCOME, c.introStage)
        tap(a, "Get started")
        Launcher.settle(2_000)
        assertFalse(c.introStage == Controller.IntroStage.WELCOME)
    }
}
