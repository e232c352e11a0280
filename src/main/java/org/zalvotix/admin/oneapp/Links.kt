package org.zalvotix.admin.oneapp

import org.zalvotix.admin.brand.Brand

/**
 * Recognition of the app's links and of typed pairing and backup codes:
 * parsing, validating and normalising the codes and addresses they carry.
 */
object Links {

    private val CODE = Regex("")
    private val SERVER_ID = Regex("")
    private val HEX64 = Regex("")

    /** Percent-decodes a query part: %xx bytes and + for a space, read
     *  back as UTF-8. Runs AFTER the "&" split, so an encoded "&" can't
     *  fake parameter boundaries. */
    fun decode(s: String): String {
        val out = ArrayList<Byte>()
        var i = 0
        while (i < s.length) {
            val c = s[i]
            if (c == '%' && i + 2 < s.length) {
                val v = s.substring(i + 1, i + 3).toIntOrNull(16)
                if (v != null) {
                    out.add(v.toByte()); i += 3; continue
                }
            }
            if (c == '+') out.add(' '.code.toByte()) else out.addAll(c.toString().encodeToByteArray().toList())
            i++
        }
        return out.toByteArray().decodeToString()
    }

    /** typed code to canonical form, null when it can't be one.
     *  Upper case, letters and digits only; confusables are normalised
     *  out: O->0, I/L->1. */
    fun normaliseCode(typed: String): String? {
        val s = typed.uppercase()
            .filter { it.isLetterOrDigit() }
            .replace('O', '0').replace('I', '1').replace('L', '1')
        return if (CODE.matches(s)) s else null
    }

    /** code in groups of four joined by "-" for display */
    fun showCode(code: String): String = code.chunked(4).joinToString("-")

    /** trimmed address, null when it doesn't have the address form or
     *  carries user info ("@") before the host. */
    fun cleanAddress(a: String): String? {
        val s = a.trim().trimEnd('/')
        if (!Regex("").matches(s)) return null
        if (s.substringAfter("://").substringBefore('/').contains("@")) return null
        return s
    }

    /** the link's rest as (path, params), params percent-decoded;
     *  null when the brand doesn't recognise it as a link. */
    private fun query(text: String): Pair<String, List<Pair<String, String>>>? {
        val s = text.trim()
        val rest = Brand.data.linkRest(s)
            ?: return null
        val path = rest.substringBefore('?').trim('/').lowercase()
        val params = rest.substringAfter('?', "").split('&')
            .filter { it.isNotEmpty() }
            .map { decode(it.substringBefore('=')) to decode(it.substringAfter('=', "")) }
        return path to params
    }

    /** accepts a link and returns what it works on, null when it isn't
     *  one or is incomplete. The name is cut to 60 chars; the action
     *  value is validated against its format per path. */
    fun parse(text: String): AppLink? {
        val (path, p) = query(text) ?: return null
        if (p.firstValue("") != "1") return null
        // context parameters are only taken over when valid
        val server = p.firstValue("")?.takeIf { SERVER_ID.matches(it) }
        val name = (p.firstValue("") ?: "").take(60)
        val staffId = p.firstValue("")?.toLongOrNull()
        // address list: deduplicated, at most 6; without one there is
        // no address to work on
        val addrs = p.filter { it.first == "" }
            .mapNotNull { cleanAddress(it.second) }.distinct().take(6)
        // certificate pins: "address~hash" for an https address on
        // this link
        val certPin = p.filter { it.first == "" }.mapNotNull { e ->
            cleanAddress(e.second.substringBefore('~'))?.let { a ->
                val hash = e.second.substringAfter('~', "").lowercase()
                if (a.startsWith("https://") && HEX64.matches(hash)) a to hash else null
            }
        }.toMap()
        if (addrs.isEmpty()) return null
        return when (path) {
            "join" -> {
                val id = p.firstValue("")?.takeIf {
                    it.length in 20..200 && it.all { c -> c.isLetterOrDigit() || c == '-' || c == '_' }
                } ?: return null
                AppLink.Join(server, name, id, staffId, addrs, certPin)
            }
            "pair" -> AppLink.Pair(server, name,
                normaliseCode(p.firstValue("") ?: return null) ?: return null, staffId, addrs, certPin)
            "invite" -> AppLink.Invite(server, name,
                normaliseCode(p.firstValue("") ?: return null) ?: return null, staffId, addrs, certPin)
            "backup" -> {
                val code = normaliseCode(p.firstValue("") ?: return null)
                    ?.takeIf { it.startsWith("") } ?: return null
                AppLink.Backup(server, name, code, staffId, addrs, certPin)
            }
            else -> null
        }
    }

    private fun List<Pair<String, String>>.firstValue(key: String): String? =
        firstOrNull { it.first == key }?.second

    /** a typed address + code as a link. A backup code on an address
     *  without port (or with :9443) becomes a backup over https; anything
     *  else becomes a pairing. */
    fun typed(address: String, code: String): AppLink? {
        val raw = address.trim()
        val hasScheme = raw.contains("://")
        val afterScheme = raw.substringAfter("://").substringBefore('/')
        val hasPort = Regex("").containsMatchIn(afterScheme)
            || afterScheme.startsWith("[") && afterScheme.contains("]:")
        val c = normaliseCode(code) ?: return null
        val isBackup = c.startsWith("")
        val hinted = isBackup && (!hasPort || afterScheme.endsWith(":9443"))
        val angels = when {
            hinted -> listOf(when {
                hasScheme -> raw
                hasPort -> "https://$raw"
                else -> "https://$raw:9443"
            })
            hasScheme -> listOf(raw)
            hasPort -> listOf("http://$raw")
            // no scheme and no port: first https, then plain http on :3673
            else -> listOf("https://$raw", "http://$raw:3673")
        }.mapNotNull { cleanAddress(it) }.distinct()
        if (angels.isEmpty()) return null
        return if (hinted)
            AppLink.Backup(null, "", c, null, angels, emptyMap())
        else AppLink.Pair(null, "", c, null, angels, emptyMap())
    }

}
