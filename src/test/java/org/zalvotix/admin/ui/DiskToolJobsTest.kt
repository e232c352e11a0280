package org.zalvotix.admin.ui

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import java.io.File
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
import org.zalvotix.Taps.texts
import org.zalvotix.Taps.type
import org.zalvotix.admin.ovh.OvhRights
import org.zalvotix.until
import stubs.launcher.Launcher
import stubs.companies.OvhHosting

// Disk space with the product's own tool on the SSH stand-in (stubs/sshserver/zalvotix), from the app's start:
// new disk space used after an OVH resize (40), and clearing space by itself turned on (39).
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DiskToolJobsTest {
    @get:Rule val companies = CompaniesRule()
    @get:Rule val stand = ManagedServerRule(tools = true)
    private val c by lazy { Fresh.adminPastGates() }
    private val s by lazy { stand.entry().copy(runsZalvoTix = true) }

    // 40: OVH rents box at the stand-in's address, so connecting OVH links it. The resize makes its encrypted data disk
    // bigger; the app reads that after the resize and lists it under Needs you, whose row opens the page where the
    // disk password is typed and the disk grows into the new space.
    @Test fun afterAnOvhResizeTheNeedsYouRowGrowsTheDisk() {
        val ovh: OvhHosting = companies.company("ovh")
        OvhHosting.Vps("vps-box.vps.ovh.net", ovh.plans.getValue("vps-2025-model1"), "127.0.0.1", "GRA").let { ovh.servers[it.name] = it }
        c.upsert(s)
        val app = ovh.app()
        c.ovh.connectWithCodes(app.key, app.secret, ovh.credential(app, listOf("GET /me") + OvhRights.rules.map { "${it.method} ${it.path}" }).key, "eu")
        stand.server.newDiskSpace(25L shl 30, "Disk password 1")
        val a = stand.page(c, s)
        for (t in listOf("More for box", "Hosting company", "Resize plan")) tap(a, t)
        shows(a, "VPS-2", part = true)
        tap(a, texts(a).first { it.startsWith("VPS-2") })
        tap(a, "Change size to VPS-2")
        until("the new plan") { ovh.servers.getValue("vps-box.vps.ovh.net").plan.code == "vps-2025-model2" }
        // Back on the servers list, box's chip says what needs you; its one row opens the page.
        var backs = 0
        until("box's chip") { Launcher.settle(300); "1 thing to do" in texts(a) || run { if (backs++ < 3) a.onBackPressed(); false } }
        println("TEXTS3 " + texts(a))
        tap(a, "1 thing to do")
        println("TEXTS4 " + texts(a))
        if ("Needs you" in texts(a)) tap(a, "Use the new disk space", first = true)
        type(a, 0, "Disk password 1")
        tap(a, "Use the new disk space")
        shows(a, "Ready to use. Nothing was restarted and the apps kept running.")
        assertTrue(File(stand.server.home, ".zalvotix/disk").readText().contains("unused=0"))
    }

    // 39: the Disk tile opens Disk space, where Clear space by itself asks first; Turn on sets it on the server.
    @Test fun clearingSpaceByItselfIsTurnedOnFromTheDiskPage() {
        val a = stand.page(c, s)
        tap(a, "Disk")
        tap(a, "Clear space by itself")
        tap(a, "Turn on")
        until("auto-clean on the server") { File(stand.server.home, ".zalvotix/config").readText().contains("CFG_DISK_AUTO_CLEAN=automatic") }
        until("the switch on") { Launcher.settle(100); Taps.button(a, "Clear space by itself")?.config?.getOrNull(SemanticsProperties.ToggleableState) == ToggleableState.On }
    }
}
