package org.zalvotix.admin.ui

import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.health.AttentionItem
import org.zalvotix.admin.model.Server

/**
 * Picks the attention finding to show: only findings with an action, not dismissed,
 * on servers whose facts are confirmed.
 */
object Attention {
    /** The next actionable finding, as (server, finding). Null = nothing to show. */
    fun next(c: Controller): Pair<Server, AttentionItem>? {
        // Nothing is offered while the vault is paused, locked or on its start screen.
        if (c.vaultPaused() || c.vaultLocked() || c.vaultStartScreen) return null
        for (s in c.servers) {
            if (!c.factsConfirmed(s)) continue
            val att = c.health.doc(s)?.attention ?: continue
            for (a in att) {
                if (a.action == null) continue
                // Dismissals are keyed "serverId:findingId", so dismissing on one server leaves
                // other servers' findings showing.
                if (c.health.dismissed.contains("${s.id}:${a.id}")) continue
                // The first match wins, in server order, then finding order.
                return s to a
            }
        }
        return null
    }
}
