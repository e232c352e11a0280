package org.zalvotix.admin.ui

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.zalvotix.Fresh
import org.zalvotix.Taps.shows
import org.zalvotix.Taps.tap
import org.zalvotix.admin.app.Screen
import org.zalvotix.admin.app.WStep
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.WizardResume
import stubs.launcher.Launcher

// From the app's start: a reinstall that stopped part way (its checkpoint kept in the settings) shows
// as a row on the servers list, and Resume carries the set-up on at the reinstall.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class InterruptedSetupJobsTest {
    @Test fun anInterruptedReinstallIsResumedFromItsRow() {
        val c = Fresh.adminPastGates()
        c.upsert(Server("s1", "web"))
        c.updateSettings(c.settings.copy(wizardResume = WizardResume("s1", step = "REINSTALL")))
        val a = Launcher.start("admin")
        shows(a, "Stopped during the reinstall")
        tap(a, "Resume")
        assertEquals(Screen.Wizard to WStep.REINSTALL, c.screen to c.wizard.step)
        assertEquals("web", c.wizard.serverName)
    }
}
