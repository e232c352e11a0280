package org.zalvotix.admin.ui

import org.junit.Assert.assertEquals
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
import org.zalvotix.Taps.type
import org.zalvotix.admin.ovh.OvhRights
import stubs.companies.OvhHosting
import stubs.launcher.Launcher

// From the app's start: OVH linked in Settings by its three codes, then "Add a server" → a new
// server at OVH's stand-in, from its own price list, page by page up to its order and Safety.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BuyTrailJobsTest {
    @get:Rule val companies = CompaniesRule()

    @Test fun ovhLinkedInSettingsByItsCodesThenANewServerIsOrderedThere() {
        // A user past the first run: the terms agreed to, the intro seen, LibreVPN skipped.
        val c = Fresh.adminPastGates()
        // What OVH's createApp and createToken pages make for the user, with the rules the guide names.
        val ovh: OvhHosting = companies.company("ovh")
        val app = ovh.app()
        val key = ovh.credential(app, listOf("GET /me") + OvhRights.rules.map { "${it.method} ${it.path}" }).key

        val a = Launcher.start("admin")
        for (text in listOf("Settings, 1 thing to do", "Companies", "Link", "OVH", "Link OVH", "Next", "I have the codes", "Type them instead")) tap(a, text)
        type(a, 0, app.key)
        type(a, 1, app.secret)
        // A consumer key cut short isn't sent: Next stays off and says why.
        type(a, 2, key.dropLast(1))
        shows(a, "Next turns on once all three codes are pasted and OVH accepts them. Copy them from OVH, then press Paste.")
        type(a, 2, key)
        shows(a, "OVHcloud connected")
        // Back to the welcome, whose "Get started" adds a server; OVH's login page is passed over, its step being done.
        repeat(4) { tap(a, "Back") }
        for (text in listOf("Get started", "Everything", "Make one for me", "Not now", "OVH", "Next", "VPS-1", "Next",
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
