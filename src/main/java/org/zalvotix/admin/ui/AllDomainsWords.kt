package org.zalvotix.admin.ui

import org.zalvotix.admin.model.plural

/**
 * The words on All web addresses.
 */
object AllDomainsWords {

    /**
     * The headline and the line under it for the given counts, from one function
     * so they cannot drift apart.
     */
    fun answer(total: Int, loose: Int, elsewhere: Int = 0): Pair<String, String> = when {
        // This is checked first, so a total of zero never reaches the other branches.
        total == 0 -> "No web addresses yet" to
            "Link the company you bought them from, or add one on a server's page"

        // With nothing loose or elsewhere, every address is on a server, and the verb agrees with
        // total.
        loose == 0 && elsewhere == 0 -> "All on a server" to
            "${plural(total, "web address", "web addresses")} ${
                if (total == 1) "belongs" else "belong"
            } to a server"

        // Placed and elsewhere, with nothing left over: account for them all
        loose == 0 ->
            "All sorted" to split(total - elsewhere, elsewhere)

        else -> "$loose not on a server" to
            "Pick the server each one belongs to, or mark it as used elsewhere"
    }

    /**
     * Zero counts are dropped: split(3, 1) gives "3 on servers · 1 used elsewhere", split(0, 2)
     * gives "2 used elsewhere", and both zero give an empty string.
     */
    fun split(onServers: Int, elsewhere: Int): String = listOfNotNull(
        onServers.takeIf { it > 0 }?.let { "$it on ${if (it == 1) "a server" else "servers"}" },
        elsewhere.takeIf { it > 0 }?.let { "$it used elsewhere" },
    ).joinToString(" \u00b7 ")

    /**
     * The same answer as a single, shorter line.
     */
    fun rowLine(total: Int, loose: Int, elsewhere: Int = 0): String = when {
        total == 0 -> "None yet"

        // Same branch order as answer, so the row and the headline agree.
        loose == 0 && elsewhere == 0 -> "${plural(total, "address", "addresses")}, all on a server"

        // Name where the other ones went
        loose == 0 -> split(total - elsewhere, elsewhere)

        else -> "$loose of $total not on a server"
    }

    /** The card for the addresses not yet on a server. */
    fun looseCard(n: Int): String =
        "${plural(n, "address", "addresses")} not on a server yet"

    /** The card for the addresses already on a server. */
    fun placedCard(n: Int): String =
        "${plural(n, "address", "addresses")} on a server"

    /** The card for the addresses used somewhere else. */
    fun elsewhereCard(n: Int): String =
        "${plural(n, "address", "addresses")} you use somewhere else"
}
