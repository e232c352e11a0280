package org.zalvotix.admin.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.zalvotix.Fresh
import org.zalvotix.until

// The app's own settings and the permission rows.
@RunWith(RobolectricTestRunner::class)
class SettingsJobsTest {
    // A theme, the zoom snapped to its steps and clamped, and the dashboard at start are
    // kept across a restart. (Where links open is stopped: see the README.)
    @Test fun appearanceZoomAndTheDashboardAtStart() {
        val c = Fresh.admin()
        c.updateSettings(c.settings.copy(themePreset = "server"))
        c.setZoom(1.234f)
        assertEquals(1.25f, c.settings.uiScale)
        c.zoom(5f)
        c.pair.setDashboardAtStart(true)
        assertEquals(listOf<Any>("server", 2.0f, true),
            Fresh.admin().settings.let { listOf(it.themePreset, it.uiScale, it.dashboardAtStart) })
    }

    // The partner apps, neither there, each ask to be installed, and the phone's own rows
    // follow; asking for all leaves the apps to their own buttons, and LibreVault's installs it, whose
    // download this host can't reach.
    @Test fun permissionRows() {
        val c = Fresh.admin()
        val rows = c.permissionRows()
        assertEquals(listOf("librevpn" to "Install", "librevault" to "Install", "notifications" to "Allow", "mic" to "Allow",
            "battery" to "Allow", "install" to "Allow"), rows.map { it.id to it.button })
        assertTrue(rows.none { it.granted })
        var asked = false
        c.allowAll({ asked = true })
        assertTrue(asked)
        c.allowPermission("librevault") { assertFalse(it) }
        until("LibreVault's install") { c.partners.errorApp == "librevault" }
        var ran = false
        c.withPermission("camera") { ran = true }
        assertTrue(ran)
    }
}
