package org.zalvotix.admin.status

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class StatusParserTest {
    private val lp = """{\"restart\":{\"needed\":true}}"""
    private val sec = """{\"wireguard\":{\"peers\":[{\"name\":\"anna\",\"public_key\":\"k1\"},{\"name\":\"nokey\"}],\"port\":51820}}"""

    @Test fun reportLineBecomesStatus() {
        val text = "motd noise\n" +
            """{"v":1,"host":"web1","up":3600,"load":[0.5,"x",1.5],"cpus":4,"mem":{"total":8000,"avail":2999},""" +
            """"disks":[{"m":"/","pct":130,"size":100,"used":90},{"m":"/boot"}],"reboot":false,"rebootWhy":"  ",""" +
            """"cpu":{"busy":250,"top":[{"cmd":"java","pct":40},{"cmd":" "}]},"net":{"v4":"203.0.113.5","v6":" ","os":"Debian 12"},""" +
            """"lp":{"maintenance":"$lp","security":"$sec"}}"""
        val s = StatusParser.parse(text, now = 42L)!!
        assertEquals("web1", s.hostname)
        assertEquals(3600L, s.uptimeSec)
        assertNull(s.load5)
        assertEquals(1.5, s.load15!!, 0.0)
        assertEquals(63, s.memUsedPct)
        assertEquals(listOf("/"), s.disks.map { it.mount })
        assertEquals(100, s.worstDisk!!.pct)
        assertNull(s.rebootPkgs)
        assertEquals(100, s.cpuPct)
        assertEquals(listOf("java"), s.topProcs.map { it.cmd })
        assertEquals("203.0.113.5", s.publicV4)
        assertNull(s.publicV6)
        assertEquals("Debian 12", s.os)
        assertEquals(42L, s.takenAt)
        assertTrue(s.restartNeeded)
        assertEquals(listOf("anna"), s.lp!!.vpnPeers!!.map { it.name })
        assertEquals(51820, s.lp!!.vpnPort)
        assertEquals(listOf("Disk 100% full", "Restart needed"), s.attention())
    }

    @Test fun missingPartsKeepThePreviousState() {
        val before = LpState(restartNeeded = false)
        val s = StatusParser.parse("""{"v":1,"lp":{"maintenance":"not json"}}""", before, previousUpdates = 3)!!
        assertSame(before, s.lp)
        assertEquals(3, s.updates)
        assertNull(StatusParser.parse("""{"v":1,"up":""", null))
        assertNull(StatusParser.parse("no status here"))
    }

    @Test fun pollGateBacksOffThenStops() {
        val g = PollGate()
        g.transient(1_000, 60_000)
        assertEquals(false, g.canPoll(60_999))
        assertEquals(true, g.canPoll(61_000))
        g.transient(61_000, 60_000)
        assertEquals(false, g.canPoll(61_000 + 119_999))
        g.transient(0, 60_000); g.transient(0, 60_000); g.transient(0, 60_000); g.transient(0, 60_000)
        assertEquals(true, g.canPoll(Backoff.MAX_MS))
        g.success(); g.stop()
        assertEquals(false, g.canPoll(Long.MAX_VALUE))
        g.reset()
        assertEquals(true, g.canPoll(0))
    }
}
