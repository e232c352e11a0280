package org.zalvotix.admin.app

import kotlinx.coroutines.withContext
import org.zalvotix.admin.domains.DnsException
import org.zalvotix.admin.domains.NamecheapHost
import org.zalvotix.admin.domains.ZoneBackup

/**
 * Puts the name servers at Namecheap back as [backup] recorded them. The name servers
 * are read straight after they were set, and that reading, never Namecheap's reply,
 * is what gets reported: "put back" is not claimed while Namecheap still shows
 * something else.
 */
internal suspend fun DomainsHub.applyUndoAtNamecheap(
    backup: ZoneBackup, domainName: String, move: DnsMoveState, nc: NamecheapHost,
) {
    try {
        // Servers are saved comma-joined; blank pieces are dropped, so an empty entry gives an
        // empty list.
        val back = backup.extras["nsServers"].orEmpty().split(',').filter { it.isNotBlank() }
        // With no servers recorded there is nothing to set, so Namecheap's own name servers are
        // used instead.
        val ours = backup.extras["nsUsingOurDns"] == "true" || back.isEmpty()
        val now = withContext(c.p.io) {
            if (ours) nc.setDefaultNameservers(domainName) else nc.setNameservers(domainName, back)
            // Read straight after the set, in the same IO block, so the check sees what Namecheap
            // now holds.
            nc.nameserverState(domainName)
        }
        // Case is ignored but order counts: the same servers in another order are not verified.
        val verified = if (ours) now.usingOurDns else !now.usingOurDns &&
            now.servers.map(String::lowercase) == back.map(String::lowercase)
        // A verified undo clears registrarDone; otherwise the earlier value stays.
        moves[domainName] = (moves[domainName] ?: move).copy(
            registrarDone = !verified && (moves[domainName] ?: move).registrarDone,
            message = if (verified) {
                val to = if (ours) "Namecheap's own name servers" else back.joinToString(", ")
                "Put back at Namecheap as they were (checked): $to."
            } else {
                val now2 = if (now.usingOurDns) "its own" else now.servers.joinToString(", ")
                "Namecheap accepted the change but still shows $now2 name servers. " +
                    "Look at the domain in your Namecheap account."
            },
            errorText = "",
        )
    } catch (e: DnsException) { fail(domainName, e.message ?: "Namecheap would not change them.") }
    catch (e: Exception) { fail(domainName, "Couldn't reach Namecheap.") }
}
