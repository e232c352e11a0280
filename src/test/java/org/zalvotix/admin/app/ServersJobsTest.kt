package org.zalvotix.admin.app

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.zalvotix.Fresh
import org.zalvotix.admin.health.Wake
import org.zalvotix.admin.install.ActResult
import org.zalvotix.admin.install.PathId
import org.zalvotix.admin.install.ReachStep
import org.zalvotix.admin.install.StepChoice
import org.zalvotix.admin.install.StepCtx
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.WizardResume

// Servers kept by hand, the list, and a set-up left half way.
@RunWith(RobolectricTestRunner::class)
class ServersJobsTest {
    private fun reach(host: String, name: String) =
        StepChoice("save", "Save", values = mapOf("host" to host, "user" to "", "port" to "", "name" to name))

    // The address form refuses an empty or malformed host with its message, then keeps the
    // server; the edit screen's save changes its group and wake address, and both outlive the app.
    @Test fun addAndEditAServerByHand() = runBlocking {
        val c = Fresh.admin()
        val x = StepCtx(c, null, PathId.PLAIN)
        val refused = ActResult.Failed("Enter the server's address: a name or an IP address.")
        assertEquals(refused, ReachStep.act(x, reach("", "web")))
        assertEquals(refused, ReachStep.act(x, reach("web server!", "web")))
        assertTrue(c.servers.isEmpty())
        val id = (ReachStep.act(x, reach(" 203.0.113.7 ", "web")) as ActResult.Ok).serverId
        assertEquals("Another server has this name.", (ReachStep.act(x, reach("203.0.113.8", "Web")) as ActResult.Failed).message)
        val s = c.servers.single()
        c.upsert(s.copy(group = "Home", wakeMac = Wake.normal("AA-BB-CC-DD-EE-FF")))
        val kept = Fresh.admin().servers.single()
        assertEquals(listOf(id, "203.0.113.7", "Home", "aa:bb:cc:dd:ee:ff"), listOf(kept.id, kept.host, kept.group, kept.wakeMac))
    }

    // Every search word must match; grouping by your own groups keeps their first order;
    // moving stays inside a group and a drag reorders the visible list, and the order is kept.
    @Test fun searchSelectReorderAndGroup() {
        val c = Fresh.admin()
        listOf(Server("a", "web", group = "Prod"), Server("b", "db", group = "Prod"), Server("c", "mail", group = "Home"))
            .forEach(c::upsert)
        c.search = "prod we"
        assertEquals(listOf("web"), c.visibleServers().map { it.name })
        c.search = ""
        c.select("b")
        assertEquals("b", c.settings.recent.first().id)
        c.updateSettings(c.settings.copy(groupBy = "mine"))
        assertEquals(listOf("Prod", "Home"), c.visibleGroups().map { it.first })
        c.move(c.servers[2], -1)
        assertEquals(listOf("a", "b", "c"), c.servers.map { it.id })
        c.move(c.servers[1], -1)
        c.reorderServers("c", listOf("b", "a", "c"), 0)
        assertEquals(listOf("c", "b", "a"), Fresh.admin().servers.map { it.id })
    }

    // A trail left half way is kept, carried on at its page after a restart, or discarded;
    // the buy wizard's checkpoint is dismissed.
    @Test fun resumeOrDiscardAnInterruptedSetUp() {
        val c = Fresh.admin()
        c.installer.open()
        c.installer.choose(PathId.PLAIN)
        val page = c.installer.page
        c.installer.leave()
        val again = Fresh.admin()
        again.installer.resumeDraft()
        assertEquals(PathId.PLAIN to page, again.installer.path to again.installer.page)
        assertEquals(Screen.Doors, again.screen)
        again.installer.discardDraft()
        assertEquals(null, again.settings.setupDraft)

        again.upsert(Server("s1", "web"))
        again.updateSettings(again.settings.copy(wizardResume = WizardResume("s1", step = "INSTALL")))
        assertEquals("the ZalvoTix install", again.wizard.interruptedStep())
        again.wizard.dismissInterrupted()
        assertEquals(null, again.wizard.interrupted)
    }
}
