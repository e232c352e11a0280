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
import org.zalvotix.admin.app.ZoneDoc
import org.zalvotix.until

// A domain's records page (84), from the app's start, for a domain whose home is the managed server's
// stand-in (stubs/sshserver), which has none of the product's server tools.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DnsRecordsJobsTest {
    @get:Rule val stand = ManagedServerRule()
    private val c by lazy { Fresh.adminPastGates() }

    // The records mode picked on the chip goes to the domain's server, and the records are read again.
    // The records are listed by the server's own tool, which no stand-in has: the page's own read fails,
    // and the hub then holds the list as that read keeps an answer. The re-read fails as well, and names it.
    @Test fun aModePickedOnTheChipGoesToTheServerAndTheRecordsAreReadAgain() {
        val a = stand.domainPage(c, "shop.example")
        tap(a, "Records")
        val failed = "box could not list the records (it may be older than ZalvoTix 0.10.113)."
        shows(a, failed)
        c.dnsZone.docs["shop.example"] = ZoneDoc.parse("""{"ok":true,"zone":"shop.example","provider":"desec","linked":true,"mode":"automatic",""" +
            """"records":[{"owner":"zalvotix","name":"@","type":"A","values":["203.0.113.10"],"state":"ok"}]}""")!!
        c.dnsZone.failed.remove("shop.example")
        shows(a, "All 1 records are right")
        tap(a, "Who looks after it: Automatic. Tap to change.")
        tap(a, "Check only")
        until("the records read again") { c.dnsZone.failed["shop.example"] == failed }
    }
}
