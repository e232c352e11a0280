package org.zalvotix.vault.ui

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.zalvotix.Taps.shows
import org.zalvotix.Taps.tap
import org.zalvotix.until
import org.zalvotix.vault.VaultServerRule
import stubs.launcher.Launcher

// Where the Keyring is kept, from Settings. Moving it and going back run on this device; keeping it on
// your servers waits for a server that the ZalvoTix app lists, and this host has no link to that app.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class KeepKeyringJobsTest {
    @get:Rule val rule = VaultServerRule()

    @Test fun theKeyringGoesBackAndMovesAgainAndKeepingWaitsForAServer() {
        val (m, _) = rule.joined()
        until { m.idOnly }
        // The Keyring as this device writes it: LVCONN3 holds only ids, LVCONN2 names and addresses too.
        fun written() = File(m.platform.dataDir, "connector.lvconn").readText().substringBefore(' ')
        val a = Launcher.start("vault")
        tap(a, "Settings")
        shows(a, "Only an id for each vault. Names and addresses stay on this device")
        assertEquals("LVCONN3", written())

        tap(a, "Go back")
        shows(a, "Your Keyring is the older kind again on this device.")
        shows(a, "Names and addresses of your servers too (the older kind)")
        assertEquals("LVCONN2", written())

        tap(a, "Move now")
        shows(a, "Your Keyring now holds only an id for each vault. Names and addresses stay on this device.")
        assertEquals("LVCONN3", written())

        tap(a, "Keep my Keyring on my servers")
        shows(a, "On. Waits for a server of yours")
        tap(a, "Keep my Keyring on my servers")
        shows(a, "No Keyring was kept on your servers.")
        assertFalse(m.keepKeyring)
    }
}
