/*
 * Answers a vault people lookup by checking the request, finding the server by any of its ids, and
 * asking that paired server's API for matching people on the IO dispatcher. Each reply carries ok
 * plus either the people or a message for the manager. API errors fold into three messages: can't
 * reach it, too old, or the server's own message.
 */
package org.zalvotix.admin.app

import kotlinx.coroutines.withContext
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.oneapp.AppResult
import org.zalvotix.admin.vpn.VaultLinkReply
import org.zalvotix.admin.vpn.VaultLinkRequest

/**
 * The people lookup: one server answering a request for people from its
 * vault, checking everything it was sent first.
 */
object PeopleLink {

    /** Shown when the server predates the people action. */
    const val TOO_OLD = "This server is too old to look people up."

    suspend fun answer(c: Controller, q: VaultLinkRequest): VaultLinkReply {
        // The search text is capped at 64 characters; a blank server id can match nothing.
        if (q.serverId.isBlank() || q.find.length > 64) {
            return VaultLinkReply(ok = false, error = "The request wasn't understood.")
        }
        // At most 100 emails of up to 128 characters each are forwarded.
        if (q.emails.size > 100 || q.emails.any { it.length > 128 }) {
            return VaultLinkReply(ok = false, error = "The request wasn't understood.")
        }
        val server = c.serverByAnyId(q.serverId)
            ?: return VaultLinkReply(ok = false, error = "That server isn't in the ${Brand.name} app.")
        // A known but unpaired server is refused before any network call.
        if (server.paired == null) {
            return VaultLinkReply(ok = false, error = "This server isn't signed in on this device.")
        }
        val api = c.pair.api
        val result = withContext(c.p.io) {
            c.pair.onServerPublic(server) { ip, port, fp ->
                api.vaultPeople(ip, port, q.find.trim(), q.emails, fp)
            }
        }
        // Only the outcome or error code is logged, never the search text or emails.
        c.p.log("people ${server.name}: ${if (result is AppResult.Ok) "answered" else (result as AppResult.Err).code}")
        // For example, not_panel reads as unreachable here, while a 404 status or not_found gives
        // TOO_OLD.
        return when (result) {
            is AppResult.Ok -> VaultLinkReply(ok = true, people = result.value)
            is AppResult.Err -> VaultLinkReply(
                ok = false,
                error = when {
                    // Couldn't reach it.
                    result.offline || result.code == "offline" || result.code == "not_panel" ->
                        "Can't reach it now."
                    // An old server has no people endpoint.
                    result.code == "not_found" || result.status == 404 -> TOO_OLD
                    else -> result.message
                },
            )
        }
    }
}
