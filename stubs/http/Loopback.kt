// Part of the stand-ins (stubs/): the HTTP listener on this machine that the companies' and the vault
// server's stand-ins share.
package stubs.http

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

/** A started HTTP server on 127.0.0.1:[port] that hands every request to [handle]; one that throws gets a 500. */
fun loopbackServer(port: Int, handle: (HttpExchange) -> Unit): HttpServer =
    HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/") { ex ->
            try {
                handle(ex)
            } catch (e: Exception) {
                runCatching { ex.sendResponseHeaders(500, -1) }
            } finally {
                ex.close()
            }
        }
        start()
    }
