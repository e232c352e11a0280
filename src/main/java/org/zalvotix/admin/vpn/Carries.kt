package org.zalvotix.admin.vpn

/**
 * The plain-language carries list.
 */
object Carries {

    const val NEEDS = "ZalvoTix 0.10.114"

    /** Shown while a connection's server has not yet shared its names. */
    const val WAITING = "Waiting for its server to share its names"

    /** A one-line summary of what a connection carries, or null when there is nothing to tell. */
    fun summary(title: String, c: NetCarries?): String? {
        if (c == null) return null
        return when {
            // Checked first, so a connection carrying everything never shows as waiting, even
            // before its names are known.
            c.all -> "Carries: All your internet"
            !c.known -> WAITING
            else -> {
                // Show the first suffix, or else the first name.
                val one = c.suffixes.firstOrNull() ?: c.names.firstOrNull()
                // No suffix and no name leaves the tail empty, giving "Carries: Home only" for a
                // title of Home.
                val tail = one?.let { " · $it" }.orEmpty()
                "Carries: $title only$tail"
            }
        }
    }

    /**
     * True while the connection does not carry everything and its names are not yet known.
     */
    fun waiting(c: NetCarries?): Boolean = c != null && !c.all && !c.known

    /** The address without its prefix length. */
    private fun plain(a: String) = a.substringBefore('/').trim()

    fun rows(title: String, c: NetCarries): List<CarryRow> {
        val out = mutableListOf<CarryRow>()

        out += CarryRow(
            id = "network",
            title = "Its private network",
            line = c.network.joinToString(", ").ifBlank { "None" },
            tone = CarryTone.GOOD,
        )

        // Until names are known, one waiting row stands in for both the own-addresses and names
        // rows.
        if (!c.known && !c.all) {
            out += CarryRow(
                id = "waiting",
                title = "Its names",
                line = WAITING,
                tone = CarryTone.AMBER,
            )
        } else {
            val own = c.own.map(::plain).joinToString(" · ").ifBlank { "None, only its private network" }
            out += CarryRow(
                id = "own",
                title = "Its own addresses",
                line = own,
                tone = CarryTone.GOOD,
            )

            // Suffixes are listed one by one, other names only counted.
            val also = buildList {
                for (s in c.suffixes) add("$s and everything under it")
                // With one suffix a.lan and three names the line reads "a.lan and everything under
                // it · 3 other names".
                if (c.names.isNotEmpty()) add(
                    if (c.names.size == 1) "1 other name" else "${c.names.size} other names"
                )
            }.joinToString(" · ").ifBlank { "None" }
            out += CarryRow(
                id = "names",
                title = "Names it answers",
                line = also,
                tone = CarryTone.GOOD,
            )
        }

        // Always added, amber when everything goes through the connection.
        out += if (c.all) CarryRow(
            id = "else",
            title = "Everything else",
            line = "Goes through $title too",
            tone = CarryTone.AMBER,
        ) else CarryRow(
            id = "else",
            title = "Everything else",
            line = "Your normal connection and your normal DNS",
            tone = CarryTone.GOOD,
        )

        out += CarryRow(
            id = "all",
            title = "Use for all my internet",
            line = if (c.all) "On · everything goes through $title" else "Off · only switch on if you really want this",
            tone = if (c.all) CarryTone.AMBER else CarryTone.OFF,
        )

        return out
    }
}
