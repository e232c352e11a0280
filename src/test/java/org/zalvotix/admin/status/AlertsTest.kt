package org.zalvotix.admin.status

import org.junit.Assert.assertEquals
import org.junit.Test
import org.zalvotix.admin.app.NotifyPreset
import org.zalvotix.admin.model.Reach

class AlertsTest {
    private fun snap(reach: Reach, disk: Int = 10) =
        Snap(reach, ServerStatus(disks = listOf(DiskUse("/", disk, 100, disk.toLong()))), SshMode.OK)

    @Test fun onlyAChangeRaisesAnAlert() {
        val kinds = { a: Snap?, b: Snap -> Alerts.diff("box", a, b).map { it.kind } }
        assertEquals(listOf(AlertKind.OFFLINE), kinds(snap(Reach.ONLINE), snap(Reach.UNREACHABLE)))
        assertEquals(emptyList<AlertKind>(), kinds(snap(Reach.UNREACHABLE), snap(Reach.UNREACHABLE)))
        assertEquals(listOf(AlertKind.BACK_ONLINE), kinds(snap(Reach.UNREACHABLE), snap(Reach.ONLINE)))
        assertEquals(listOf(AlertKind.DISK_FULL), kinds(null, snap(Reach.ONLINE, 95)))
        assertEquals(emptyList<AlertKind>(), kinds(snap(Reach.ONLINE, 91), snap(Reach.ONLINE, 95)))
    }

    @Test fun mutesReadBackAsTheirPreset() {
        assertEquals(NotifyPreset.PROBLEMS, NotifyPreset.of(NotifyPreset.PROBLEMS.off()!! + "no-such-kind"))
        assertEquals(NotifyPreset.EVERYTHING, NotifyPreset.of(emptyList()))
        assertEquals(NotifyPreset.CUSTOM, NotifyPreset.of(listOf(AlertKind.OFFLINE.key)))
    }
}
