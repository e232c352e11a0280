/*
 * Stateless rules for handling web links: where a link opens, which links belong to other apps, a
 * short label taken from the host, how a URL is trimmed before it is stored, and stepping between
 * open tabs with wrap-around. Each function works only on its arguments, so calls can come in any
 * order.
 */
package org.zalvotix.admin.app

object WebTabRules {

    enum class Route { TAB, BROWSER, SYSTEM }

    /**
     * A URL with no ':' gets an empty scheme, so it goes to SYSTEM like every non-http(s) scheme.
     * Otherwise a webIn of "browser" wins. A tab is used only when tabs are possible and the
     * screen is wide or the link came from inside a page; e.g. https with canTab true, wide false
     * and inPage false gives BROWSER.
     */
    fun route(url: String, webIn: String, canTab: Boolean, wide: Boolean, inPage: Boolean = false): Route {
        val scheme = url.substringBefore(':', "").lowercase()
        if (scheme != "http" && scheme != "https") return Route.SYSTEM
        if (webIn == "browser") return Route.BROWSER
        return if (canTab && (wide || inPage)) Route.TAB else Route.BROWSER
    }

    fun isAppLink(url: String): Boolean {
        val schemes = setOf("mailto", "tel", "sms", "smsto", "geo")
        val scheme = url.substringBefore(':', "").lowercase()
        if (scheme !in schemes) return false
        // Whitespace anywhere rejects the link even when the scheme matches.
        return url.none { it.isWhitespace() }
    }

    fun nameFor(url: String): String {
        val host = url.substringAfter("://", url)
            .substringBefore('/').substringBefore('?')
            .substringBefore('#').substringAfterLast('@')
            .substringBefore(':').removePrefix("www.")
        return host.ifBlank { url }
    }

    // Keeps only http(s) URLs without credentials in the host part. A query that looks
    // secret drops query and fragment; a fragment that looks secret drops the fragment.
    fun savable(url: String?): String? {
        val u = url?.trim() ?: return null
        if (u.substringBefore("://", "").lowercase().let { it != "http" && it != "https" }) return null
        if (u.length > 500) return null
        val body = u.substringAfter("://")
        // An '@' before the first '/' or '?' counts as user info and refuses the whole URL.
        if (body.substringBefore('/').substringBefore('?').contains('@')) return null
        val query = body.substringAfter('?', "").substringBefore('#')
        val fragment = body.substringAfter('#', "")
        val base = u.substringBefore('?').substringBefore('#')

        fun secreted(carrier: String) =
            Regex("(token|secret|pass|pwd|key|auth|session|code|sig|jwt|otp|credential)", RegexOption.IGNORE_CASE)
                .containsMatchIn(carrier)
        val blob = { p: String -> p.length > 60 }

        fun clean() = query.isEmpty() ||
            query.split('&').all { it.substringBefore('=').let { n -> !secreted(n) } && !blob(it.substringAfter('=', "")) }
        fun cleanFragment() = fragment.isEmpty() || (!secreted(fragment) && !blob(fragment))

        val k = if (clean()) true else false
        val f = if (cleanFragment()) true else false
        // A failing query drops the fragment as well, even when the fragment alone would pass.
        return when {
            k && f -> u
            k -> u.substringBefore('#')
            else -> base
        }
    }

    fun cycle(ids: List<String>, active: String?, delta: Int): String? {
        if (ids.isEmpty()) return null
        val i = ids.indexOf(active).let { if (it < 0) 0 else it }
        // floorMod keeps negative steps in range; e.g. ids [a,b,c], active a, delta -1 gives
        // floorMod(-1,3)=2, so c. An unknown or null active starts from index 0.
        return ids[Math.floorMod(i + delta, ids.size)]
    }
}
