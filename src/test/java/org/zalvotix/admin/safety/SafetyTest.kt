/*
 * Checks the findings Safety.check draws from a World of server and domain facts, and which
 * servers Safety.whatIf says are lost along with one company.
 */
package org.zalvotix.admin.safety

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SafetyTest {
    private val web = ServerFact("s1", "web", "Hetzner", runsMail = true)

    @Test fun oneCompanyHoldingServerAndDomainIsTheWorst() {
        // Company names are compared ignoring case and surrounding spaces, so all four names count
        // as one company, which Safety.companies lists once.
        val w = World(listOf(web, ServerFact("s2", "db", " hetzner ")),
            listOf(DomainFact("example.org", "Hetzner", "HETZNER", listOf("s1"))))
        val f = Safety.check(w)
        // Warnings first; the mail note is silenced by the one-company finding, and no "ok" is added.
        assertEquals(listOf("one-company-all", "no-offsite", "servers-one-company"), f.map { it.id })
        // The top finding sends the user to the domains page.
        assertEquals("domains", f[0].page)
        assertEquals(listOf("Hetzner"), Safety.companies(w))
    }

    @Test fun oneCompanyFindingLeavesAnotherCompanysMailNoteStanding() {
        // The one-company finding covers the first company only, so the mail note for the server
        // at another company remains.
        val w = World(listOf(ServerFact("s1", "web", "Hetzner"), ServerFact("s2", "mail", "OVH", runsMail = true)),
            listOf(DomainFact("example.org", "Hetzner", "Hetzner", listOf("s1")),
                DomainFact("example.net", "Gandi", "OVH", listOf("s2"))))
        val ids = Safety.check(w).map { it.id }
        assertTrue("one-company-all" in ids && "mail-dns-same" in ids)
    }

    @Test fun spreadSetupSaysSoAndBackupsAtTheSameCompanyWarn() {
        val home = World(listOf(ServerFact("h", "nas", "Home"), ServerFact("b", "backup", "OVH", isBackup = true)),
            listOf(DomainFact("example.org", "Gandi", "deSEC", listOf("h"))))
        // With servers, domain and DNS spread across companies, the only finding is ok.
        assertEquals(listOf("ok"), Safety.check(home).map { it.id })
        // Backup storage at the web server's company, in a scoped world, warns on its own.
        val same = World(listOf(web), emptyList(), storage = listOf("hetzner"), scoped = true)
        assertEquals(listOf("backup-same-company"), Safety.check(same).map { it.id })
        // The web server is lost with its company even though the domain's DNS sits elsewhere.
        val out = Safety.whatIf(World(listOf(web), listOf(DomainFact("example.org", "Hetzner", "deSEC"))), "hetzner")
        assertEquals(listOf("web"), out.lose)
    }
}
