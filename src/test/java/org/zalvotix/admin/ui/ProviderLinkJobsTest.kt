package org.zalvotix.admin.ui

import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.zalvotix.CompaniesRule
import org.zalvotix.Fresh
import org.zalvotix.Taps.shows
import org.zalvotix.Taps.tap
import org.zalvotix.Taps.type
import org.zalvotix.admin.app.ConnState
import org.zalvotix.admin.app.ProviderHub
import stubs.companies.DigitalOcean
import stubs.launcher.Launcher

// From the app's start: a company linked on its guided link page (ProviderLinkPage), here
// DigitalOcean by a token its stand-in made. With no LibreVault on this host, the page's LibreVault line says
// so, and the checked token is kept in the device's keyring until LibreVault is installed.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ProviderLinkJobsTest {
    @get:Rule val companies = CompaniesRule()

    @Test fun digitalOceanIsLinkedByItsTokenOnItsLinkPage() {
        val c = Fresh.adminPastGates()
        val a = Launcher.start("admin")
        for (text in listOf("Settings, 1 thing to do", "Companies", "Link", "DigitalOcean", "Link DigitalOcean")) tap(a, text)
        shows(a, "LibreVault keeps your company key. It isn't installed.")
        type(a, 0, companies.company<DigitalOcean>("digitalocean").token())
        tap(a, "Link DigitalOcean")
        shows(a, "Kept in this device's keyring for now. They move into LibreVault by themselves once you install it.")
        assertEquals(ConnState.OK, c.providers.state("digitalocean").conn)
    }

    // From the app's start: with the companies not tried yet shown (Settings › Appearance), Namecheap's
    // link page carries its sandbox note, whose switch turns the sandbox on.
    @Test fun namecheapsSandboxIsSwitchedOnFromItsNote() {
        val c = Fresh.adminPastGates()
        val a = Launcher.start("admin")
        for (text in listOf("Settings, 1 thing to do", "Appearance", "Show companies not tried yet", "Back", "Companies",
            "Link", "Namecheap", "Link Namecheap", "Namecheap's sandbox")) tap(a, text)
        shows(a, "Namecheap's sandbox is on: the key is checked against its test site, not your live account.")
        assertEquals(ProviderHub.SANDBOX, c.providers.bases["namecheap"])
    }
}
