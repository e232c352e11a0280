package org.zalvotix.admin.ui

import org.junit.Assert.assertEquals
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
import org.zalvotix.Taps.type
import org.zalvotix.admin.model.newId
import org.zalvotix.admin.vpn.DevicePeer
import org.zalvotix.admin.vpn.VpnDevice
import org.zalvotix.admin.vpn.Wg

// The server page's section cards (108), its security review where the overview's changes chip leads
// (62, no test), and the note of a clashing private network (95), from the app's start against the stand-in.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ServerSectionsJobsTest {
    @get:Rule val stand = ManagedServerRule()
    private val c by lazy { Fresh.adminPastGates() }

    // 108: the Costs card opens the server's costs, where a line of one's own is added.
    @Test fun aCostIsAddedOnTheCostsSectionItsCardOpens() {
        val a = stand.page(c)
        tap(a, "Costs", first = true)
        tap(a, "Add")
        type(a, 0, "Backup storage")
        type(a, 1, "4.99")
        tap(a, "Save")
        shows(a, "Backup storage")
        assertEquals(listOf("Backup storage"), c.costs.linesFor(c.servers.single()).map { it.label })
    }

    // 95: two servers that this phone reaches through one private range clash; New range asks first.
    // The move runs the server's own tool, stopped at admin/app/HealthHub.kt:415.
    @Test fun aClashingRangeIsNotedAndNewRangeAsksFirst() {
        val s = stand.entry()
        val other = stand.entry("box2")
        c.upsert(other)
        val peers = listOf(s, other).map { DevicePeer(it.id, "phone", "10.8.0.7", Wg.generate(c.p.crypto).publicKey, "127.0.0.1:51820", allowedIps = "10.8.0.0/24") }
        c.devices.replace(VpnDevice(newId(), "phone", publicKey = Wg.generate(c.p.crypto).publicKey, peers = peers))
        val a = stand.page(c, s)
        shows(a, "Its private network (10.8.0.0/24) overlaps box2. One of them won't work.")
        tap(a, "New range")
        shows(a, "Move its private network")
    }
}
