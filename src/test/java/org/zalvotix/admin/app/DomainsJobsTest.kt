/*
 * Tests domain listing, connecting, DNS record editing, DNSSEC details, records read from a
 * parent's zone, and DNS wire parsing, all against company objects from a CompaniesRule. The link
 * helper fills the provider draft, calls checkAndSave and waits until the check fails or the
 * company's domains appear in the inventory. It then asserts OK with the hub's message as the
 * failure text. shop() prepares the Namecheap company object with its key, an allowed client
 * address and shop.com holding two hosts, then connects a new controller to it. Each record test
 * keeps the same order: open the domain, wait for its zone, preview a change and wait for a new
 * plan, then apply it and wait for an end phase. The test then checks the hosts the company object
 * holds.
 */
package org.zalvotix.admin.app

import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.zalvotix.CompaniesRule
import org.zalvotix.Fresh
import kotlinx.coroutines.runBlocking
import org.zalvotix.admin.domains.ChangeKind
import org.zalvotix.admin.domains.CheckState
import org.zalvotix.admin.domains.DnsKey
import org.zalvotix.admin.domains.DnsWire
import org.zalvotix.admin.domains.Plan
import org.zalvotix.admin.model.ManagedDomain
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.provider.Connectors
import stubs.companies.Desec
import stubs.companies.Namecheap
import stubs.companies.Njalla
import stubs.companies.Porkbun
import org.zalvotix.until

// Domains and DNS through DomainsHub and its hosts, against the companies' stand-in.
@RunWith(RobolectricTestRunner::class)
class DomainsJobsTest {
    @get:Rule val rule = CompaniesRule()

    /**
     * As a getter, each use asks the rule for the company again instead of keeping an instance
     * made when the field is set up.
     */
    private val nc get() = rule.company<Namecheap>("namecheap")
    /**
     * These are the connect fields. The key and the client address are the same ones shop() sets
     * on the company, so connecting with them succeeds there.
     */
    private val namecheap = arrayOf("apiUser" to "me", "apiKey" to "0123456789abcdef0123456789abcdef", "clientIp" to "203.0.113.7")

    /** Connects a company as its connect screen does, and waits for its domains to be read. */
    private fun Controller.link(id: String, vararg fields: Pair<String, String>) {
        providers.draft.putAll(fields)
        providers.checkAndSave(id)
        // Either end of the check stops the wait, so a refused connect fails at once with its
        // message instead of running into the timeout.
        until("$id to be read") { providers.phase == DraftPhase.FAILED || domains.inventory[id] != null }
        assertEquals(providers.message, DraftPhase.OK, providers.phase)
    }

    /** shop.com at Namecheap, which keeps its records, and the controller connected to it. */
    private fun shop(): Controller {
        // The key and the allowed address set here are what let the connect succeed. The
        // wrong-address test sets only the key and is refused.
        nc.apiKey = "0123456789abcdef0123456789abcdef"
        nc.allowedIps += "203.0.113.7"
        // The row test expects this domain's expiry to read 03/01/2025 and its hosts to be these
        // two records.
        nc.domain("shop.com", LocalDate.of(2024, 3, 1)).hosts = listOf(
            Namecheap.Host("@", "A", "203.0.113.10", "", 1800), Namecheap.Host("@", "MX", "mail.shop.com.", "10", 1800))
        return Fresh.admin().apply { link("namecheap", *namecheap) }
    }

    @Test fun everyWebAddressIsListedWithWhoKeepsItAndWhenItEnds() {
        rule.company<Desec>("desec").apply { token("d-token"); domain("blog.org") }
        rule.company<Porkbun>("porkbun").domain("blog.org", LocalDate.of(2024, 5, 1))
        rule.company<Njalla>("njalla").apply { token = "n-token"; domain("quiet.se", LocalDate.of(2024, 7, 9)) }
        val c = shop()
        c.providers.setPreviews(true)
        c.link("desec", "token" to "d-token")
        c.link("njalla", "token" to "n-token")
        c.domains.refresh(true)
        // The RDAP answer is waited for so that the blog.org row read next already carries its
        // expiry.
        until("RDAP for blog.org") { c.domains.rdap["blog.org"] != null }
        val rows = c.domains.rows().associateBy { it.name }
        assertEquals(listOf("blog.org", "quiet.se", "shop.com"), rows.keys.sorted())
        assertEquals("namecheap" to "namecheap", rows.getValue("shop.com").let { it.registrar to it.editHost })
        assertEquals("03/01/2025", rows.getValue("shop.com").expires)
        assertEquals("njalla" to "2025-07-09", rows.getValue("quiet.se").let { it.editHost to it.expires })
        // deSEC only keeps the records; RDAP, asked at this machine, knows when the registration ends.
        assertEquals("desec" to "2025-05-01", rows.getValue("blog.org").let { it.editHost to it.expires })
    }

    @Test fun aWrongAddressIsRefusedAtConnectAndNothingIsKept() {
        nc.apiKey = "0123456789abcdef0123456789abcdef"
        val c = Fresh.admin()
        c.providers.draft.putAll(namecheap)
        c.providers.checkAndSave("namecheap")
        until("the check") { c.providers.phase != DraftPhase.CHECKING }
        // The company was given the key but no allowed address, so the check fails with NC_IP_OFF
        // and the id is never added to connectedIds.
        assertEquals(DraftPhase.FAILED to Connectors.NC_IP_OFF, c.providers.phase to c.providers.message)
        assertFalse("namecheap" in c.providers.connectedIds)
    }

    /** Does what the record screen does, then waits for the preview it asks for. */
    private fun DomainsHub.previewed(act: DomainsHub.() -> Unit): Plan {
        // The old plan is kept for an identity check, so a newly built plan counts as the preview
        // even when its content matches the old one.
        val old = plan
        act()
        until("the preview") { plan != null && plan !== old }
        return plan!!
    }

    private fun DomainsHub.applied(phase: ApplyPhase = ApplyPhase.DONE) {
        apply()
        // Either end phase stops the wait, and then the expected phase is asserted with
        // applyMessage as the failure text.
        until("the change") { applyPhase == ApplyPhase.DONE || applyPhase == ApplyPhase.FAILED }
        assertEquals(applyMessage, phase, applyPhase)
    }

    /**
     * This is null while no zone is loaded or while the zone has no www record set.
     */
    private fun DomainsHub.www() = zone?.rrsets?.firstOrNull { it.name == "www" }

    @Test fun aRecordIsAddedEditedAndDeletedEachAfterItsPreview() {
        val d = shop().domains
        d.open("shop.com")
        until("the records") { d.zone != null }
        val add = d.previewed { newRecord(); form!!.apply { name = "www"; values = "203.0.113.20" }; previewForm() }
        assertEquals(ChangeKind.ADD, add.changes.single().kind)
        d.applied()
        // The zone is read again after the change, so the edit waits until www shows up before it
        // looks the record up.
        until("www to show") { d.www() != null }
        val edit = d.previewed { editRecord(www()!!); form!!.values = "203.0.113.21"; previewForm() }
        assertEquals(ChangeKind.CHANGE, edit.changes.single().kind)
        d.applied()
        // Only the www host adds its address to the string. The two @ hosts show just their name
        // and type, so only the edited value is checked.
        assertEquals(listOf("@ A", "@ MX", "www A 203.0.113.21"),
            nc.domains.getValue("shop.com").hosts.map { "${it.name} ${it.type}" + if (it.name == "www") " ${it.address}" else "" })
        until("the new address to show") { d.www()?.values == listOf("203.0.113.21") }
        assertEquals(ChangeKind.REMOVE, d.previewed { previewDelete(www()!!) }.changes.single().kind)
        d.applied()
        assertEquals(listOf("@", "@"), nc.domains.getValue("shop.com").hosts.map { it.name })
        // The harmless mistake: an alias on the bare domain is refused by the preview, and nothing is sent.
        val alias = d.previewed { newRecord(); form!!.apply { name = "@"; type = "CNAME"; values = "shop.example.net" }; previewForm() }
        assertEquals(listOf("An alias (CNAME) cannot sit on the bare domain. Use an address (A) record there."), alias.blockers)
        // This calls apply directly instead of applied(), because the plan has a blocker and never
        // reaches an end phase. The host count staying at 2 shows nothing was sent.
        d.apply()
        assertEquals(2, nc.domains.getValue("shop.com").hosts.size)
    }

    @Test fun aChangeIsNotAppliedOverNewerRecordsNorHalfWrittenWhenTheCompanyRefusesIt() {
        val d = shop().domains
        d.open("shop.com")
        until("the records") { d.zone != null }
        d.previewed { newRecord(); form!!.apply { name = "www"; values = "203.0.113.20" }; previewForm() }
        // The host is added at the company after the preview, so the records no longer match the
        // previewed zone and the apply must fail.
        nc.domains.getValue("shop.com").hosts += Namecheap.Host("ftp", "A", "203.0.113.30", "", 1800)
        d.applied(ApplyPhase.FAILED)
        assertTrue(d.applyMessage, d.applyMessage.startsWith("The records changed since you previewed."))
        // Namecheap takes no TTL above 60000 seconds; the app's form allows a day.
        d.previewed { newRecord(); form!!.apply { name = "www"; ttl = "86400"; values = "203.0.113.20" }; previewForm() }
        d.applied(ApplyPhase.FAILED)
        assertTrue(d.applyMessage, d.applyMessage.startsWith("Namecheap refused: Invalid host record Nothing was changed."))
        // Neither failed apply left a www host, so each refusal changed nothing at the company.
        assertNull(nc.domains.getValue("shop.com").hosts.firstOrNull { it.name == "www" })
    }

    @Test fun theDnssecStateAndFingerprintComeFromTheCompanyThatSigns() {
        val blog = rule.company<Desec>("desec").apply { token("d-token") }.domain("blog.org")
        val c = Fresh.admin().apply { link("desec", "token" to "d-token") }
        val security = c.domains.security
        security.loadDnssec("blog.org")
        // An error message also ends the wait, so a failed load does not hang. getValue then
        // throws, because only the message was set.
        until("the DNSSEC details") { security.dnssec["blog.org"] != null || security.dnssecMessage["blog.org"] != null }
        val info = security.dnssec.getValue("blog.org")
        assertEquals(blog.key.ds.first(), info.main!!.text)
        assertEquals(listOf(blog.key.dnskey), info.keys.map { it.text })
    }

    @Test fun aMailPolicyRecordUnderAnUnderscoreNameIsAdded() {
        val d = shop().domains
        d.open("shop.com")
        until("the records") { d.zone != null }
        val add = d.previewed {
            newRecord(); form!!.apply { name = "_dmarc"; type = "TXT"; values = "v=DMARC1; p=none" }; previewForm()
            // An empty formError means the form accepts a name that starts with an underscore.
            assertEquals("", formError)
        }
        assertEquals(listOf<String>(), add.blockers)
        d.applied()
        assertEquals("TXT", nc.domains.getValue("shop.com").hosts.single { it.name == "_dmarc" }.type)
    }

    @Test fun aRecordOfADomainInItsParentsZoneIsReadFromThatZone() {
        val c = shop()
        // "_dmarc.blog" inside the shop.com zone is the DMARC name of blog.shop.com, which is the
        // record the check must find there.
        nc.domains.getValue("shop.com").hosts += Namecheap.Host("_dmarc.blog", "TXT", "v=DMARC1; p=none", "", 1800)
        val s = Server("s1", "web", host = "203.0.113.9")
        c.upsert(s)
        c.netOwners.rememberIp("s1", "203.0.113.9")
        // blog.shop.com is declared to live in the shop.com zone, takes mail, and is tied to s1,
        // so the check of s1 reads its records from that zone.
        c.updateSettings(c.settings.copy(domains = c.settings.domains + ManagedDomain("blog.shop.com", zone = "shop.com", mail = true),
            domainServers = c.settings.domainServers + ("blog.shop.com" to "s1")))
        assertNull(runBlocking { c.dnsWanted.check(s) })
        val dmarc = c.dnsWanted.rows.getValue("s1").single { it.edit.name == "_dmarc" }
        // DIFFERENT with the found value shows the record was read from the parent zone but does
        // not match what the app wants there.
        assertEquals(CheckState.DIFFERENT to "v=DMARC1; p=none", dmarc.state to dmarc.found)
    }

    @Test fun aDnskeyAnswerKeepsItsPublicKey() {
        val q = DnsWire.query(7, "blog.org", "DNSKEY")
        // Byte 7 is set to 1 so the header counts the record appended below as an answer. Without
        // it, parse would find no answers and single() would throw.
        val head = DnsWire.reply(7, q, 0, true, emptyList()).also { it[7] = 1 }
        val key = byteArrayOf(1, 2, 3, 4, 5, 6)
        val rr = byteArrayOf(0xc0.toByte(), 12, 0, 48, 0, 1, 0, 0, 1, 44, 0, (4 + key.size).toByte(), 1, 1, 3, 13) + key
        val data = DnsWire.parse(head + rr)!!.answers.single().data
        // The expected text is the flags, protocol and algorithm fields followed by the six key
        // bytes in Base64, which shows the public key survives parsing.
        assertEquals("257 3 13 AQIDBAUG", DnsKey.parse(data)?.text)
    }
}
