package org.zalvotix.admin.platform

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

object JvmNet: Net{
	/**
	 * Matches dotted IPv4 or a run of hex digits and colons with at least one colon. A host that matches is taken as an
	 * address literal.
	 */
	private val literal = Regex("^(\\d{1,3}(\\.\\d{1,3}){3}|[0-9a-fA-F:]*:[0-9a-fA-F:]*)$")

	private fun resolve(host: String, ms: Int): InetAddress? {
		// A literal is parsed without a lookup, so it needs no timeout.
		if (literal.matches(host)) return InetAddress.getByName(host)
		// Name lookups run off-thread so the timeout also bounds resolution
		val f = CompletableFuture.supplyAsync { InetAddress.getByName(host) }
		// A timeout or a lookup failure both give null.
		return try{
			f.get(ms.toLong(), TimeUnit.MILLISECONDS)
		}catch (e: Exception){
			f.cancel(true)
			null
		}
	}

	/**
	 * Sends to every target plus each broadcast address of up, non-loopback interfaces, with
	 * duplicates dropped, or only to [Platform.wakeTo] when it is set. Returns true if at least one
	 * send succeeded.
	 */
	override fun wake(packet: ByteArray, targets: List<String>, port: Int): Boolean {
		var sent=false
		try{
			DatagramSocket().use { sock ->
				sock.broadcast = true
				val locals = runCatching {
					java.util.Collections.list(java.net.NetworkInterface.getNetworkInterfaces())
						.filter { it.isUp && !it.isLoopback }
						.flatMap { ni ->
							ni.interfaceAddresses.mapNotNull { it.broadcast?.hostAddress }
						}
				}.getOrDefault(emptyList())

				(Platform.wakeTo?.let { listOf(it) } ?: (targets + locals).distinct().map { it to port }).forEach { (host, to) ->
					runCatching {
						sock.send(DatagramPacket(packet, packet.size, InetAddress.getByName(host), to))
						sent=true
					}
				}
			}
		}catch (e: Exception){
			// a socket failure keeps whatever was sent so far
		}
		return sent
	}

	override fun localRanges(): List<Pair<String, String>> = runCatching {
		java.util.Collections.list(java.net.NetworkInterface.getNetworkInterfaces())
			.filter { it.isUp && !it.isLoopback }
			.flatMap { ni ->
				ni.interfaceAddresses.mapNotNull { ia ->
					(ia.address as? java.net.Inet4Address)?.hostAddress?.let { ip ->
						ni.name to "$ip/${ia.networkPrefixLength}"
					}
				}
			}
	}.getOrDefault(emptyList())

	/**
	 * Resolution and connect each get timeoutMs, so the whole call can take about twice that.
	 */
	override fun tcpOpen(host: String, port: Int, timeoutMs: Int): Boolean = try {
		val addr = resolve(host, timeoutMs) ?: return false
		java.net.Socket().use { it.connect(java.net.InetSocketAddress(addr, port), timeoutMs) }
		true
	} catch (e: Exception) {
		false
	}
}
