/*
 * Sends raw DNS messages to a server given as a string and resolves host names through the system
 * resolver. exchange parses the server string with target, then sends either over TCP with a
 * two-byte length prefix or as a single UDP datagram, with the same timeout bounding both. Any
 * failure comes back as null or an empty list rather than as an exception.
 */
package org.zalvotix.admin.platform

import java.io.InputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import org.zalvotix.admin.domains.DnsNet

/** JVM DNS transport: queries over UDP or TCP and system resolution. */
abstract class JvmDnsBase : DnsNet {

    // Accepts a bare host, "[v6 address]:port", or "host:port"; the port defaults to 53.
    private fun target(server: String): Pair<String, Int> = when {
        server.startsWith("[") -> {
            val host = server.substringAfter('[').substringBefore(']')
            // With no "]:" the fallback "53" is used, so "[::1]" gives host ::1 on port 53 and
            // "[::1]:5353" gives port 5353.
            val port = server.substringAfter("]:", "53").toIntOrNull() ?: 53
            host to port
        }
        server.count { it == ':' } == 1 -> {
            // IPv4 or host name with an explicit port
            server.substringBefore(':') to
                (server.substringAfter(':').toIntOrNull() ?: 53)
        }
        else -> server to 53
    }

    override fun exchange(server: String, packet: ByteArray, tcp: Boolean, timeoutMs: Int): ByteArray? =
        try {
            val (host, port) = target(server)
            if (tcp) {
                Socket().use { s ->
                    s.connect(InetSocketAddress(host, port), timeoutMs)
                    // connect's timeout covers only connecting; soTimeout bounds the reads that
                    // follow.
                    s.soTimeout = timeoutMs
                    val out = s.getOutputStream()
                    // DNS over TCP prefixes each message with its two-byte length
                    out.write(byteArrayOf((packet.size shr 8).toByte(), packet.size.toByte()))
                    out.write(packet)
                    out.flush()
                    val input = s.getInputStream()
                    val head = readExactly(input, 2)
                    // The length is big-endian: bytes 0x01 0x2C give 300.
                    val len = ((head[0].toInt() and 0xff) shl 8) or (head[1].toInt() and 0xff)
                    readExactly(input, len)
                }
            } else {
                DatagramSocket().use { sock ->
                    sock.soTimeout = timeoutMs
                    sock.send(DatagramPacket(packet, packet.size, InetAddress.getByName(host), port))
                    val buf = ByteArray(4096)
                    val pkt = DatagramPacket(buf, buf.size)
                    sock.receive(pkt)
                    // Trims the buffer to the bytes actually received.
                    buf.copyOf(pkt.length)
                }
            }
        } catch (e: Exception) {
            null
        }

    // System resolver; an empty list when resolution fails.
    override fun addressesOf(host: String): List<String> =
        try {
            InetAddress.getAllByName(host).map { it.hostAddress }
        } catch (e: Exception) {
            emptyList()
        }

    private fun readExactly(input: InputStream, n: Int): ByteArray {
        val buf = ByteArray(n)
        var read = 0
        while (read < n) {
            val r = input.read(buf, read, n - read)
            // At end of stream the loop stops, and the returned array is then shorter than n.
            if (r < 0) break
            read += r
        }
        return buf.copyOf(read)
    }
}
