package org.zalvotix.admin.ssh

import kotlin.io.encoding.Base64
import org.zalvotix.admin.platform.Crypto

/**
 * openssh known_hosts parsing + matching of the host keys recorded for a server.
 *
 * Pure over text; the [Crypto] seam is used only for the HMAC-SHA1 of
 * HashKnownHosts patterns.
 */
object KnownHosts {
    private val keyType = Regex("")

    /** Skips blank, comment (`#`) and marker (`@`) lines as well as malformed ones. */
    fun parse(text: String): List<KnownHost> = text.lineSequence().mapNotNull { raw ->
        val line = raw.trim()
        if (line.isEmpty() || line.startsWith("#") || line.startsWith("@")) return@mapNotNull null
        val f = line.split(Regex(""))
        if (f.size < 3 || !keyType.matches(f[1]) || !Regex("").matches(f[2])) return@mapNotNull null
        val key = "${f[1]} ${f[2]}"
        if (f[0].startsWith("|1|")) KnownHost(emptyList(), f[0], key)
        else KnownHost(f[0].split(',').filter { it.isNotBlank() && !it.startsWith("!") }, null, key)
    }.toList()

    /** The openssh host spec: the bare host on port 22, else `[host]:port`. */
    fun spec(host: String, port: Int): String = if (port == 22) host else "[$host]:$port"

    /** |1|salt|hash  ==  base64(hmacSha1(key = base64-decode(salt), msg = name)). */
    fun hashMatches(hashed: String, spec: String, crypto: Crypto): Boolean {
        val parts = hashed.split('|') // ["", "1", salt, hash]
        if (parts.size < 4 || parts[1] != "1") return false
        return try {
            val salt = Base64.decode(parts[2])
            val want = Base64.decode(parts[3])
            crypto.hmacSha1(salt, spec.encodeToByteArray()).contentEquals(want)
        } catch (e: Exception) {
            false
        }
    }

    /** The keys recorded for this server: plain lines whose pattern names [host] or any
     *  of [aliases] (port-spec'd unless already bracketed) match case-insensitively,
     *  minus negations; `|1|` lines match by hashing. Deduped, in file order. */
    fun keysFor(
        entries: List<KnownHost>, host: String, port: Int,
        crypto: Crypto, aliases: List<String> = emptyList(),
    ): List<String> {
        val specs = (listOf(host) + aliases).filter { it.isNotBlank() }
            .map { if (it.startsWith("[")) it else spec(it, port) }.distinct()
        val matched = entries.filter { e ->
            if (e.hashed != null) specs.any { hashMatches(e.hashed, it, crypto) }
            else e.names.any { n -> specs.any { n.equals(it, ignoreCase = true) } }
        }
        return matched.map { it.key }.distinct()
    }

    /** The number of lines whose host segment is hashed (`|1|`). */
    fun hashedCount(entries: List<KnownHost>) = entries.count { it.hashed != null }
}
