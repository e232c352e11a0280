package org.zalvotix.admin.ui

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.zalvotix.Fresh
import org.zalvotix.Taps.shows
import org.zalvotix.Taps.tap
import org.zalvotix.Taps.type
import org.zalvotix.admin.app.VpnGate
import stubs.launcher.Launcher

// A link to the app tapped in another app (117).
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class DeepLinkJobsTest {
    // The link starts the app, past LibreVPN's gate, on the pairing page with the link in its field. Every link is taken as an access
    // link (oneapp/IncomingLink.kt:16), and pairing reads its parameters under blank names (oneapp/Links.kt:75).
    @Test fun aLinkFromOutsideOpensThePairingPageWithIt() {
        Fresh.adminPastGates()
        val a = Launcher.view("zalvotix://pair")!!
        // LibreVPN skipped, a connecting step asks again first, and goes on once skipped with its phrase.
        tap(a, "Continue without LibreVPN")
        type(a, 0, VpnGate.SKIP_PHRASE)
        tap(a, "Continue without it")
        shows(a, "zalvotix://pair")
        tap(a, "Pair")
        shows(a, "That isn't a ZalvoTix link. Paste the whole link, or type the server's address and the code.")
    }
}
