/*
 * Lists the OVH API calls the app requests as labelled groups of method-and-path rules, and checks
 * approved rule strings against them. Each approved entry is a "METHOD path" string. allows splits
 * it, accepts a matching or "*" verb, and turns the path's `*` into a regex wildcard that must
 * cover the whole requested path. canResize and canUseDedicated pass only when each of their fixed
 * calls is covered by at least one approved entry. rules flattens the groups in order and drops
 * repeated method-path pairs.
 */
package org.zalvotix.admin.ovh

/**
 * The OVH API calls this app asks to be allowed, each as a [Rule.method] and
 * [Rule.path]; a `*` in the path stands for any text (a server name, a
 * domain, "x").
 */
object OvhRights {
    /**
     * A plain class, not a data class, so two Rules with the same method and path are not equal.
     * For that reason rules de-duplicates by a "method path" string key rather than by the
     * objects.
     */
    class Rule(val method: String, val path: String)

    /**
     * One labelled group: [words] is what the user is shown, and [rules] the
     * calls it allows.
     */
    class Group(val words: String, val rules: List<Rule>)

    /**
     * Shorthand that keeps the group lists below short; it adds nothing to the constructor.
     */
    private fun rule(method: String, path: String) = Rule(method, path)

    /** Every rule, grouped under the words that describe it. */
    val groups: List<Group> = listOf(
        Group(
            "See your servers, their details, renewal dates and the systems OVH can install",
            listOf(
                rule("GET", "/vps"),
                rule("GET", "/vps/*"),
            )
        ),
        Group(
            "Restart a server",
            listOf(
                rule("POST", "/vps/*/reboot"),
            )
        ),
        Group(
            "Turn a server on or off",
            listOf(
                rule("POST", "/vps/*/start"),
                rule("POST", "/vps/*/stop"),
            )
        ),
        Group(
            "Open a server's console",
            listOf(
                rule("POST", "/vps/*/getConsoleUrl"),
            )
        ),
        Group(
            "Reinstall a server (this wipes it, and only after you type its name)",
            listOf(
                rule("POST", "/vps/*/rebuild"),
            )
        ),
        Group(
            "Switch a server to the rescue system and back (needed to encrypt its disk)",
            listOf(
                rule("PUT", "/vps/*"),
            )
        ),
        Group(
            "See which bigger sizes a server can move to, and what they cost",
            listOf(
                rule("GET", "/order/upgrade/vps/*"),
            )
        ),
        Group(
            "Change a server's size, only after you confirm the new price",
            listOf(
                rule("POST", "/order/upgrade/vps/*"),
            )
        ),
        Group(
            "See your dedicated servers, their hardware and renewal dates",
            listOf(
                rule("GET", "/dedicated/server"),
                rule("GET", "/dedicated/server/*"),
            )
        ),
        Group(
            "Restart a dedicated server",
            listOf(
                rule("POST", "/dedicated/server/*/reboot"),
            )
        ),
        Group(
            "Switch a dedicated server to the rescue system and back (needed to encrypt its disks)",
            listOf(
                rule("PUT", "/dedicated/server/*"),
            )
        ),
        Group(
            "Reinstall a dedicated server (this wipes it, and only after you type its name)",
            listOf(
                rule("POST", "/dedicated/server/*/reinstall"),
            )
        ),
        Group(
            "See your recent bills",
            listOf(
                rule("GET", "/me/bill*"),
            )
        ),
        Group(
            "See what OVH sells and what it costs",
            listOf(
                rule("GET", "/order/catalog/*"),
            )
        ),
        Group(
            "Build an order (a server, a domain or a free DNS zone) in a basket, so you can see the exact price",
            listOf(
                rule("POST", "/order/cart"),
                rule("GET", "/order/cart/*"),
                rule("POST", "/order/cart/*/assign"),
                rule("POST", "/order/cart/*/vps"),
                rule("POST", "/order/cart/*/vps/options"),
                rule("POST", "/order/cart/*/domain"),
                rule("POST", "/order/cart/*/dns"),
                rule("POST", "/order/cart/*/item/*/configuration"),
                rule("DELETE", "/order/cart/*"),
            )
        ),
        Group(
            "Place the order, only when you press Buy and confirm the price",
            listOf(
                rule("POST", "/order/cart/*/checkout"),
            )
        ),
        Group(
            "See your domains, their renewal dates and DNS records",
            listOf(
                rule("GET", "/domain"),
                rule("GET", "/domain/*"),
            )
        ),
        Group(
            "Change DNS records (only after you press Apply on a preview, with a backup made first)",
            listOf(
                rule("POST", "/domain/zone/*"),
                rule("PUT", "/domain/zone/*"),
                rule("DELETE", "/domain/zone/*"),
            )
        ),
        Group(
            "Set a server's reverse DNS",
            listOf(
                rule("GET", "/ip/*"),
                rule("POST", "/ip/*/reverse"),
                rule("DELETE", "/ip/*/reverse/*"),
            )
        ),
        Group(
            "Save the owner details of a new domain and hide them in the public whois",
            listOf(
                rule("GET", "/me/contact*"),
                rule("POST", "/me/contact"),
                rule("POST", "/domain/*/owo"),
            )
        ),
    )

    /** Whether the [approved] rules allow both looking up and ordering a server resize. */
    fun canResize(approved: List<String>): Boolean =
        listOf("GET", "POST").all { method -> approved.any { allows(it, method, "/order/upgrade/vps/x") } }

    fun canUseDedicated(approved: List<String>): Boolean {
        val doors = listOf(
            "GET" to "/dedicated/server",
            "GET" to "/dedicated/server/x",
            "PUT" to "/dedicated/server/x",
            "POST" to "/dedicated/server/x/reboot",
            "POST" to "/dedicated/server/x/reinstall",
        )
        // An empty approved list makes this false, and each pair may be covered by a different
        // entry.
        return doors.all { (method, path) -> approved.any { allows(it, method, path) } }
    }

    /** Does the rule [approved] ("METHOD path", `*` as wildcard) cover (method, path)? */
    private fun allows(approved: String, method: String, path: String): Boolean {
        // This is the text before the first space, upper-cased so that "get /vps" counts as GET;
        // an entry with no space keeps its whole text here. The method argument is compared as
        // given, and the callers shown pass it upper-case.
        val mVerb = approved.substringBefore(' ').uppercase()
        // With no space the path becomes empty, and an empty pattern matches only an empty path,
        // so such an entry allows nothing here.
        val mPath = approved.substringAfter(' ', "")
        // A "*" verb accepts every method.
        val verbOk = mVerb == method || mVerb == "*"
        if (!verbOk) return false
        val pattern = mPath.split("*").joinToString(".*") { Regex.escape(it) }
        // matches needs the whole path to fit, not just a part of it, so "GET /vps" does not cover
        // "/vps/x".
        return Regex(pattern).matches(path)
    }

    /** All rules in group order, each method and path reported once. */
    val rules: List<Rule>
        get() = groups.flatMap { it.rules }.distinctBy { "${it.method} ${it.path}" }
}
