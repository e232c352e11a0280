package org.zalvotix.admin.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.ZoneDoc
import org.zalvotix.admin.provider.ProviderCatalogue

/**
 * The server DNS engine's offer to move [domain]'s zone to the DNS company ZalvoTix keeps zones
 * at, with the mover's steps (check, move, status, back) and its last report. Hidden once
 * dismissed, and when the zone is already there and no move has run.
 */
@Composable
internal fun DnsMoveOffer(c: Controller, domain: String, doc: ZoneDoc?) {
    val hub = c.dnsZone
    val to = ProviderCatalogue.managed ?: return
    val move = hub.moves[domain]
    if (move == null && (doc?.provider == to.id || hub.offerHidden(domain))) return
    val busy = hub.moveBusy[domain]
    LpCard {
        CardTitle(LpIcons.bothWays, "Move DNS to ${to.name}", busy?.let { "$it…" })
        move?.let { m ->
            VSpace(8)
            NoteLine(m.message, if (m.ok) Lp.green else Lp.amber)
            (listOfNotNull(m.counts) + m.warnings + m.next).forEach {
                Text(it, color = Lp.muted, style = MaterialTheme.typography.bodySmall)
            }
        }
        VSpace(8)
        ChipRow {
            PillButton("Check the move", LpIcons.search, { hub.moveCheck(domain, to.id) }, style = PillStyle.TONAL, enabled = busy == null)
            if (move?.ok == true) PillButton("Move it", LpIcons.bothWays, { hub.moveYes(domain, to.id) }, style = PillStyle.FILLED, enabled = busy == null)
            if (move != null) {
                PillButton("Check status", LpIcons.refresh, { hub.moveStatus(domain) }, style = PillStyle.OUTLINED, enabled = busy == null)
                PillButton("Put it back", LpIcons.arrowLeft, { hub.moveBack(domain) }, style = PillStyle.OUTLINED, enabled = busy == null)
            } else PillButton("Not now", LpIcons.x, { hub.hideOffer(domain) }, style = PillStyle.OUTLINED)
        }
    }
}
