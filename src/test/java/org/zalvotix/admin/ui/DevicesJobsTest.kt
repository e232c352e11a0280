package org.zalvotix.admin.ui

import androidx.compose.ui.semantics.SemanticsProperties
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.zalvotix.Fresh
import org.zalvotix.ManagedServerRule
import org.zalvotix.Taps.button
import org.zalvotix.Taps.shows
import org.zalvotix.Taps.tap
import org.zalvotix.Taps.texts
import org.zalvotix.Taps.type
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.newId
import org.zalvotix.admin.vpn.DevicePeer
import org.zalvotix.admin.vpn.VpnDevice
import org.zalvotix.admin.vpn.Wg
import org.zalvotix.until
import stubs.launcher.Launcher

// 94: a VPN device, from the app's start, against the managed server's stand-in: the private network
// is the product's, which the stand-in doesn't run, so the server can't be picked for a new device;
// one kept here shows its config, and its removal runs on the server.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DevicesJobsTest {
    @get:Rule val stand = ManagedServerRule()

    @Test fun aDeviceWithoutAPersonGetsTheAddCardWhereTheStandInCantBePicked() {
        val c = Fresh.adminPastGates()
        val s = stand.entry().copy(runsZalvoTix = true)
        val a = stand.start(c, s)
        until("box checked") { Launcher.settle(100); c.reach[s.id] == Reach.ONLINE && c.status[s.id] != null }
        tap(a, "Add")
        tap(a, "Add a device")
        tap(a, "A device without a person")
        shows(a, "No private network yet. It comes with ZalvoTix on this server.")
        type(a, 0, "living-room-tv")
        assertTrue(SemanticsProperties.Disabled in button(a, "Add it")!!.config)
    }

    // A device's name is checked with a blanked pattern (vpn/Wg.kt:29), so no server's answer makes one
    // here: the device is put in as an import of one would keep it. The stand-in lacks the server's
    // helper, so the removal fails there and the device and its key stay.
    @Test fun aKeptDeviceShowsItsConfigAndStaysWhenTheServerDoesntTakeItOff() {
        val c = Fresh.adminPastGates()
        val s = stand.entry()
        val keys = Wg.generate(c.p.crypto)
        val peer = DevicePeer(s.id, "tv", "10.8.0.7", Wg.generate(c.p.crypto).publicKey, "127.0.0.1:51820", allowedIps = "10.8.0.0/24")
        val d = VpnDevice(newId(), "tv", publicKey = keys.publicKey, peers = listOf(peer))
        c.devices.keepPrivateKey(d, keys.privateKey)
        c.devices.replace(d)
        val a = stand.page(c, s)
        tap(a, "Users")
        tap(a, "Show config")
        shows(a, "Scan it with the official WireGuard app (Add tunnel, Scan from QR code).")
        tap(a, "Show the text")
        shows(a, "PrivateKey = ${keys.privateKey}", part = true)
        tap(a, "Remove from every server")
        tap(a, "Remove everywhere")
        // The server's shell says the helper's sudo isn't there ("sh: 1: sudo: not found" with dash).
        until("the server's refusal") { Launcher.settle(100); texts(a).any { it.startsWith("box: ") && "sudo" in it } }
        assertEquals(keys.privateKey, c.devices.privateKey(c.devices.devices.single()))
    }
}
