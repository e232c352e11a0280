package org.zalvotix.admin.ui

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
import org.zalvotix.Taps.shows
import org.zalvotix.Taps.tap
import org.zalvotix.admin.model.appJson
import org.zalvotix.admin.ovh.Catalogue
import org.zalvotix.admin.ovh.OvhRights
import org.zalvotix.admin.ovh.Place
import org.zalvotix.admin.ovh.Plan
import org.zalvotix.until
import stubs.companies.OvhHosting
import stubs.launcher.Launcher

// Job 12 from the app's start: "Add a server" → a new server at OVH's stand-in, page by page up to its order.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BuyTrailJobsTest {
    @get:Rule val companies = CompaniesRule()

    @Test fun theBuyTrailFromAddAServerOrdersAtOvhAndTakesTheNewServer() {
        // A user past the first run: the terms agreed to, the intro seen, LibreVPN skipped.
        val c = Fresh.adminPastGates()
        // OVH connected by its three codes, and its price list saved on an earlier visit (its address is fixed).
        val ovh: OvhHosting = companies.company("ovh")
        val app = ovh.app()
        val rights = listOf("GET /me") + OvhRights.rules.map { "${it.method} ${it.path}" }
        assertTrue(c.ovh.connectWithCodes(app.key, app.secret, ovh.credential(app, rights).key, "eu"))
        until { !c.ovh.busy }
        val plan = Plan("ovh", "vps-2025-model1", "VPS-1", 4, 8, 75, 4.9, 4.9, "EUR", 20.0, listOf(Place("GRA", "Gravelines", "France")), hasDebian13 = true)
        val sub = c.wizard.subsidiary
        c.p.cache.write("ovh-catalogue-$sub.json", appJson.encodeToString(Catalogue.serializer(), Catalogue(sub, "EUR", 20.0, listOf(plan), c.p.now())))

        val a = Launcher.start("admin")
        for (text in listOf("Get started", "Everything", "Make one for me", "Not now", "OVH", "Next", "Next", "VPS-1", "Next",
            "I agree to OVH's terms.", "Order it: real money is spent.", "Order")) tap(a, text)
        shows(a, "Pay for the order at OVH, then press Check.")
        // The page's own Check, not the nav's.
        tap(a, "Check", first = true)
        shows(a, "Your server is ready")
        tap(a, "Next")
        assertEquals("safety", c.installer.page)
        assertEquals(ovh.servers.values.single().ip, c.installer.subject()?.host)
    }
}
