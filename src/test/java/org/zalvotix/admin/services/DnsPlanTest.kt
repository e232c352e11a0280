/*
 * Checks how DnsEngine.preview turns a batch of edits into a plan against a zone read over HTTP,
 * through a DesecHost holding a fixed token. The plan carries its changes, the items left
 * unchanged or skipped, the blockers that clear canApply, and the zone it was based on.
 */
package org.zalvotix.admin.services

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.zalvotix.admin.domains.ChangeKind
import org.zalvotix.admin.domains.ChangeLog
import org.zalvotix.admin.domains.DesecHost
import org.zalvotix.admin.domains.DnsEngine
import org.zalvotix.admin.domains.DnsStore
import org.zalvotix.admin.domains.Edit
import org.zalvotix.admin.domains.EditMode
import org.zalvotix.admin.domains.RRset
import org.zalvotix.admin.domains.ZoneBackup
import org.zalvotix.admin.platform.HttpResult

class DnsPlanTest {
    /**
     * Only own returns data and every write is dropped, so a preview depends on nothing but the
     * zone and this list.
     */
    private class Store(private val own: List<RRset> = emptyList()) : DnsStore {
        override fun own(domain: String) = own
        override fun setOwn(domain: String, list: List<RRset>) {}
        override fun log(domain: String) = emptyList<ChangeLog>()
        override fun setLog(domain: String, list: List<ChangeLog>) {}
        override fun backups(domain: String) = emptyList<ZoneBackup>()
        override fun saveBackup(b: ZoneBackup) {}
    }

    /**
     * The zone the host answers with: two AAAA sets, www and old.
     */
    private val zone = """[
        {"subname":"www","type":"AAAA","ttl":3600,"records":["2001:db8::1"]},
        {"subname":"old","type":"AAAA","ttl":600,"records":["2001:db8::9"]}]"""

    private fun engine(http: FedHttp, own: List<RRset> = emptyList()) =
        DnsEngine(DesecHost(http, "tok"), Store(own), null) { 0L }

    @Test fun previewReadsTheZoneAndPlansAddsAndRemovals() {
        val http = FedHttp { _, _ -> HttpResult(200, zone) }
        // "old" was made by this app, so removing it is allowed.
        val plan = engine(http, own = listOf(RRset("old", "AAAA", 600, listOf("2001:db8::9")))).preview("example.org", listOf(
            Edit("www", "AAAA", EditMode.ADD, values = listOf("2001:db8::2")),
            Edit("old", "AAAA", EditMode.DELETE),
        ))
        // Preview makes exactly one GET of the rrsets list, authorised with a Token header.
        assertEquals("GET", http.asked.single().method)
        assertTrue(http.asked.single().url.endsWith("/domains/example.org/rrsets/"))
        assertEquals("Token tok", http.asked.single().headers["Authorization"])
        // blockers is passed as the failure message, so a failing check shows why.
        assertTrue(plan.blockers.toString(), plan.canApply)
        val www = plan.changes.first { it.name == "www" }
        assertEquals(ChangeKind.CHANGE, www.kind)
        // ADD merges into the existing set, so www goes from one address to two, with the existing
        // one first.
        assertEquals(listOf("2001:db8::1", "2001:db8::2"), www.after!!.values)
        assertEquals(ChangeKind.REMOVE, plan.changes.first { it.name == "old" }.kind)
        // The plan remembers the zone it was made against, so a changed zone is caught at apply.
        assertEquals(2, plan.basedOn.size)
    }

    @Test fun aTypeTheHostCannotHoldBlocksUnlessOptional() {
        val http = FedHttp { _, _ -> HttpResult(200, zone) }
        // SRV is a type this host cannot hold, so a SET of it blocks the plan.
        val blocked = engine(http).preview("example.org", listOf(Edit("mail", "SRV", EditMode.SET, values = listOf("x"))))
        assertFalse(blocked.canApply)
        assertTrue(blocked.blockers.single().contains("cannot hold"))

        val skipped = engine(http).preview("example.org",
            listOf(Edit("mail", "SRV", EditMode.SET, values = listOf("x"), optional = true)))
        assertTrue(skipped.blockers.isEmpty())
        assertTrue(skipped.unchanged.single().startsWith("Skipped"))
    }

    @Test fun anAddAfterADeleteInTheSameBatchStartsFromNothing() {
        val http = FedHttp { _, _ -> HttpResult(200, zone) }
        // A DELETE followed by an ADD on the same set leaves only the new value, not the old one
        // plus the new.
        val plan = engine(http, own = listOf(RRset("old", "AAAA", 600, listOf("2001:db8::9")))).preview("example.org", listOf(
            Edit("old", "AAAA", EditMode.DELETE),
            Edit("old", "AAAA", EditMode.ADD, values = listOf("2001:db8::3")),
        ))
        assertEquals(listOf("2001:db8::3"), plan.changes.single { it.name == "old" }.after!!.values)
    }
}
