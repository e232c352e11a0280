package org.zalvotix.vault.ui

import org.zalvotix.admin.vpn.VaultLinkServer
import org.zalvotix.vault.core.DirectoryAnswer
import org.zalvotix.vault.core.KeyLog

/**
 * How to ask for the people of a server: which ids to try, in the order to try them. Pure; reads nothing.
 */
object PeopleAsk {
    fun ids(
        sid: String,
        listed: List<VaultLinkServer>,
        matches: (VaultLinkServer) -> Boolean,
        kept: List<String?>,
    ): List<String> {
        // The server being checked is always asked first, by its id. Listed servers that carry this id,
        // now or as a former id, come next, then the ones [matches] picks, then the kept ids.
        val matched = listed.filter { sid.isNotBlank() && (it.serverId == sid || sid in it.formerIds) }
        // Null kept ids become blank and are dropped with a blank sid; distinct keeps first
        // occurrences, so a non-blank sid stays first.
        return (listOf(sid) + matched.map { it.id } + listed.filter(matches).map { it.id } + kept.map { it ?: "" })
            .filter { it.isNotBlank() }
            .distinct()
    }

    /**
     * Ask the host for each candidate until one answers. Once an "isn't signed in" refusal is kept, a
     * later refusal doesn't replace it.
     */
    fun ask(
        server: String,
        ids: List<String>,
        one: (String) -> DirectoryAnswer,
    ): DirectoryAnswer {
        // Nothing to ask, so no host is called.
        if (ids.isEmpty()) return PeopleReplies.failed("The ZalvoTix app on this device lists no server that matches $server.")
        var first: DirectoryAnswer? = null
        for (id in ids) {
            val a = one(id)
            if (a.reached) return a
            KeyLog.info("people: not answered: ${a.why}")
            // A later refusal replaces the kept one unless the kept one says "isn't signed in".
            if (first == null || !first.why.contains("isn't signed in")) first = a
            // A refusal that doesn't point elsewhere ends the asking.
            if (!a.elsewhere) return first!!
        }
        // Non-null: ids isn't empty, and each pass that doesn't return sets first.
        return first!!
    }
}
