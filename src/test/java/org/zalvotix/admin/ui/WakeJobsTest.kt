package org.zalvotix.admin.ui

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.Assert.assertArrayEquals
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
import org.zalvotix.admin.health.Wake
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.newId
import org.zalvotix.admin.ovh.OvhRights
import org.zalvotix.admin.platform.Platform
import org.zalvotix.until
import stubs.companies.OvhHosting
import stubs.launcher.Launcher

// 29: waking a home server that doesn't answer, from its page's Get me back in card. LP_WAKE points
// the wake signal at this machine, where the test's own socket takes it. A server that is off is
// turned on the best way there is, here through its company's stand-in.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WakeJobsTest {
    @get:Rule val companies = CompaniesRule()

    @Test fun aServerThatDoesntAnswerIsWokenWithItsMagicPacket() {
        val c = Fresh.adminPastGates()
        val off = ServerSocket(0).use { it.localPort }
        c.upsert(Server(newId(), "box", host = "127.0.0.1", sshPort = off, sshUser = "admin", wakeMac = "aa:bb:cc:dd:ee:ff"))
        val (host, port) = Platform.wakeTo!!
        DatagramSocket(port, InetAddress.getByName(host)).use { sock ->
            sock.soTimeout = 60_000
            val a = Launcher.start("admin")
            tap(a, "box")
            shows(a, "The server isn't answering")
            tap(a, "Other ways in")
            tap(a, "Wake")
            shows(a, "Wake signal sent to box. It can take a minute to answer, and only works from the same network.")
            val got = DatagramPacket(ByteArray(200), 200).also { sock.receive(it) }
            assertArrayEquals(Wake.packet(Wake.parse("aa:bb:cc:dd:ee:ff")!!), got.data.copyOf(got.length))
        }
    }

    // An OVH server of the linked account, switched off: its overview's Turn on goes through OVH's API.
    @Test fun aServerThatIsOffIsTurnedOnThroughItsCompany() {
        val c = Fresh.adminPastGates()
        val ovh: OvhHosting = companies.company("ovh")
        val v = ovh.vps().apply { state = "stopped" }
        val app = ovh.app()
        c.ovh.connectWithCodes(app.key, app.secret, ovh.credential(app, listOf("GET /me") + OvhRights.rules.map { "${it.method} ${it.path}" }).key, "eu")
        until { c.ovh.remoteList.isNotEmpty() }
        c.ovh.importRemote(c.ovh.remoteList)
        val a = Launcher.start("admin")
        tap(a, v.name)
        shows(a, "The server isn't answering")
        tap(a, "Turn on")
        shows(a, "OVH is turning ${v.name} on.")
        assertEquals("running", v.state)
    }
}
