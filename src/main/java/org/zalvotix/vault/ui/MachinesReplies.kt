package org.zalvotix.vault.ui

import org.zalvotix.admin.vpn.VaultLinkReply

/**
 * Turns a link reply into a [MachinesAnswer].
 */
object MachinesReplies {
    fun of(r: VaultLinkReply): MachinesAnswer {
        if (!r.ok) {
            // An unknown call means there is no link for machines.
            val error = if (r.error == "unknown") "no-link" else r.error
                ?: "The ZalvoTix app couldn't do that."
            return MachinesAnswer(false, error = error)
        }
        // An ok reply that carries no machines part is also treated as no link.
        val m = r.machines
            ?: return MachinesAnswer(false, error = "no-link")
        return MachinesAnswer(
            true,
            status = m.status,
            body = m.body,
        )
    }
}
