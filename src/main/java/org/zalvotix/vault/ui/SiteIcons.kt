package org.zalvotix.vault.ui

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.graphics.ImageBitmap
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.util.concurrent.Executors
import org.zalvotix.vault.core.ConnServer

/**
 * Scarica e mette in cache le icone dei siti dai server del gruppo
 * (`/icons/{host}/icon.png`). Si provano solo gli indirizzi del server.
 * Failure silenziosa = null (niente icona).
 */
class SiteIcons(private val decode: (ByteArray) -> ImageBitmap?) {
    private val got = mutableStateMapOf<String, ImageBitmap?>() // key "serverId|host"
    private val asked = HashSet<String>()
    private val pool = Executors.newFixedThreadPool(3) { r ->
        Thread(r, "site-icons").apply { isDaemon = true }
    }

    /** Icona in cache se già pronta; altrimenti null e parte il download. */
    fun icon(server: ConnServer, site: String): ImageBitmap? {
        val host = hostOf(site) ?: return null
        val key = "${server.id}|$host"
        // A cached null marks a failed download, so containsKey is needed to tell it apart from a
        // missing key.
        if (got.containsKey(key)) return got[key]
        // Keys are never removed, so each server and host pair is downloaded at most once, even
        // after a failure.
        synchronized(asked) { if (!asked.add(key)) return null }
        pool.execute {
            val bmp = runCatching { fetch(server, host)?.let(decode) }.getOrNull()
            got[key] = bmp
        }
        return null
    }

    private fun fetch(server: ConnServer, host: String): ByteArray? {
        for (a in server.addresses) {
            val base = a.trim().trimEnd('/')
            if (!(base.startsWith("https://") || base.startsWith("http://"))) continue
            val bytes = runCatching {
                val conn = URL("$base/icons/$host/icon.png").openConnection() as HttpURLConnection
                conn.connectTimeout = 5000
                conn.readTimeout = 8000
                conn.instanceFollowRedirects = true
                try {
                    if (conn.responseCode != 200) {
                        null
                    } else {
                        // Legge un byte oltre il limite per riconoscere le icone troppo grandi.
                        conn.inputStream.use { it.readNBytes(MAX + 1) }
                            .takeIf { it.isNotEmpty() && it.size <= MAX }
                    }
                } finally {
                    conn.disconnect()
                }
            }.getOrNull()
            // Non-200, empty, oversized or failing responses fall through to the next address.
            if (bytes != null) return bytes
        }
        return null
    }

    companion object {
        /**
         * 256 KiB, i.e. 262144 bytes.
         */
        private const val MAX = 256 * 1024
        private val NAME = Regex("^[a-z0-9]([a-z0-9-]*[a-z0-9])?(\\.[a-z0-9]([a-z0-9-]*[a-z0-9])?)+$")
        private val IPV4 = Regex("^\\d{1,3}(\\.\\d{1,3}){3}$")

        /** Host pubblico di un valore sito (niente IP/localhost/nomi interni). */
        fun hostOf(site: String): String? {
            val s = site.trim()
            if (s.isEmpty()) return null
            // Se ha uno schema DEVE essere http/https.
            if (s.contains("://") && !s.lowercase().startsWith("http://") &&
                !s.lowercase().startsWith("https://")) return null
            // A bare value like "example.com/login" gets https prepended so URI can parse its
            // host.
            val candidate = if (s.contains("://")) s else "https://$s"
            val host = runCatching { URI(candidate).host }.getOrNull()
                ?.lowercase()?.trimEnd('.') ?: return null
            if (IPV4.matches(host)) return null
            // NAME requires at least one dot, so single-label names such as "localhost" are
            // rejected.
            return host.takeIf { NAME.matches(it) }
        }
    }
}
