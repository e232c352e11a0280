package org.zalvotix.vault.core

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/**
 * Reaches a [TcpSyncServer] over TCP (connects to [address] on [port]).
 * One JSON-line request, one JSON-line answer, then hang up. Errors propagate to the caller.
 *
 * @param timeoutMs how long to wait for the answer; connecting has its own fixed limit.
 */
class TcpTransport(
    private val address: String,
    private val port: Int = 47190,
    private val timeoutMs: Int = 10_000,
) : SyncTransport {

    override fun call(request: JsonObject): JsonObject {
        Socket().use { s ->
            s.connect(InetSocketAddress(address, port), 6000)
            // Bounds each read, so a silent server raises SocketTimeoutException after timeoutMs.
            s.soTimeout = timeoutMs
            s.outputStream.write((request.toString() + "\n").toByteArray(Charsets.UTF_8))
            s.outputStream.flush()
            // Only the first line counts; null means the server closed without answering, as it
            // does for bad requests.
            val line = BufferedReader(InputStreamReader(s.inputStream, Charsets.UTF_8)).readLine()
                ?: throw IOException("no answer")
            return try { Json.parseToJsonElement(line).jsonObject } catch (e: Exception) { throw IOException("unreadable answer") }
        }
    }
}
