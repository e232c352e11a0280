/*
 * Renders a Compose card that walks one domain through having OVH make a zone key and handing it
 * to the domain's server. It reads all state from the controller's dnsApps object and sends every
 * button press back to it. The card is skipped when no server is found, or when OVH neither holds
 * nor answers for nor registers the domain. If OVH is not connected, it only points to the
 * providers screen. Otherwise the ZonePhase picks the block: approval steps while WAITING, a
 * progress note while ASKING or HANDING, and status, action buttons and a record summary in the
 * other phases.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.OvhZoneGrant
import org.zalvotix.admin.app.ZonePhase

/**
 * The "use OVH for this domain" card: gets OVH to make a key for one domain's DNS zone
 * and hands it to the domain's server. Shown only when the domain has a server and OVH
 * holds, answers for or registers the domain.
 */
@Composable
fun DnsForAppsCard(c: Controller, d: String) {
    val app = c.domains.dnsApps
    // Returning before any composable call leaves nothing on screen at all, rather than an empty
    // card.
    val server = app.serverFor(d) ?: return
    val held = app.ovhHoldsIt(d)
    val row = c.domains.row(d)
    // When OVH is not held, the card still appears if the domain row names OVH as answerer or
    // registrar, so the user can be sent to connect it. A missing row hides the card.
    if (!held && row?.answeredBy != "OVH" && row?.registrar != "OVH") return

    // Keyed on d and held, so the zone loads once when held turns true or the domain changes, not
    // on every recomposition. It never loads while OVH is not connected.
    LaunchedEffect(d, held) { if (held) app.loadZone(d) }

    val phase = app.phaseOf(d)
    val message = app.message[d].orEmpty()
    val zone = app.zone[d]

    LpCard(highlight = phase == ZonePhase.WAITING) {
        CardTitle(
            LpIcons.server,
            "Use OVH for this domain",
            if (zone?.ready == true) "On ${server.name}" else null,
        ) {
            InfoButton("What does this do?",
                "OVH makes a key that can only change the DNS of $d. You " +
                    "approve it on OVH's page, and ${server.name} keeps it, so the " +
                    "server can look after the records itself. The key can't touch " +
                    "your other domains or your account.")
        }
        VSpace(10)

        if (!held) {
            IconRow(LpIcons.infoCircle, Lp.muted, "Connect OVH in Providers first.")
            VSpace(10)
            PillButton("Open company logins", LpIcons.cloud, { c.providers.open("ovh") },
                Modifier.fillMaxWidth(), PillStyle.TONAL)
            // This ends only the card's content lambda, so the title and the connect button stay
            // while the phase blocks are skipped.
            return@LpCard
        }

        when (phase) {
            ZonePhase.WAITING -> {
                NumberedStep("1", "Approve on OVH's page",
                    "Choose how long the key lasts, then press Authorise.") {
                    // The chip appears only once a validation link exists to reopen.
                    if (app.validationUrl != null) {
                        ActionChip("Open it again", LpIcons.external, { app.reopenValidation() })
                    }
                }
                VSpace(8)
                NumberedStep("2", "Come back", "This page carries on by itself.") {}
                VSpace(8)
                NoteLine("Waiting for your approval…", Lp.cyan, LpIcons.clock)
                VSpace(10)
                PillButton("Cancel", LpIcons.x, { app.cancel(d) }, Modifier.fillMaxWidth(), PillStyle.OUTLINED)
            }

            ZonePhase.ASKING, ZonePhase.HANDING ->
                NoteLine(message, Lp.cyan, LpIcons.clock)

            ZonePhase.IDLE, ZonePhase.DONE, ZonePhase.FAILED -> {
                // A FAILED phase suppresses the green managed row even for a ready zone, so the
                // red failure note below is not contradicted.
                if (zone?.ready == true && phase != ZonePhase.FAILED) {
                    IconRow(LpIcons.checkCircle, Lp.green,
                        "${server.name} manages the DNS of $d at OVH.")
                } else if (zone != null && !zone.ready) {
                    NoteLine(zone.error?.let { "${server.name} has the domain, but OVH says: $it" }
                        ?: "${server.name} has the domain but cannot use it yet.",
                        Lp.amber, LpIcons.warn)
                } else if (phase == ZonePhase.IDLE) {
                    IconRow(LpIcons.infoCircle, Lp.muted,
                        "One key for $d only. You approve it on OVH's page.")
                }
                if (phase == ZonePhase.DONE) {
                    VSpace(6); NoteLine(message, Lp.green, LpIcons.checkCircle)
                }
                if (phase == ZonePhase.FAILED) {
                    VSpace(6); NoteLine(message, Lp.red, LpIcons.warn)
                }
                VSpace(10)
                // A pending retry takes precedence over starting again. Otherwise a ready zone
                // gets a tonal "Make a new key" button, and a missing or unready zone gets a
                // filled "Use OVH" button.
                if (app.canRetry(d)) {
                    PillButton("Give it to ${server.name} again", LpIcons.refresh,
                        { app.retryHandOver(d) }, Modifier.fillMaxWidth(), PillStyle.FILLED)
                } else {
                    PillButton(
                        if (zone?.ready == true) "Make a new key" else "Use OVH for $d",
                        LpIcons.key, { app.start(d) }, Modifier.fillMaxWidth(),
                        if (zone?.ready == true) PillStyle.TONAL else PillStyle.FILLED,
                    )
                }
                if (zone?.ready == true) {
                    VSpace(8)
                    PillButton("List records", LpIcons.list, { app.listRecords(d) },
                        Modifier.fillMaxWidth(), PillStyle.TONAL,
                        busy = app.recordsBusy, busyLabel = "Reading…")
                    // Records show only after listRecords has stored a result for this domain.
                    app.records[d]?.let { RecordsSeen(it) }
                }
            }
        }
    }
}

@Composable
private fun RecordsSeen(records: OvhZoneGrant.Records) {
    VSpace(10)
    InsetPanel {
        Text(
            "${records.ok} fine · ${records.missing} missing · " +
                "${records.different} different · ${records.extra} added by hand",
            style = MaterialTheme.typography.bodySmall,
        )
        VSpace(6)
        if (records.rows.isEmpty()) Text("The server sees no records.", style = MaterialTheme.typography.bodyMedium)
        // The list is capped at 40 rows. For example, 55 rows show the first 40, followed by "and
        // 15 more".
        records.rows.take(40).forEach { r ->
            Text("${r.name}  ${r.type}  ${r.values}  ·  ${r.state}",
                style = MaterialTheme.typography.bodySmall)
        }
        if (records.rows.size > 40) {
            Text("and ${records.rows.size - 40} more", style = MaterialTheme.typography.bodySmall)
        }
    }
}
