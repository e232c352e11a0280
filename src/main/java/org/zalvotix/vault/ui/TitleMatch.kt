package org.zalvotix.vault.ui

import org.zalvotix.admin.web.WebMatch

object TitleMatch {

    private val NOISE: Set<String> = setOf(
        // generic auth/UI words that appear in titles but carry no entity
        "the", "and", "for", "login", "log", "sign", "signin", "", "", "out", "account",
        "accounts", "password", "passwords", "user", "users", "", "your", "page", "home",
        "welcome", "", "", "app", "web", "online", "portal", "www", "", "org", "net",
        "", "", "", "", "", "", "", "", "", "", "", "auth", "secure", "",
        "mobile", "new", "tab", "untitled", "https", "http", "vault", "main", "dashboard",
    )

    // Identifying words from the sites: the registrable domain's first label, and the
    // words of the host left of the registrable domain.
    private fun siteWords(sites: List<String>): Pair<List<String>, List<String>> {
        val aliases = LinkedHashSet<String>()
        val subs = LinkedHashSet<String>()
        for (u in sites) {
            val host = WebMatch.hostOf(u)?.removePrefix("") ?: continue
            if (host.all { it.isDigit() || it == '.' }) continue // bare IP
            val reg = WebMatch.registrable(host)
            val sld = reg.substringBefore('.')
            if (sld.length >= 2 && sld !in NOISE) aliases.add(sld)
            host.removeSuffix(reg).trimEnd(*charArrayOf()).split(*charArrayOf())
                .filter { it.length >= 3 && it !in NOISE }
                .forEach { subs.add(it) }
        }
        return aliases.toList() to subs.toList()
    }

    // Significant name words: length >= 2 and not noise.
    private fun nameWords(name: String): List<String> =
        WindowTitles.words(name).filter { it.length >= 2 && it !in NOISE }

    fun score(title: String, c: FillCandidate): Int {
        val page = WindowTitles.page(title)
        val w = WindowTitles.words(page).toSet()
        if (w.isEmpty()) return 0
        val titleCompact = WindowTitles.words(page).joinToString("") // for compound-brand substring
        var s = 0
        val (aliases, subs) = siteWords(c.sites)
        for (a in aliases) {
            if (a in w) s += 10
            else if (a.length >= 4 && titleCompact.contains(a)) s += 6 // alias inside a compound title word
        }
        for (sd in subs) if (sd in w) s += 2
        val nws = nameWords(c.name)
        val nameCompact = WindowTitles.words(c.name).joinToString("")
        if (nameCompact.length >= 3 && titleCompact.contains(nameCompact)) s += 8 // whole name inside the title
        val nameHits = nws.count { it in w }
        s += minOf(nameHits, 2) * 3
        if (nws.isNotEmpty() && nameHits == nws.size && nws.size > 1) s += 2 // whole multiword name
        return s
    }

    fun rank(title: String, all: List<FillCandidate>): List<FillCandidate> =
        all.map { it to score(title, it) }
            .filter { it.second > 0 }
            .sortedWith(compareBy({ -it.second }, { !it.first.favorite }, { it.first.name.lowercase() },
                { it.first.username.lowercase() }))
            .map { it.first }
}
