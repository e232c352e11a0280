package org.zalvotix.admin.web

/**
 * Host-Matching für gespeicherte Web-Einträge. Reine Logik ohne Android-Abhängigkeit.
 *
 * Matching ist host-gebunden mit eTLD+1-Toleranz:
 * - https-Seitenhost:  exakter Host oder gleiche Registrable-Domain.
 * - http-Seitenhost:   Host und Port müssen exakt übereinstimmen.
 * - http-Seiten werden nur für explizit übergebene private Hosts akzeptiert (pageHost-Param).
 */
object WebMatch {

    /** Zweistufige Suffixe; bei Treffer umfasst die Registrable-Domain drei Labels. */
    private val SUFFIX2 = setOf(
        "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "",
        "", "", "", "", "", "",
        "", "", "", "", "", "",
    )

    /**
     * Normalisiert einen gespeicherten Eintrag ODER eine URL zum matchbaren Host
     * (lowercase, ohne Schema/Port/Pfad/Userinfo/Query/Fragment), oder null bei Ungültigem.
     * Akzeptiert URL (http/https) oder nackten Host; lehnt Whitespace/Control ab.
     */
    fun hostOf(site: String): String? {
        var s = site.trim()
        if (s.isEmpty() || s.length > 2000) return null
        if (s.any { it.isWhitespace() || it.code < 0x20 }) return null        // CR/LF/Control/Space
        Regex("").find(s)?.let {                                              // explizites Schema
            if (it.groupValues[1].lowercase() !in setOf("http", "https")) return null
            s = s.substring(it.value.length)                                  // Schema ab ("://" skippen)
        } ?: run {
            if (s.contains("://") || s.startsWith("//")) return null          // unbekanntes oder scheme-relatives Schema → fail closed
        }
        s = s.substringBefore('/').substringBefore('?').substringBefore('#')  // Authority isolieren
        if (s.contains('@')) s = s.substringAfterLast('@')                    // letztes @ gewinnt
        if (s.startsWith("[")) return null                                    // IPv6: nicht unterstützt
        s = s.substringBefore(':').trimEnd('.').lowercase()                   // Port/Host-Punkt weg
        if (s.isEmpty() || s.length > 253) return null                        // leer bzw. überlang
        if (!s.all { (it in 'a'..'z') || (it in '0'..'9') || it == '-' || it == '.' }) return null
        if (s.startsWith(".") || ".." in s) return null                       // leading/empty label
        return s
    }

    private fun isIpv4(h: String) = h.matches(Regex(""))

    /**
     * Private/LAN-Hosts: bestimmte Endungen oder IPv4 aus privaten bzw. CGNAT-Bereichen.
     */
    fun isPrivateHost(host: String): Boolean {
        val h = host.lowercase()
        if (h.endsWith(".internal") || h.endsWith("") || h.endsWith(".local")) return true
        if (!isIpv4(h)) return false
        val p = h.split('.').map { it.toInt() }
        if (p.any { it > 255 }) return false
        return p[0] == 10 ||                                  // 10.0.0.0/8
            (p[0] == 172 && p[1] in 16..31) ||                // 172.16.0.0/12
            (p[0] == 192 && p[1] == 168) ||                   // 192.168.0.0/16
            (p[0] == 100 && p[1] in 64..127)                  // 100.64.0.0/10 (CGNAT)
    }

    /**
     * Host und Port eines Eintrags (Host nach hostOf-Normalisierung).
     * Port fehlt → 443 bei "https://", sonst 80. Expliziter Port muss parsbar sein und
     * in 1..65535 liegen, sonst null → Eintrag matcht gar nichts.
     */
    fun authorityOf(site: String): Pair<String, Int>? {
        val host = hostOf(site) ?: return null                                // Gate: Host/Syntax zuerst
        val s = site.trim()
        val https = s.startsWith("https://", ignoreCase = true)
        var authority = s.substringAfter("://").substringBefore('/').substringBefore('?').substringBefore('#')
        if (authority.contains('@')) authority = authority.substringAfterLast('@')
        // Port: fehlt → Default; explizit → parsbar UND 1..65535, sonst fail closed
        val port = if (authority.contains(':')) {
            authority.substringAfter(':').toIntOrNull()?.takeIf { it in 1..65535 } ?: return null
        } else if (https) 443 else 80
        return host to port
    }

    private fun isHttp(url: String) = url.trim().startsWith("http://", ignoreCase = true)

    /**
     * Host der aktuellen Seite: https → hostOf; http nur für private Hosts, die in
     * privateHosts stehen; alles andere → null (fail closed).
     */
    fun pageHost(url: String, privateHosts: Set<String> = emptySet()): String? {
        if (url.trim().startsWith("https://", ignoreCase = true)) return hostOf(url)
        if (!isHttp(url)) return null
        val host = hostOf(url) ?: return null
        return host.takeIf { isPrivateHost(it) && it in privateHosts }
    }

    /**
     * eTLD+1 per Zweistufen-Liste. IPv4-Literale bleiben unverändert.
     */
    fun registrable(host: String): String {
        if (isIpv4(host)) return host
        val labels = host.split('.')
        if (labels.size <= 2) return host
        val sfx2 = labels.takeLast(2).joinToString(".")
        return if (sfx2 in SUFFIX2) labels.takeLast(3).joinToString(".") else sfx2
    }

    /**
     * Entscheid: true → gespeicherter Eintrag passt zur Seite.
     */
    fun matches(
        pageUrl: String,
        saved: String,
        privateHosts: Set<String> = emptySet(),
    ): Boolean {
        val page = pageHost(pageUrl, privateHosts) ?: return false
        if (isHttp(pageUrl)) {
            val origin = authorityOf(pageUrl) ?: return false
            // http = Host+Port gekoppelt; abweichender Port matcht nie
            return origin == authorityOf(saved)
        }
        val s = hostOf(saved) ?: return false
        // IP-Hosts: nur exakter Vergleich
        if (isIpv4(page) || isIpv4(s)) return page == s
        if ('.' !in page || '.' !in s) return page == s   // Host ohne Punkt: exakt statt Registrable
        return registrable(page) == registrable(s)
    }

    fun matchesAny(
        pageUrl: String,
        saved: List<String>,
        privateHosts: Set<String> = emptySet(),
    ) = saved.any { matches(pageUrl, it, privateHosts) }

    /**
     * Herkunft der Seite als scheme://authority (ohne Pfad/Query/Fragment, Default-Port
     * entfernt). null wenn kein matchbarer Host.
     */
    fun originOf(
        url: String,
        privateHosts: Set<String> = emptySet(),
    ): String? {
        pageHost(url, privateHosts) ?: return null              // Gate: Syntax/Non-http(s)
        val m = Regex("""^(https?)://(?:[^/?#\s]*@)?([^/?#@\s]+)""", RegexOption.IGNORE_CASE).find(url.trim()) ?: return null
        val scheme = m.groupValues[1].lowercase()
        var authority = m.groupValues[2].lowercase()
        authority = when (scheme) {
            "https" -> authority.removeSuffix(":443")
            "http" -> authority.removeSuffix(":80")
            else -> return null
        }
        return "$scheme://$authority"
    }
}
