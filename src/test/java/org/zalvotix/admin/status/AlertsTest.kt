package org.zalvotix.admin.status

import org.junit.Assert.assertEquals
import org.junit.Test
import org.zalvotix.admin.model.Reach

class AlertsTest {
    private fun snap(reach: Reach, st: ServerStatus? = null, ssh: SshMode = SshMode.OK, busy: Boolean = false) =
        Snap(reach, st, ssh, busy, if (busy) "ffmpeg" else null)

    @Test fun onlyChangesAreRaised() {
        val full = ServerStatus(disks = listOf(DiskUse("/", 95, 0, 0)))
        assertEquals(emptyList<Alert>(), Alerts.diff("web", null, snap(Reach.UNREACHABLE)))
        val down = Alerts.diff("web", snap(Reach.ONLINE), snap(Reach.UNREACHABLE))
        assertEquals(listOf(AlertKind.OFFLINE), down.map { it.kind })
        val back = Alerts.diff("web", snap(Reach.WAITING_UNLOCK), snap(Reach.ONLINE, full, SshMode.KEY_LOCKED, busy = true))
        assertEquals(listOf(AlertKind.BACK_ONLINE, AlertKind.DISK_FULL, AlertKind.KEY_LOCKED, AlertKind.BUSY), back.map { it.kind })
        assertEquals("web: disk 95% full", back[1].title)
        assertEquals("Mostly ffmpeg.", back[3].body)
        assertEquals(emptyList<Alert>(), Alerts.diff("web", snap(Reach.ONLINE, full), snap(Reach.ONLINE, full)))
    }

    @Test fun busyNeedsTheWholeWindow() {
        fun s(at: Long, pct: Int) = CpuSample(at, pct, null, null, "java")
        var h = emptyList<CpuSample>()
        for (at in listOf(0L, 60_000L, 120_000L)) h = Busy.keep(h, s(at, 95))
        assertEquals(true, Busy.sustained(h, 120_000L, 90_000L))
        assertEquals(false, Busy.sustained(h.drop(1), 120_000L, 90_000L))
        assertEquals(false, Busy.sustained(Busy.keep(h, s(180_000L, 20)), 180_000L, 90_000L))
        assertEquals(listOf(60_000L, 120_000L, Busy.KEEP_MS + 60_000L), Busy.keep(h, s(Busy.KEEP_MS + 60_000L, 1)).map { it.at })
    }
}
