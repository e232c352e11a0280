package org.zalvotix.admin.status

import org.junit.Assert.assertEquals
import org.junit.Test

class BusyTest {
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
