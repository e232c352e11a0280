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
import org.zalvotix.ManagedServerRule
import org.zalvotix.Taps.shows
import org.zalvotix.Taps.tap
import org.zalvotix.admin.ovh.OvhRights
import org.zalvotix.until
import stubs.companies.OvhHosting

// From the app's start: a domain at OVH's stand-in whose server is the managed server's
// stand-in (stubs/sshserver) gets a key for its zone alone, from its page under Settings › Web
// addresses.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ZoneKeyJobsTest {
    @get:Rule val companies = CompaniesRule()
    @get:Rule val stand = ManagedServerRule()

    // OVH makes a key with the zone's rules only. Its approval page opens through Controller.openUrl,
    // which reads every link with the blank Regex at web/WebMatch.kt:33, so the card says "Couldn't
    // reach OVH." and offers the key it holds to the server, whose own tool (zalvotix) is missing.
    @Test fun aKeyForOneZoneIsMadeAtOvhAndTheServerCantTakeIt() {
        val c = Fresh.adminPastGates()
        val ovh: OvhHosting = companies.company("ovh")
        ovh.domains.domain("shop.example")
        ovh.domains.zone("shop.example")
        val app = ovh.app()
        val rights = listOf("GET /me") + OvhRights.rules.map { "${it.method} ${it.path}" }
        c.ovh.connectWithCodes(app.key, app.secret, ovh.credential(app, rights).key, "eu")
        until { !c.ovh.busy }
        val a = stand.domainPage(c, "shop.example")
        tap(a, "Use OVH for shop.example")
        shows(a, "Couldn't reach OVH.")
        assertEquals(listOf("GET /domain/zone/shop.example", "GET /domain/zone/shop.example/*", "POST /domain/zone/shop.example/*",
            "PUT /domain/zone/shop.example/*", "DELETE /domain/zone/shop.example/*", "GET /auth/time"), ovh.credentials.values.last().rules)
        tap(a, "Give it to box again")
        shows(a, "The server did not understand the request. Update ZalvoTix on the server and try again.")
    }
}
