/*
 * Renders the DNS records page for one domain from state kept in the controller's DNS zone hub.
 * The page reads records through the hub when the domain changes, then draws either a loading or
 * failure card or the full records card. The zone's mode string picks the header action: automatic
 * mode offers a fix that adds missing records, and every other mode offers a re-read. Records are
 * shown in three fixed groups, each showing only flagged entries unless the shared show-all toggle
 * is on. RecordLine colours one record by its state and shows why it needs attention.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.DnsZoneHub
import org.zalvotix.admin.app.ZoneDoc
import org.zalvotix.admin.app.ZoneRecord
import org.zalvotix.admin.install.StepMode
import org.zalvotix.admin.provider.ProviderCatalogue
import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.background
import androidx.compose.foundation.shape.CircleShape

@Composable
fun DnsRecordsPage(c: Controller, domain: String) {
    val hub = c.dnsZone
    // Keyed on the domain, so the hub reloads each time the page switches to another domain, not
    // on every recomposition.
    LaunchedEffect(domain) { hub.load(domain) }
    // With no server known for the domain, the page draws nothing at all, not even the move offer
    // below.
    val server = hub.serverOf(domain) ?: return
    val doc = hub.docs[domain]
    val row = c.domains.row(domain)
    // A missing busy entry counts as not busy.
    val busy = hub.busy[domain] == true
    // Keyed on the domain, so the toggle resets to false for a new domain. This one flag is shared
    // by every group, so tapping any group's toggle expands or folds all of them.
    var showAll by remember(domain) { mutableStateOf(false) }

    val clip = LocalClipboardManager.current
    // Drawn before the null check, so the offer can appear while records are still unread.
    DnsMoveOffer(c, domain, doc)

    if (doc == null) {
        // Nothing loaded yet: show that the records are being read, or why reading failed
        LpCard {
            CardTitle(
                LpIcons.list,
                "DNS records",
                sub = if (busy) "Reading ${server.name}…" else null
            ) {
                // Disabled while the hub is busy, so repeated taps cannot start overlapping reads.
                AssistChip(
                    onClick = { hub.load(domain) },
                    label = { Text("Read records") },
                    leadingIcon = { Icon(LpIcons.refresh, null) },
                    enabled = !busy
                )
            }
            // A failure message shows only when the hub holds one for this domain. It sits under
            // the chip, so the user can retry.
            hub.failed[domain]?.let {
                VSpace(8)
                NoteLine(it, Lp.muted, LpIcons.infoCircle)
            }
        }
        return
    }

    // Any mode string other than "automatic" or "manual", including an unknown one, falls back to
    // CHECK.
    val mode = when (doc.mode) {
        "automatic" -> StepMode.AUTO
        "manual" -> StepMode.MANUAL
        else -> StepMode.CHECK
    }
    val toLookAt = doc.toLookAt
    // The card is highlighted whenever at least one record still needs a look.
    LpCard(highlight = toLookAt > 0) {
        // Header: the count, the records mode and its chip, then the actions
        BoxWithConstraints(Modifier.fillMaxWidth(), content = DnsRecordsBody(toLookAt, mode, hub, domain, doc, server))
        VSpace(8)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The busy state is read again inside headerActions rather than passed in.
            headerActions(mode, domain, hub)
        }

        // If the zone is not linked or not complete, explain how to set it at the provider
        if (!doc.linked || !doc.complete) {
            // The instruction box shows if the zone is unlinked or incomplete, even when the
            // provider is known.
            EntryBox(true) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(9.dp)
                ) {
                    Icon(
                        LpIcons.globe,
                        null,
                        tint = Lp.cyan,
                        modifier = Modifier.size(20.dp)
                    )
                    Text("At your provider", fontWeight = FontWeight.SemiBold)
                }
                VSpace(8)
                // A zone with no provider is treated as "manual".
                val providerNow = ProviderCatalogue.byId(doc.provider ?: "manual")
                // The name shown falls back from the catalogue entry's name to the raw provider
                // id, then to "manual". So an id missing from the catalogue is printed as it
                // stands.
                Text(
                    "A provider ZalvoTix cannot set DNS at (${providerNow?.name ?: doc.provider ?: "manual"}). " +
                        "Find DNS records or Zone editor at your provider and set " +
                        "the records below with the values shown. When one shows a yellow " +
                        "or grey dot, use Read records to confirm them.",
                    color = Lp.muted,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }

        // Records, grouped, worth seeing first. A record that is fine stays
        // quiet: its state is its green dot. If there is nothing to attend
        // to in a group, say so once and fold the records away.
        val groups = listOf("ZalvoTix", "App records", "Your own records")
        // Groups are drawn in this fixed order. A record whose group matches none of the three
        // names is never shown.
        groups.forEach { g ->
            val grouped = doc.records.filter { it.group == g }
            // An empty group gets no heading at all.
            if (grouped.isEmpty()) return@forEach
            // Anything not exactly "ok" counts as needing attention, including "extra" records.
            val attention = grouped.filter { it.state != "ok" }
            val shown = if (showAll) grouped else attention
            VSpace(12)
            Row(
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    g,
                    style = MaterialTheme.typography.titleSmall,
                    modifier = Modifier.weight(1f)
                )
                if (attention.isEmpty()) {
                    Text(
                        "All sorted (${grouped.size})",
                        color = Lp.green,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
            // The booleans passed here set the green state for "ok" and the muted state for
            // "extra".
            shown.forEachIndexed { i, rec ->
                EntryBox(i == 0) { with(DnsRecordEntryContent(rec.state == "ok", rec.state == "extra", mode, doc, rec, hub, domain, busy, clip)) { invoke() } }
            }
            // && binds before ||. The toggle shows when a group mixes fine and flagged records, or
            // when every record is fine. Example: 5 records, 2 not "ok"
            // gives "Show all 5". When every record is flagged, showing all would change nothing,
            // so there is no toggle.
            if (attention.isNotEmpty() && grouped.size > attention.size ||
                attention.isEmpty()
            ) {
                VSpace(6)
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clickableRow { showAll = !showAll }
                        .padding(vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        if (showAll) "Show less" else "Show all ${grouped.size}",
                        color = Lp.cyan,
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.weight(1f)
                    )
                }
            }
        }

        // At most the first two notes are shown. Any further notes are dropped.
        doc.notes.take(2).forEach {
            VSpace(8)
            Text(
                it,
                color = Lp.faint,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

/**
 * Adds a click handler after any modifiers already in the chain.
 */
private fun Modifier.clickableRow(onClick: () -> Unit): Modifier =
    this.then(Modifier.clickable(onClick = onClick))

@Composable
private fun headerActions(
    mode: StepMode,
    domain: String,
    hub: DnsZoneHub
) {
    val busy = hub.busy[domain] == true
    // The when is exhaustive over the three modes. CHECK and MANUAL share the re-read chip.
    when (mode) {
        // Only automatic mode can write to the zone. Its label turns to "Working…" while busy.
        StepMode.AUTO -> AssistChip(
            onClick = { hub.addMissing(domain) },
            label = { Text(if (busy) "Working…" else "Fix DNS") },
            leadingIcon = { Icon(LpIcons.spark, null) },
            enabled = !busy
        )
        StepMode.CHECK, StepMode.MANUAL -> AssistChip(
            onClick = { hub.load(domain) },
            label = { Text("Read records") },
            leadingIcon = { Icon(LpIcons.refresh, null) },
            enabled = !busy
        )
    }
}

@Composable
private fun RecordLine(
    matches: Boolean,
    extra: Boolean,
    mode: StepMode,
    doc: ZoneDoc,
    rec: ZoneRecord,
    clip: ClipboardManager
) {
    // Branch order matters. A matching record is green before its state is looked at, "extra"
    // beats "wrong", and any other state, such as "missing", is amber.
    val color = when {
        matches -> Lp.green
        extra -> Lp.muted
        rec.state == "wrong" -> Lp.red
        else -> Lp.amber
    }
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The dot has three colours while the text has four. A "wrong" record gets an amber dot
        // but red text.
        Dot(if (matches) Lp.green else if (extra) Lp.faint else Lp.amber)
        // The fixed 58dp width keeps the type column aligned across rows. Name and value share the
        // remaining width equally.
        Text(
            rec.type,
            fontFamily = FontFamily.Monospace,
            modifier = Modifier.width(58.dp),
            color = color
        )
        Text(
            rec.name,
            fontFamily = FontFamily.Monospace,
            modifier = Modifier.weight(1f),
            color = color
        )
        // Tapping the value copies it, to paste at the provider
        Text(
            rec.values.joinToString(" "),
            color = color,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier
                .weight(1f)
                .clickable { clip.setText(AnnotatedString(rec.values.joinToString(" "))) }
        )
    }
    // For "missing", "wrong" or extra records, the stored reason is used. Otherwise a non-blank
    // lastError wins. Example: a state of "pending" with lastError "timeout" shows "timeout". A
    // null result becomes an empty string.
    val why = when {
        rec.state == "missing" -> rec.why
        rec.state == "wrong" -> rec.why
        extra -> rec.why
        !rec.lastError.isNullOrBlank() -> rec.lastError
        else -> rec.why
    }.orEmpty()
    // Records that match never show a reason line, even if one is stored.
    if (why.isNotBlank() && !matches) {
        VSpace(2)
        Text(why, color = Lp.muted, style = MaterialTheme.typography.bodySmall)
    }
}

/** A small round status light in [color]. */
@Composable
private fun Dot(color: Color) {
    // The dot is a fixed 10dp, so it keeps its size whatever the text style.
    Box(Modifier.size(10.dp).background(color, CircleShape))
}
