package org.zalvotix.admin.services

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.zalvotix.admin.vpn.DevicePeer
import org.zalvotix.admin.vpn.VpnDevice
import org.zalvotix.admin.vpn.WgConfFile
import org.zalvotix.admin.vpn.WgConfig

class WgConfigTest {
    private val key = "yAnz5TF+lXXJte14tji3zlMNq+hd2rYUIgJBgB3fBmk="
    private val serverKey = "xTIBA5rboUvnH4htodjb6e697QjLERt1NAB4mZqp8Dg="

    private fun device(mtu: Int?) = VpnDevice(
        id = "d1", name = "Laptop\nEvil = 1", publicKey = "pub",
        peers = listOf(DevicePeer("s1", "home", "10.8.0.2", serverKey, endpoint = "203.0.113.5:51820",
            lanEndpoint = "192.168.1.5:51820", allowedIps = "10.8.0.0/24", mtu = mtu)),
    )

    @Test fun configTextReadsBackAsTheSameTunnel() {
        val text = WgConfig.build(device(1380), key, mapOf("s1" to "Home server"), dns = "10.8.0.1")
        val back = WgConfFile.parse(text)!!
        assertEquals(key, back.privateKey)
        assertEquals(listOf("10.8.0.2/32"), back.addresses)
        assertEquals(listOf("10.8.0.1"), back.dns)
        assertEquals(1380, back.mtu)
        val peer = back.peers.single()
        assertEquals(serverKey, peer.publicKey)
        assertEquals("203.0.113.5:51820", peer.endpoint)
        assertEquals(listOf("10.8.0.0/24"), peer.allowedIps)
        assertEquals(25, peer.keepalive)
        // A typed name cannot open a line of its own in the file.
        assertTrue(text.lines().none { it.startsWith("Evil") })
    }

    @Test fun atHomeTheLanEndpointIsPreferred() {
        val text = WgConfig.build(device(null), key, emptyMap(), home = setOf("s1"))
        assertEquals("192.168.1.5:51820", WgConfFile.parse(text)!!.peers.single().endpoint)
        assertEquals(null, WgConfFile.parse(text)!!.mtu)
    }

    @Test fun serversWhoseRangesOverlapAreNamedTogether() {
        fun peer(id: String, allowed: String, address: String = "10.0.0.2") = DevicePeer(id, id, address, serverKey, allowedIps = allowed)
        val d = VpnDevice(id = "d1", name = "Laptop", publicKey = "pub", peers = listOf(peer("s1", "10.8.0.0/24"),
            peer("s2", "10.8.0.0/16"), peer("s3", "10.9.0.0/24"), peer("s4", "not a range", address = "10.9.0.7")))
        val notes = WgConfig.overlaps(d, mapOf("s1" to "Home", "s2" to "Office"))
        // A peer whose allowed range can't be read is judged by its own address.
        assertEquals(listOf("Home and Office", "s3 and s4"), notes.map { it.substringBefore(" use ") })
        assertTrue(notes[0], notes[0].contains("(10.8.0.0/24)"))
    }
}
