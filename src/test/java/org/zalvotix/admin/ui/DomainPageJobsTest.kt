package org.zalvotix.admin.ui

import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.zalvotix.Fresh
import org.zalvotix.ManagedServerRule
import org.zalvotix.Taps.shows
import org.zalvotix.Taps.tap
import org.zalvotix.admin.model.ManagedDomain

// A domain's page from the app's start (87, 84, 80), for a domain whose home is the managed server's
// stand-in (stubs/sshserver), which has none of the product's server tools.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DomainPageJobsTest {
    @get:Rule val stand = ManagedServerRule()
    private val c by lazy { Fresh.adminPastGates() }

    // The mail part asks the picked server for its DKIM keys; the stand-in hasn't the product's tool to give them.
    @Test fun dkimIsFetchedFromThePickedMailServer() {
        val a = stand.domainPage(c, "shop.example")
        tap(a, "box")
        tap(a, "Fetch DKIM")
        shows(a, "ZalvoTix is not installed on box.")
    }

    // The records page offers the engine's zone move; its check gets no report from the stand-in, and says so.
    @Test fun theZoneMoveIsChecked() {
        val a = stand.domainPage(c, "shop.example")
        tap(a, "Records")
        tap(a, "Check the move")
        shows(a, "box did not answer, so it isn't known whether the move happened. Press Check status when it answers.")
    }

    // Back from the domain's page to its server's Domains section, kept open beside the other screens
    // on a wide screen, where the section's tile opens the guide.
    @Config(qualifiers = "w1280dp-h800dp")
    @Test fun theGuideOpensFromItsTile() {
        val s = stand.entry()
        c.updateSettings(c.settings.copy(domains = listOf(ManagedDomain("shop.example")), domainServers = mapOf("shop.example" to s.id)))
        val a = stand.page(c, s)
        for (t in listOf("Settings", "Web addresses", "shop.example", "Back", "How domains work")) tap(a, t)
        shows(a, "In plain words")
    }
}
