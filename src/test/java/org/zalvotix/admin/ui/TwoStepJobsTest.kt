package org.zalvotix.admin.ui

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.zalvotix.Fresh
import org.zalvotix.Taps.shows
import org.zalvotix.Taps.tap
import org.zalvotix.until
import stubs.launcher.Launcher

// From the app's start: Settings asks to check two-step sign-in at a linked company (Mullvad, whose
// number is checked by its shape alone); its Check leads to Companies, where "It's on" ticks it and the ask is gone.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class TwoStepJobsTest {
    @Test fun aCompanyTickedAsTwoStepOnIsNoLongerAsked() {
        Fresh.admin().providers.run {
            open("mullvad"); draft["account"] = "1234567890123456"; checkAndSave("mullvad")
            until("the check") { connectedIds.isNotEmpty() }
        }
        val c = Fresh.adminPastGates()
        val a = Launcher.start("admin")
        tap(a, "Settings, 2 things to do")
        shows(a, "1 company account: check two-step sign-in is on")
        tap(a, "Check")
        tap(a, "It's on")
        assertEquals(listOf("mullvad"), c.settings.companyTwoStep)
        tap(a, "Back")
        shows(a, "1 thing to do")
    }
}
