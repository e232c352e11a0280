package org.zalvotix.vault.core

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

/**
 * A small TCP server, one request per connection: read a single JSON-line request, answer it through
 * the shared [SyncHost.handle], close.
 *
 * Listens on all addresses by default; optionally bound to a specific [bind] address.
 * Must be [close]d to stop accepting.
 */
class TcpSyncServer(
    private val host: SyncHost,
    private val bind: String? = null,
    val port: Int = 47190,
) : AutoCloseable {

    @Volatile private var running = false
    private var server: ServerSocket? = null

    /** Starts listening and returns the actual port (useful when [port] is 0). */
    fun start(): Int {
        val ss = ServerSocket()
        // Must be set before bind to take effect; it lets a restart reuse the port while old
        // connections sit in TIME_WAIT.
        ss.reuseAddress = true
        // A null bind address gives the wildcard address, so the server listens on every
        // interface.
        try {
            ss.bind(InetSocketAddress(bind?.let { InetAddress.getByName(it) }, port))
        } catch (e: Exception) {
            ss.close()
            throw e
        }
        server = ss
        running = true
        Thread({
            while (running) {
                // close() makes a blocked accept throw, which ends this loop; clearing running
                // alone cannot wake it.
                val socket = try { ss.accept() } catch (e: IOException) { return@Thread }
                // One daemon thread per connection, so a slow client holds up only itself and no
                // connection keeps the process alive.
                Thread({ serve(socket) }).apply { isDaemon = true }.start()
            }
        }, "librevault-sync").apply { isDaemon = true }.start()
        return ss.localPort
    }

    private fun serve(c: Socket) {
        try {
            c.use { socket ->
                socket.soTimeout = 10000
                val line = readBoundedLine(BufferedReader(InputStreamReader(socket.inputStream, Charsets.UTF_8)), 2000000)
                    ?: return
                val req = try { Json.parseToJsonElement(line).jsonObject } catch (e: Exception) { return }
                // Connections are served in parallel, but handle runs one call at a time, locked
                // on the host object.
                val ans = synchronized(host) {
                    host.handle(req, (socket.remoteSocketAddress as? InetSocketAddress)?.address?.hostAddress)
                }
                socket.outputStream.write((ans.toString() + "\n").toByteArray(Charsets.UTF_8))
                socket.outputStream.flush()
            }
        } catch (e: Exception) {
            // Best effort: a bad request or an IO error closes this connection; the server keeps running.
        }
    }

    /** Reads one line like [BufferedReader.readLine], giving null at end of stream or once [limit] characters are reached. */
    private fun readBoundedLine(reader: BufferedReader, limit: Int): String? {
        val sb = StringBuilder()
        while (true) {
            val ch = reader.read()
            // A last line without a newline is still answered; an empty stream gives null and no
            // answer.
            if (ch == -1) return if (sb.isEmpty()) null else sb.toString()
            if (ch == '\n'.code || ch == '\r'.code) return sb.toString()
            sb.append(ch.toChar())
            // At the limit the partial line is dropped, so a request of 2000000 characters or more
            // gets no answer.
            if (sb.length >= limit) return null
        }
    }

    override fun close() {
        running = false
        try { server?.close() } catch (e: IOException) { /* already closed */ }
    }
}
