/*
 * Classifies a raw link string as an Incoming variant, or returns null when it fits none. classify
 * first rejects blank, over-long or control-character input. It then lets Brand.data.linkRest
 * extract the app-link remainder: the path before any query picks the variant, and the query,
 * parsed by query, feeds join and connect. Links without that remainder can still name a fragment
 * invite, which joinOf rebuilds as a join link from the URL's origin, a cleaned address and a
 * token that must match TOKEN.
 */
package org.zalvotix.admin.oneapp

import org.zalvotix.admin.api.ID_RULE
import org.zalvotix.admin.brand.Brand

/**
 * Turns an incoming deep link or web link into an [Incoming].
 */
object IncomingLink {

    fun classify(raw: String): Incoming? {
        val link = raw.trim()
        // After trimming, a 4000-character link is still classified and a 4001-character one
        // returns null.
        if (link.isEmpty() || link.length > 4000) return null
        // A single character below 0x20, such as a tab or newline, rejects the whole link.
        if (link.any { it.code < 0x20 }) return null

        if (link.startsWith("")) return Incoming.Access(link)
        Brand.data.linkRest(link)?.let { rest ->
            val path = rest.substringBefore('?').trim(*charArrayOf()).lowercase()
            val q = query(rest)
            return when (path) {
                "access" -> Incoming.Access(link)
                "pair", "backup" -> Incoming.Pair(link)
                "invite" -> Incoming.Invite(link)
                "join" -> {
                    if (q[""] == null && q["server"] != null && q["invite"] != null)
                        // If joinOf rejects the server or token, the raw link is still returned as
                        // a Join instead of null.
                        joinOf(q["server"]!!, q["invite"]!!) ?: Incoming.Join(link)
                    else Incoming.Join(link)
                }
                "add-backup" -> Incoming.AddBackup
                // Sign in to a remote server.
                "connect" -> Incoming.Connect((q["server"] ?: "").trim(), (q["code"] ?: "").trim())
                else -> {
                    // A mounted module's own screen; the name must pass the id rule and the
                    // argument is capped.
                    if (path.startsWith("")) {
                        val name = path.removePrefix("").substringBefore('/')
                        if (ID_RULE.matches(name)) Incoming.Ext(name, q["arg"]?.take(200))
                        else null
                    } else null
                }
            }
        }
        // A website invite carrying its token in the fragment.
        val fragToken = query(link.substringAfter('#', ""))["lp-invite"]
        if (fragToken != null && link.contains('#')) {
            // Wrap it into a join link bound to the site's origin.
            val httpLink = if (link.contains("://")) link else "https://$link"
            // A non-http(s) URL or one carrying a user-info '@' ends classification with null.
            val net = origin(httpLink) ?: return null
            return joinOf(net, fragToken)
        }
        return null
    }

    private fun joinOf(server: String, token: String): Incoming.Join? {
        val addr = Links.cleanAddress(origin(if (server.contains("://")) server else "http://$server") ?: return null) ?: return null
        if (!TOKEN.matches(token)) return null
        return Incoming.Join("${Brand.linkStart}join?v=1&t=$token" + "" + enc(addr))
    }

    private fun origin(url: String): String? {
        val scheme = url.substringBefore("://", "").lowercase()
        if (scheme != "http" && scheme != "https") return null
        val hostPath = url.substringAfter("://").substringBefore('/').substringBefore('?').substringBefore('#')
        if (hostPath.isEmpty() || hostPath.contains('@')) return null
        return "$scheme://$hostPath"
    }

    private fun query(s: String): Map<String, String> {
        // Text with no '?' is parsed whole, which lets a bare fragment like lp-invite=abc be read
        // directly.
        val body = s.substringAfter('?', if (s.contains('?')) "" else s)
        val out = LinkedHashMap<String, String>()
        for (pair in body.split(*charArrayOf())) {
            if (pair.isEmpty()) continue
            // putIfAbsent keeps the first value of a repeated key, so later duplicates are
            // ignored.
            out.putIfAbsent(Links.decode(pair.substringBefore('=')), Links.decode(pair.substringAfter('=', "")))
        }
        return out
    }

    private fun enc(s: String): String = buildString {
        for (c in s) {
            if (c.isLetterOrDigit() || c in "") append(c)
            else for (b in c.toString().encodeToByteArray())
                // Each UTF-8 byte becomes '%' plus uppercase high and low nibbles, so byte 0xC3
                // becomes %C3.
                append('%').append("0123456789ABCDEF"[(b.toInt() and 0xFF) shr 4]).append("0123456789ABCDEF"[b.toInt() and 0x0F])
        }
    }

    private val TOKEN = Regex("")
}
