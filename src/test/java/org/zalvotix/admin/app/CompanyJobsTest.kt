/*
 * Tests that the admin controller's provider hub connects companies, checks them again and handles
 * a storage box, using company objects that a CompaniesRule supplies by id. Every test works on
 * the one controller in the field, and JUnit builds a new test instance for each method. The
 * connect helper opens a company's connect screen, adds the typed fields to the draft and calls
 * checkAndSave. It then polls until the check settles and returns the phase and message together.
 * The tests then check those pairs, what the hub stored, and each link's state after a forced
 * refresh.
 */
package org.zalvotix.admin.app

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.zalvotix.CompaniesRule
import org.zalvotix.Fresh
import org.zalvotix.admin.model.Server
import stubs.companies.Backblaze
import stubs.companies.Contabo
import stubs.companies.DigitalOcean
import stubs.companies.HetznerCloud
import stubs.companies.HetznerStorage
import stubs.companies.UpCloud
import org.zalvotix.until

/** Companies connected by their keys, checked again, and a Hetzner storage box, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class CompanyJobsTest {
    /**
     * Tokens, logins and keys are taken from the company objects this rule holds, so a "good"
     * value is one that company accepts.
     */
    @get:Rule val companies = CompaniesRule()
    private val c = Fresh.admin()

    /** Types [fields] on [id]'s connect screen and presses Check: how it ended, and what the screen says. */
    private fun connect(id: String, vararg fields: Pair<String, String>): Pair<DraftPhase, String> {
        c.providers.open(id)
        c.providers.draft.putAll(fields)
        c.providers.checkAndSave(id)
        // Both conditions must hold, so the pair is never read while the phase is settled but the
        // message is still empty.
        until { c.providers.phase != DraftPhase.CHECKING && c.providers.message.isNotEmpty() }
        return c.providers.phase to c.providers.message
    }

    @Test fun hetznerCloudKeepsAGoodTokenAndRefusesAWrongOne() {
        assertEquals(DraftPhase.FAILED to "Hetzner Cloud does not accept this key. Check you copied all of it, " +
            "and that it has not expired or been deleted.", connect("hetzner-cloud", "token" to "not-a-token-of-this-project"))
        assertFalse(c.hetzner.connected)
        val token = companies.company<HetznerCloud>("hetzner-cloud").token()
        assertEquals(DraftPhase.OK to "Hetzner accepts the token", connect("hetzner-cloud", "token" to token))
        assertTrue(c.hetzner.connected)
        assertEquals(token, c.providers.stored("hetzner-cloud")?.get("token"))
    }

    @Test fun contaboSignsInWithItsFourLoginsAndBackblazeWithItsKey() {
        val login = companies.company<Contabo>("contabo").login()
        val typed = arrayOf("clientId" to login.clientId, "clientSecret" to login.clientSecret, "apiUser" to login.user, "apiPassword" to "wrong")
        assertEquals(DraftPhase.FAILED to "Contabo does not accept these logins (Invalid user credentials). Check all four codes.",
            connect("contabo", *typed))
        // Only the fourth pair is swapped for the right password, so the second attempt differs
        // from the refused one in that field alone.
        typed[3] = "apiPassword" to login.password
        assertEquals(DraftPhase.OK to "Contabo accepts the logins · 0 servers", connect("contabo", *typed))
        val key = companies.company<Backblaze>("backblaze-b2").key("photos")
        assertEquals(DraftPhase.OK to "Backblaze accepts the key · bucket \"photos\"", connect("backblaze-b2", "keyId" to key.id, "key" to key.key))
    }

    @Test fun checkingEveryLinkAgainFindsTheRevokedKey() {
        connect("hetzner-cloud", "token" to companies.company<HetznerCloud>("hetzner-cloud").token())
        connect("upcloud", "token" to companies.company<UpCloud>("upcloud").token())
        val ocean = companies.company<DigitalOcean>("digitalocean")
        connect("digitalocean", "token" to ocean.token())
        // The map is copied, so the wait below compares each id's link by identity against the
        // objects held before the refresh.
        val before = c.providers.links.toMap()
        // Clearing the company's tokens makes the token connected above unknown there, so only
        // that company's check should now fail.
        ocean.tokens.clear()
        c.providers.refreshStale(force = true)
        // The wait ends only when all three links have been replaced, which shows that every one
        // was checked again and none was reused.
        until { before.all { (id, link) -> c.providers.links[id] !== link } }
        assertEquals(listOf(ConnState.OK, ConnState.OK, ConnState.FAILED),
            listOf("hetzner-cloud", "upcloud", "digitalocean").map { c.providers.state(it).conn })
        assertEquals("UpCloud accepts the token · account zalvotix", c.providers.state("upcloud").message)
        assertEquals("DigitalOcean does not accept this key. Check you copied all of it, and that it has not expired or been deleted.",
            c.providers.state("digitalocean").message)
    }

    @Test fun aServersStorageBoxSubAccountIsFoundThenDeleted() {
        connect("hetzner-cloud", "token" to companies.company<HetznerCloud>("hetzner-cloud").token())
        val storage = companies.company<HetznerStorage>("hetzner-storage")
        val box = storage.box("backups")
        // Made by this app for the server on an earlier device; the server has no address here yet.
        val sub = storage.sub(box, "/web", mapOf("zalvotix" to "server", "lp-server" to "s1"))
        val s = Server(id = "s1", name = "web")
        c.upsert(s)
        runBlocking { c.storageBoxes.refresh(s) }
        assertEquals(listOf("backups"), c.storageBoxes.boxes.map { it.name })
        assertEquals(sub.username, c.storageBoxes.links["s1"]?.sub?.username)
        // A null result is what this call returns when the deletion succeeds, and the empty subs
        // list confirms it at the company as well.
        assertEquals(null, runBlocking { c.storageBoxes.deleteSubaccount(s) })
        assertTrue(box.subs.isEmpty())
    }
}
