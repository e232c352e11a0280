/*
 * Drives the controller's OVH hub, installer wizard and resize flow against the company that
 * CompaniesRule serves, then checks both the app's state and the company's own record of each
 * server, such as its state, netboot and plan. Most tests first connect with the three codes and
 * many import the account's servers through imported, then act through the controller. Every call
 * finishes in the background, so each step is followed by an until on a busy flag, a phase, a map
 * entry or a list before the next step reads its result.
 */
package org.zalvotix.admin.app

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.zalvotix.CompaniesRule
import org.zalvotix.Fresh
import org.zalvotix.admin.install.BuyStep
import org.zalvotix.admin.install.PathId
import org.zalvotix.admin.install.PickStep
import org.zalvotix.admin.install.ReinstallStep
import org.zalvotix.admin.install.StepChoice
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.ovh.OvhRights
import stubs.companies.OvhHosting
import org.zalvotix.until

/** OVH through the Controller's hubs against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class OvhJobsTest {
    /**
     * The rule sets up the companies for each test; the ovh getter asks it again on every use.
     */
    @get:Rule val companies = CompaniesRule()
    /**
     * JUnit makes a new test instance for each test, so each test gets its own freshly built
     * controller.
     */
    private val c = Fresh.admin()
    private val ovh: OvhHosting get() = companies.company("ovh")

    /** The rights OVH's token page is opened with: who you are, and every rule the app asks for. */
    private val rights = listOf("GET /me") + OvhRights.rules.map { "${it.method} ${it.path}" }

    /** Pastes the three codes of a key made on OVH's token page, and waits for OVH's verdict. */
    private fun connect(rules: List<String> = rights, consumer: (String) -> String = { it }) {
        // A new app key and secret come from the company, and the consumer key is minted for
        // exactly the given rules; consumer lets a test spoil that key, as the reversal in the
        // first test does.
        val app = ovh.app()
        // A true result only means the attempt went out: even the reversed key passes this assert
        // and is refused afterwards.
        assertTrue(c.ovh.connectWithCodes(app.key, app.secret, consumer(ovh.credential(app, rules).key), "eu"))
        // Once the hub stops being busy, its state and message hold the verdict.
        until { !c.ovh.busy }
    }

    /** Connects and imports the account's servers; the one server, as the fleet holds it. */
    private fun imported(rules: List<String> = rights): Server {
        connect(rules)
        // The remote list fills in after connecting, so the import waits for it.
        until { c.ovh.remoteList.isNotEmpty() }
        c.ovh.importRemote(c.ovh.remoteList)
        return c.servers.single()
    }

    /**
     * A refused try, followed by a correct one on the same hub, shows that a failure leaves
     * nothing that blocks a retry.
     */
    @Test fun ovhConnectsWithItsThreeCodesAndRefusesAWrongConsumerKey() {
        connect(rights) { it.reversed() }
        assertEquals("OVH did not accept the three codes (403). Most often the region is wrong, or a code was cut short.", c.ovh.message)
        connect()
        assertEquals(OvhState.CONNECTED, c.ovh.state)
        assertEquals(ovh.nichandle, c.ovh.connectedAs)
        assertEquals("Key has no end date", c.providers.state("ovh").message)
    }

    @Test fun aRelinkLeftUnapprovedKeepsTheWorkingKey() {
        connect()
        // The consumer key saved by the first connection, compared once the relink is dropped.
        val working = c.ovh.keys()!!.ck
        // Calling connect without codes starts a relink that waits for approval; cancelling it
        // must leave the saved key as it was.
        c.ovh.connect()
        until { c.ovh.waiting }
        c.ovh.cancelConnect()
        assertEquals(working, c.ovh.keys()!!.ck)
    }

    @Test fun importingAddsEachServerOnceAndThenLinksIt() {
        val a = ovh.vps()
        val b = ovh.vps("vps-2025-model2", "SBG")
        connect()
        until { c.ovh.remoteList.size == 2 }
        // remote is keyed by service name, and its specs and place are read from the plan and the
        // datacentre code given above.
        assertEquals("6 vCPU · 12 GB RAM · 100 GB disk", c.ovh.remote[b.name]?.specs)
        assertEquals("Strasbourg, FR", c.ovh.remote[b.name]?.place)
        // The first import of two new servers gives 2 to 0 and a repeat gives 0 to 2: the first
        // count is servers added, the second those already held.
        assertEquals(2 to 0, c.ovh.importRemote(c.ovh.remoteList))
        assertEquals(0 to 2, c.ovh.importRemote(c.ovh.remoteList))
        assertEquals(setOf(a.ip, b.ip), c.servers.map { it.host }.toSet())
    }

    @Test fun theBuyTrailPricesAPlanOrdersItAndFindsTheNewServer() {
        connect()
        c.installer.choose(PathId.BUY)
        c.installer.provider = "ovh"
        c.wizard.chooseBuy()
        until { c.wizard.catalogue != null }
        val plan = c.wizard.plans.first { it.code == "vps-2025-model1" }
        c.wizard.pickPlan(plan, plan.places.first { it.code == "GRA" })
        until { !c.wizard.quoteBusy }
        // The wizard's quote with tax for model1 at GRA.
        assertEquals(5.88, c.wizard.quote!!.withTax, 1e-9)
        // The step is called directly with both boxes set, as the page would after the user agreed
        // and confirmed; the trailing lambda does nothing.
        runBlocking { BuyStep.act(c.installer.ctx(), StepChoice("buy", "Buy", values = mapOf("agreed" to "true", "confirmed" to "true"))) {} }
        until { c.wizard.buyPhase != Phase.RUNNING }
        // The order is not paid yet, so the buy stops at this message; checkOrder then finds the
        // delivered server and sets wizard.server.
        assertEquals("Pay for the order at OVH, then press Check.", c.wizard.buyMessage)
        c.wizard.checkOrder()
        until { c.wizard.buyPhase != Phase.RUNNING }
        assertEquals(Phase.DONE, c.wizard.buyPhase)
        assertEquals(ovh.servers.values.single().ip, c.wizard.server?.host)
    }

    @Test fun aRentedServerIsTakenOverAndReinstalledWithThisPhonesKey() {
        val v = ovh.vps()
        connect()
        c.installer.choose(PathId.RENT)
        c.installer.provider = "ovh"
        c.wizard.chooseExisting()
        until { c.wizard.hub.remoteList.isNotEmpty() }
        // PickStep takes the service name as remoteId and makes that VPS the wizard's server.
        runBlocking { PickStep.act(c.installer.ctx(), StepChoice("pick", v.name, values = mapOf("remoteId" to v.name))) {} }
        assertEquals(v.ip, c.wizard.server?.host)
        // The device key is made before loadKeys, so the reinstall has this phone's key to
        // install.
        c.ssh.deviceKey(true)
        c.wizard.loadKeys()
        // typed repeats the server's name, as the reinstall's confirmation asks.
        runBlocking { ReinstallStep.act(c.installer.ctx(), StepChoice("reinstall", "Reinstall", values = mapOf("typed" to v.name))) {} }
        until { c.wizard.reinstallPhase != Phase.RUNNING }
        assertEquals("Debian is installed", c.wizard.reinstallMessage)
    }

    @Test fun ovhTurnsAServerOffAndOnAndIntoRescueAndBack() {
        val v = ovh.vps()
        val s = imported()
        // Applies one action, waits until acting holds no entry for the server, and reports the
        // company's netboot mode and power state, such as "local stopped".
        fun run(action: (Server) -> Unit): String {
            action(s)
            until { c.ovh.acting[s.id] == null }
            return v.netboot + " " + v.state
        }
        assertEquals("local stopped", run(c.ovh::powerOff))
        assertEquals("local running", run(c.ovh::powerOn))
        assertEquals("rescue rescued", run(c.ovh::rescueOn))
        assertEquals("local running", run(c.ovh::rescueOff))
    }

    @Test fun aServerMovesToABiggerPlanAtThePriceShown() {
        val v = ovh.vps()
        val s = imported()
        val sizes = c.ovh.sizes
        sizes.open(s)
        // The resize goes from LOADING, to PRICING after pick, to DONE or FAILED after confirm;
        // each wait is on the phase just left.
        until { sizes.phase != ResizePhase.LOADING }
        val bigger = sizes.choices!!.options.first()
        assertEquals("vps-2025-model2", bigger.code)
        sizes.pick(s, bigger)
        until { sizes.phase != ResizePhase.PRICING }
        // chargeNow is what the move costs at once.
        assertEquals(3.6, sizes.quote!!.chargeNow!!, 1e-9)
        sizes.confirm(s)
        until { sizes.phase == ResizePhase.DONE || sizes.phase == ResizePhase.FAILED }
        assertEquals(ResizePhase.DONE, sizes.phase)
        assertEquals("vps-2025-model2", v.plan.code)
    }

    @Test fun callsOutsideTheKeysRightsAreRefusedAndExplained() {
        val v = ovh.vps()
        // The key lacks three rules: stopping a VPS and both upgrade-order calls.
        val s = imported(rights - "POST /vps/*/stop" - "GET /order/upgrade/vps/*" - "POST /order/upgrade/vps/*")
        c.ovh.powerOff(s)
        until { c.ovh.acting[s.id] == null }
        assertEquals("OVH said no (403). This call has not been granted", c.notice?.text)
        // The refused stop leaves the server running.
        assertEquals("running", v.state)
        // A resize needs rights this key lacks: OVH's connection opens to ask for them.
        c.ovh.sizes.open(s)
        assertEquals(Screen.ConnectOvh, c.screen)
    }

    // Check on the account screen asks OVH for each server's console link with the saved keys.
    @Test fun checkingTheAccountReachesOneServerAndNamesTheOneItDoesNot() {
        val kept = ovh.vps()
        val gone = ovh.vps()
        connect()
        until { c.ovh.remoteList.size == 2 }
        c.ovh.importRemote(c.ovh.remoteList)
        // Removing the second server after import makes its request fail with 404 while the first
        // still answers.
        ovh.servers.remove(gone.name)
        c.checkAccount(c.ovh.account!!)
        until { !c.checking }
        assertEquals(mapOf(kept.name to "OK", gone.name to "Failed (404)"),
            c.servers.associate { it.provider.serviceName to c.checkResults[it.id] })
    }

    @Test fun ovhBillsAndServersShowInTheCosts() {
        val v = ovh.vps()
        connect()
        // Bills and remote servers load separately after connecting, so both are awaited.
        until { c.ovh.bills.isNotEmpty() && c.ovh.remote.isNotEmpty() }
        assertEquals(listOf(ovh.bills.single().id to "5.88 €"), c.ovh.bills.map { it.id to it.amount })
        // The VPS appears among the cost lines under a key built from the provider and its name.
        assertTrue(c.costs.lines().any { it.key == "server:ovh:${v.name}" && it.label == v.name })
    }
}
