package org.zalvotix.admin.ui

import androidx.compose.ui.semantics.SemanticsProperties
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.zalvotix.CompaniesRule
import org.zalvotix.Fresh
import org.zalvotix.ManagedServerRule
import org.zalvotix.Taps
import org.zalvotix.Taps.shows
import org.zalvotix.Taps.tap
import org.zalvotix.Taps.type
import org.zalvotix.admin.ovh.OvhRights
import org.zalvotix.until
import stubs.companies.OvhHosting

// Restoring a lost server (73) and moving a server (74), from the app's start, with OVH's stand-in
// as the company that makes the new server and the managed server's stand-in (stubs/sshserver).
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RestoreMoveJobsTest {
    @get:Rule val companies = CompaniesRule()
    @get:Rule val stand = ManagedServerRule()
    private val c by lazy { Fresh.adminPastGates() }
    private val ovh: OvhHosting get() = companies.company("ovh")

    /** OVH connected by its three codes; its price list is the stand-in's. */
    private fun ovhWithPrices() {
        val app = ovh.app()
        val rights = listOf("GET /me") + OvhRights.rules.map { "${it.method} ${it.path}" }
        c.ovh.connectWithCodes(app.key, app.secret, ovh.credential(app, rights).key, "eu")
        until { !c.ovh.busy }
    }

    // 73: a server that no longer answers is picked, its backups typed in as an SFTP place, and a new
    // server ordered at OVH. OVH's order waits to be paid on its website, which the restore doesn't
    // wait for, so it stops at its first stage; trying again orders nothing twice.
    @Test fun aLostServerIsRestoredOntoANewServerUpToItsOrder() {
        ovhWithPrices()
        // A server whose address no longer answers (nothing listens at port 1).
        c.upsert(stand.entry("gone").copy(sshPort = 1))
        val a = stand.start(c)
        for (text in listOf("Add", "Restore a lost server", "gone", "Any SFTP server")) tap(a, text)
        type(a, 0, "127.0.0.1"); type(a, 2, "backups"); type(a, 4, "Login password 1"); type(a, 5, "Backup password 1")
        tap(a, "Next")
        tap(a, "OVH · VPS-1")
        tap(a, "I agree to OVH's terms and to pay €5.88 a month for the new server until I cancel it.")
        tap(a, "Buy and restore")
        tap(a, "Yes, buy it")
        shows(a, "Pay for the order at OVH, then press Check.")
        assertEquals(1, ovh.bills.size)
        tap(a, "Try again")
        shows(a, "The order was placed but the new server has not shown up.", part = true)
        assertEquals(1, ovh.bills.size)
    }

    // 74: from the server page's ⋯ menu, a new server at OVH is picked; the ready page looks at what
    // moves with the server's own tool (zalvotix), which the stand-in lacks, so nothing can be bought.
    @Test fun aMoveLooksAtTheServerWithItsOwnToolBeforeAnythingIsBought() {
        ovhWithPrices()
        val a = stand.page(c)
        for (text in listOf("More for box", "Move this server", "OVH · VPS-\u200B1", "Next")) tap(a, text)
        shows(a, "box did not answer the look in a way the app can read. Nothing was changed.")
        tap(a, "I agree to OVH's terms and to pay €5.88 a month for the new server until I cancel it.")
        assertTrue(SemanticsProperties.Disabled in Taps.button(a, "Buy and move")!!.config)
        assertEquals(0, ovh.bills.size)
    }
}
