package org.zalvotix.admin.app

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import java.time.Instant
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.zalvotix.Fresh
import org.zalvotix.Taps.shows
import org.zalvotix.Taps.tap
import org.zalvotix.admin.model.ManagedDomain
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.vpn.VpnDevice
import stubs.launcher.Launcher

// Cost lines with their reminders, and tying loose domains and costs to servers.
@RunWith(RobolectricTestRunner::class)
class CostsJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private fun shade() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        .allNotifications.map { it.extras.getCharSequence("android.title").toString() to it.extras.getCharSequence("android.text").toString() }

    // A cost of your own on a server, its reminder once as the renewal nears, and removed.
    @Test fun costLinesAndRenewalReminders() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val c = Fresh.admin()
        c.upsert(Server("s1", "web"))
        val tomorrow = Instant.ofEpochMilli(c.p.now()).atZone(ZoneOffset.UTC).toLocalDate().plusDays(1).toString()
        val box = c.costs.newEntry("s1").copy(label = "Storage box", amount = 4.0, renews = tomorrow, autoRenew = false)
        c.costs.save(box)
        assertEquals(listOf(1), c.costs.linesFor(c.servers[0]).map { it.daysLeft })
        c.costs.remind()
        c.costs.remind()
        assertEquals(listOf("Storage box ends tomorrow" to "Open its Costs to see what is coming up. It will NOT renew by itself."), shade())
        c.costs.link(box.key, null)
        assertEquals(listOf(box.key), c.unlinkedCosts().map { it.key })
        c.costs.remove(box.key)
        assertTrue(c.costs.lines().isEmpty())
    }

    // A loose domain is homed on a server and taken off again, then left alone; a loose cost
    // is left alone or linked.
    @Test fun linkUnlinkOrLeaveAlone() {
        val c = Fresh.admin()
        c.upsert(Server("s1", "web"))
        c.updateSettings(c.settings.copy(domains = listOf(ManagedDomain("example.org"))))
        c.costs.save(c.costs.newEntry().copy(key = "manual:vpn", label = "VPN"))
        assertEquals(2, c.unlinkedCount())
        c.domains.link("example.org", "s1")
        assertEquals("s1", c.domains.homeOf("example.org")?.id)
        c.domains.link("example.org", null)
        assertEquals(listOf("example.org"), c.unlinkedDomains().map { it.name })
        c.leaveAlone("domain:example.org")
        c.leaveAlone("cost:manual:vpn")
        assertEquals(0, c.unlinkedCount())
        c.costs.link("manual:vpn", "s1")
        assertEquals(listOf("VPN"), c.costs.linesFor(c.servers[0]).map { it.label })
    }

    // From the app's start: a device on no server is set aside by its "Not on a server" choice on
    // Settings › Not linked to a server, as a domain or a cost is.
    @Test @Config(qualifiers = "w411dp-h891dp")
    fun aDeviceOnNoServerIsLeftAloneFromTheUnlinkedPage() {
        val c = Fresh.adminPastGates()
        c.devices.save(listOf(VpnDevice("d1", "Laptop", publicKey = "key")))
        val a = Launcher.start("admin")
        for (text in listOf("Settings, 2 things to do", "Not linked to a server", "Pick server", "Not on a server")) tap(a, text)
        shows(a, "Everything is linked")
        assertTrue("device:d1" in c.settings.leftAlone)
    }
}
