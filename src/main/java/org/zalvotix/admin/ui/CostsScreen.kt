/*
 * Builds a server's Costs section in Compose, where each cost line is a row with a logo or kind
 * icon, a title, renewal wording and a price. CostsSection reads the lines from the controller's
 * costs hub. Clicking a row stores that line in local `menu` state, which opens CostMenu. Editing
 * works through shared state: setting `hub.editing` to an entry makes CostsSection show
 * CostDialog, and the dialog's back action sets it to null again. The text helpers renewWords,
 * costTitle and costPrice are shared by the rows, the menu's subtitle and the dialog flow.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.CompanyLinks
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.ServerSection
import org.zalvotix.admin.app.hostingOf
import org.zalvotix.admin.costs.CostEntry
import org.zalvotix.admin.costs.CostLine
import org.zalvotix.admin.costs.Costs
import org.zalvotix.admin.model.Server
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable

// Icon for a cost line's kind.
private fun kindIcon(k: String): ImageVector = when (k) {
    "server" -> LpIcons.server
    "domain" -> LpIcons.globe
    "storage" -> LpIcons.drive
    "vpn" -> LpIcons.shield
    else -> LpIcons.notes
}

// How a line's renewal reads, or nothing when the line has no readable date.
fun renewWords(l: CostLine, yearNow: Int): String? {
    // A null `renews`, or a null result from plainDate, makes the whole result null, so the row
    // shows no renewal text.
    val date = l.renews?.let { Costs.plainDate(it, yearNow) } ?: return null
    // The order matters. A negative daysLeft wins over the autoRenew flag, so daysLeft -3 with
    // autoRenew true reads "Ended …". A null daysLeft counts as 0, which is not ended, and a null
    // autoRenew falls through to the neutral "Renews".
    return when {
        (l.daysLeft ?: 0) < 0 -> "Ended $date"
        l.autoRenew == true -> "Renews by itself on $date"
        l.autoRenew == false -> "Ends $date · doesn't renew by itself"
        else -> "Renews $date"
    }
}

// A server line that came from a hosting company is named by what it is; any other line
// keeps its own label.
fun costTitle(l: CostLine): String =
    if (l.kind == "server" && l.source != null) "Server rental" else l.label

/**
 * Returns null when the line has no amount. If money gives text ending in ".00" for a yearly line,
 * "€48.00" becomes "€48/yr". A one-off line gets " once" appended, and a monthly line is left as
 * money formatted it.
 */
fun costPrice(l: CostLine): String? {
    val a = l.amount ?: return null
    val price = Costs.money(a, l.currency)
        // A yearly price drops empty cents and says it is per year.
        .let { if (l.period == "year") it.removeSuffix(".00") + "/yr" else it }
    return price + (if (l.period == "once") " once" else "")
}

@Composable
fun CostRow(c: Controller, l: CostLine, logo: String?, open: () -> Unit) {
    // A line with no daysLeft becomes 999, so it is never counted as soon.
    val days = l.daysLeft ?: 999
    // Ends within two weeks.
    val soon = days in 0..14
    val yearNow = Costs.yearOf(c.p.now())
    EntryBox(
        false,
        Modifier.clip(RoundedCornerShape(14.dp))
            .clickable(onClickLabel = "Open ${costTitle(l)}", role = Role.Button, onClick = open),
        false,
    ) {
        RowLayout(
            logo != null,
            true,
            {
                // A known company logo replaces the kind icon. Only the icon turns red when the
                // line is soon.
                if (logo != null) ProviderLogo(logo, 40.dp)
                else Icon(kindIcon(l.kind), null, tint = if (soon) Lp.red else Lp.muted)
            },
            {
                Text(costTitle(l), maxLines = 1, overflow = TextOverflow.Ellipsis)
                renewWords(l, yearNow)?.let {
                    Text(it, color = if (soon) Lp.red else Lp.muted, style = MaterialTheme.typography.bodySmall)
                }
            },
        ) {
            costPrice(l)?.let { Text(it) }
        }
    }
}

// The sheet for a line that was clicked: edit it, open the company's panel, or remove it.
@Composable
private fun CostMenu(c: Controller, s: Server, l: CostLine, close: () -> Unit) {
    val hub = c.costs
    // The user's stored entry for this key, if any. It decides whether editing starts from the
    // stored values and whether the remove button appears.
    val saved = c.settings.costs.find { it.key == l.key }
    // The hosting company's panel, only for the server's own line.
    val panel = if (l.kind == "server") c.hostingOf(s).panel else null
    LpSheet(
        costTitle(l),
        listOfNotNull(l.source?.let { "From $it" }, costPrice(l)).joinToString(" · ").ifBlank { null },
        close,
        icon = kindIcon(l.kind),
    ) {
        PillButton("Edit price and date", LpIcons.edit, {
            // The sheet closes before `hub.editing` is set. The non-null value makes CostsSection
            // render CostDialog.
            close()
            // With nothing saved, the dialog starts from a new CostEntry copied field by field
            // from the line.
            hub.editing = saved ?: CostEntry(l.key, l.label, l.kind, l.amount, l.currency,
                l.period, l.renews, l.autoRenew, l.note, l.serverId)
        }, Modifier.fillMaxWidth(), PillStyle.PRIMARY)
        if (panel != null) {
            VSpace(8)
            PillButton("Open at ${l.source ?: "the company"}", LpIcons.external, {
                close()
                c.openUrl(panel)
            }, Modifier.fillMaxWidth(), PillStyle.PRIMARY)
        }
        if (saved != null) {
            VSpace(8)
            // Both labels call hub.remove with the same key. Only the wording differs by whether
            // the key starts with "manual:".
            PillButton(if (l.key.startsWith("manual:")) "Remove this line" else "Forget my changes",
                LpIcons.trash, { close(); hub.remove(l.key) }, Modifier.fillMaxWidth(), PillStyle.DANGER)
        }
    }
}

@Composable
fun CostsSection(c: Controller, s: Server) {
    // Domains are refreshed once when the section opens.
    LaunchedEffect(Unit) { c.domains.refresh(force = false) }
    val hub = c.costs
    val lines = hub.linesFor(s)
    val totals = Costs.totals(lines)
    // Counts lines ending within 30 days, which is a wider window than the 14 days that turn a row
    // red. A null daysLeft becomes Int.MAX_VALUE and is not counted.
    val soon = lines.count { (it.daysLeft ?: Int.MAX_VALUE) in 0..30 }
    // Domain name to its registrar.
    val hostHints = c.domains.rows().associate { it.name to it.registrar }
    // The line whose menu is open.
    var menu by remember { mutableStateOf<CostLine?>(null) }

    // A server at a company that can be linked but isn't yet gets a card offering the link,
    // unless the server is only paired in as a member.
    val host = c.hostingOf(s)
    // All of these must hold: a company is known, it is not linked yet, it has an id that
    // CompanyLinks can link, and the server is not paired in as a member. A null `paired` counts
    // as not a member.
    if (host.company != null && !host.linked && host.company.id?.let { CompanyLinks.canLink(it) } == true &&
        s.paired?.isMember != true
    ) {
        LpCard(highlight = true) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                host.company.id?.let { ProviderLogo(it, 40.dp); Spacer(Modifier.width(12.dp)) }
                Column(Modifier.weight(1f)) {
                    Text("Fill this in automatically", style = MaterialTheme.typography.titleMedium)
                    Text("Link ${host.company.name} to see this server's price and renewal date",
                        color = Lp.muted, style = MaterialTheme.typography.bodySmall)
                }
            }
            VSpace(10)
            // Sends the user to the server's hosting section, where the linking happens.
            PillButton("Link", LpIcons.link, { c.openSection(s, ServerSection.HOSTING) },
                Modifier.fillMaxWidth(), PillStyle.POSITIVE)
        }
    }

    SectionHeader(LpIcons.calendar, "Costs",
        "What ${s.name} costs, and when it renews")

    // The Add button, placed in the card's info slot.
    val add = @Composable {
        Box(Modifier.layoutId("lp-info")) {
            PillButton("Add", LpIcons.plus, { hub.editing = hub.newEntry(s.id) }, Modifier,
                PillStyle.POSITIVE, compact = true)
        }
    }
    val info = "The server's rent at your hosting company and its domains are found by themselves, with their renewal dates. You add the price (the app can't read what a company charges you), and anything else you pay for this server, such as backup space. You get a reminder 30, 14, 7 and 1 days before each date. Costs that belong to your whole account will come with a later report across all servers."
    // With no lines, the card still shows the Add button and the explanation.
    if (lines.isEmpty()) {
        LpCard {
            CardTitle(LpIcons.calendar, "Costs", "Nothing added yet") {
                add()
                Text(info, color = Lp.muted, style = MaterialTheme.typography.bodySmall)
            }
        }
    } else {
        // The card is highlighted whenever at least one line renews within 30 days.
        LpCard(highlight = soon > 0) {
            // Joins one monthly sum per currency, taking the first value of each totals pair. Euro
            // and dollar lines give "€x + $y a month".
            val total = totals.entries.joinToString(" + ") { (currency, sum) -> Costs.money(sum.first, currency) } + " a month"
            // The renewal count replaces the total as the subtitle while anything is due within 30
            // days.
            CardTitle(LpIcons.calendar, "Costs", if (soon > 0) "$soon renewing within 30 days" else total) {
                add()
                Text(info, color = Lp.muted, style = MaterialTheme.typography.bodySmall)
            }
            lines.forEach { line ->
                val logo = if (line.kind == "server") c.hostingOf(s).company?.id else hostHints[line.label]
                CostRow(c, line, logo) { menu = line }
            }
        }
    }
    FoldLine(LpIcons.bell, "Reminders", "Tell me 30 days before something renews") {
        Text("You get a reminder 30, 14, 7 and 1 days before each date.", color = Lp.muted)
    }

    val unlinked = hub.unlinked()
    if (unlinked.any()) {
        // The wording follows the count: 1 gives "1 cost isn't … Sort it", and 3 gives "3 costs
        // aren't … Sort them".
        NoteLine("${unlinked.size} ${if (unlinked.size == 1) "cost isn't" else "costs aren't"} linked to a server yet. Sort ${if (unlinked.size == 1) "it" else "them"} in Settings.", Lp.muted, LpIcons.infoCircle)
    }

    menu?.let { line ->
        val back = remember { { menu = null } }
        CostMenu(c, s, line, back)
    }

    // The dialog shows for as long as `hub.editing` holds an entry, whether it was set by Add, by
    // the menu or elsewhere.
    hub.editing?.let { CostDialog(c, it) }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun CostDialog(c: Controller, e: CostEntry) {
    val hub = c.costs
    // Every field is remembered under e.key, so the typed text resets when a different entry
    // arrives and survives recomposition for the same one.
    var label by remember(e.key) { mutableStateOf(e.label) }
    var kind by remember(e.key) { mutableStateOf(e.kind) }
    // Whole amounts drop the ".0", so 5.0 shows "5" and 4.99 stays "4.99". A null amount gives an
    // empty field.
    var amount by remember(e.key) { mutableStateOf(e.amount?.let { "${it.toLong().takeIf { v -> it == v.toDouble() } ?: it}" } ?: "") }
    var currency by remember(e.key) { mutableStateOf(e.currency) }
    var period by remember(e.key) { mutableStateOf(e.period) }
    var renews by remember(e.key) { mutableStateOf(e.renews ?: "") }
    var note by remember(e.key) { mutableStateOf(e.note) }

    // A blank price is allowed, and a comma counts as the decimal point. "4,99" passes, while "-1"
    // and "abc" fail.
    val priceOk = amount.isBlank() || amount.replace(',', '.').toDoubleOrNull()?.let { it >= 0 } == true
    // A blank date is allowed. Otherwise daysUntil must accept it and the trimmed text must match
    // YYYY-MM-DD exactly.
    val dateOk = renews.isBlank() || (c.domains.daysUntil(renews) != null &&
        Regex("""\d{4}-\d{2}-\d{2}""").matches(renews.trim()))
    // Lines added by hand have a key that starts with manual:.
    val isManual = e.key.startsWith("manual:")
    // Closes the dialog by clearing the shared editing entry.
    val back = { hub.editing = null }
    LpDialog(
        if (isManual && e.label.isBlank()) "Add something you pay for" else "Costs: ${e.label.ifBlank { "this" }}",
        back,
        {
            Row {
                // Only a saved line can be removed.
                if (c.settings.costs.any { it.key == e.key }) {
                    LpTextButton({ hub.remove(e.key) }, LpIcons.trash, Lp.red) {
                        // A line added by hand is deleted, and any other line is hidden.
                        Text(if (isManual) "Delete" else "Hide")
                    }
                }
                // A line added by hand needs a name before it can be saved.
                LpTextButton({
                    // The saved entry takes its values from the fields: the label and note are
                    // trimmed, a blank or unparsable price becomes null, and a blank date becomes
                    // null.
                    hub.save(e.copy(label = label.trim(), kind = kind,
                        amount = amount.replace(',', '.').toDoubleOrNull(), currency = currency,
                        period = period, renews = renews.trim().ifBlank { null }, note = note.trim()))
                }, enabled = priceOk && dateOk && (label.isNotBlank() || !isManual)) {
                    // The text is greyed only for a bad price or date. A missing name disables the
                    // button without greying it.
                    Text("Save", color = if (priceOk && dateOk) Color.Unspecified else Lp.muted)
                }
            }
        },
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Only lines added by hand may be renamed or given a kind. Found lines keep theirs.
            if (isManual) {
                LpField("What is it", label, { label = it }, placeholder = "For example Backup storage")
            }
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                if (isManual) {
                    listOf("server" to "Server", "domain" to "Domain", "storage" to "Storage",
                        "vpn" to "VPN", "other" to "Other").forEach { (k, labelText) ->
                        ChoiceChip(labelText, kindIcon(k), kind == k, { kind = k })
                    }
                }
            }
            LpField("Price", amount, { amount = it }, placeholder = "For example 4.99")
            if (!priceOk) NoteLine("That isn't a price.", Lp.red, LpIcons.warn)
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // These three chips are the only currencies offered, and the period keys stored
                // are "month", "year" and "once".
                listOf("EUR", "GBP", "USD").forEach { cur -> ChoiceChip(cur, LpIcons.hash, currency == cur, { currency = cur }) }
                listOf("month" to "a month", "year" to "a year", "once" to "once").forEach { (key, labelText) ->
                    ChoiceChip(labelText, LpIcons.clock, period == key, { period = key })
                }
            }
            LpField("Renews or ends on", renews, { renews = it }, placeholder = "YYYY-MM-DD")
            if (!dateOk) NoteLine("Write the date like 2027-03-31.", Lp.red, LpIcons.warn)
            LpField("Note", note, { note = it }, placeholder = "Optional")
        }
    }
}

/** A chip that picks one of a few options: filled when selected. Without [onClick] it only shows
 *  the choice. */
@Composable
fun ChoiceChip(label: String, icon: ImageVector?, selected: Boolean, onClick: (() -> Unit)?) {
    val tint = if (selected) Lp.cyan else Lp.faint
    Row(
        Modifier.height(chipHeight + 6.dp).chipFill(tint)
            .then(if (onClick != null) Modifier.selectable(selected, role = Role.RadioButton, onClick = onClick) else Modifier)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The text and icon colour is worked out from the chip's fill tint and the current
        // palette.
        val ink = chipInk(tint, Look.palette)
        if (icon != null) {
            Icon(icon, null, tint = ink, modifier = Modifier.size(14.dp))
            Spacer(Modifier.width(6.dp))
        }
        Text(label, color = ink, style = MaterialTheme.typography.labelMedium, maxLines = 1)
    }
}
