package org.zalvotix.vault.ui

import org.zalvotix.admin.vpn.LinkPerson
import org.zalvotix.admin.vpn.VaultLinkReply
import org.zalvotix.vault.core.DirectoryAnswer
import org.zalvotix.vault.core.Who

/**
 * A reply about a server from the ZalvoTix app, told as the answer the vault asks for, or as the
 * reason there isn't one.
 */
object PeopleReplies {
    fun of(
        r: VaultLinkReply?,
        silent: String = "The ZalvoTix app didn't answer. Open it and try again.",
    ): DirectoryAnswer {
        // A missing reply is told with the caller's [silent] text.
        if (r == null) return failed(silent)
        if (!r.ok) {
            val why = r.error.orEmpty()
            // An "unknown" refusal is told as an app too old for this request.
            if (why == "unknown") {
                return failed("The ZalvoTix app on this device is too old for this. Update it and try again.")
            }
            // These refusals are about this server only, so another server may still answer.
            val moved =
                why.startsWith("That server isn't in") || why == "This server isn't signed in on this device."
            // A blank error gets a generic message; any other is quoted as the app gave it.
            return failed(
                if (why.isBlank()) "The ZalvoTix app couldn't do that." else "The ZalvoTix app said: $why",
                elsewhere = moved,
            )
        }
        // An ok reply without people still counts as not reached.
        val folk = r.people ?: return failed("The ZalvoTix app isn't ready. Open it once and try again.")
        return DirectoryAnswer(
            reached = true,
            me = folk.me?.let { who(it) },
            found = folk.found?.let { who(it) },
            people = folk.people.map { who(it) },
        )
    }

    private fun who(person: LinkPerson) = Who(person.email, person.name)

    /** An answer that says the server wasn't reached, and why. */
    fun failed(
        why: String,
        elsewhere: Boolean = false,
    ) = DirectoryAnswer(reached = false, why = why, elsewhere = elsewhere)
}
