package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.DomainsHub
import org.zalvotix.admin.model.ServerScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.material3.Text
import androidx.compose.material3.MaterialTheme

/**
 * Every domain this account can see, grouped by [AllDomainsWords]: waiting for a server, on a
 * server, used elsewhere. Each row carries a picker that assigns the domain to a server or marks
 * it as used elsewhere.
 */
@Composable
public fun AllDomainsPage(
    c: Controller,
) {
    // Keyed on Unit, so the refresh runs once when the page enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { c.domains.refresh(force = false) }
    // Read only so the page follows secrets and settings changes.
    c.secretsRev
    c.settings
    val state = c.domains
    val servers = ServerScope.managed(c.servers)
    val rows = state.rows()
    val looseRows = state.needServer(rows)
    val elsewhere = rows.filter { state.isElsewhere(it) }
    // Every row kept here has a home, and the "On a server" card below reads home with !! on that
    // basis.
    val placed = rows.filter { it.home != null }
    val (title, body) = AllDomainsWords.answer(rows.size, looseRows.size, elsewhere.size)

    LinkRefusedCards(c)
    // Warns while any domain still needs a server. It is plain when there are no domains at all,
    // and good otherwise.
    StatusCard(
        tone = if (looseRows.isNotEmpty()) Tone.WARN
            else if (rows.isEmpty()) Tone.PLAIN else Tone.GOOD,
        title = title,
        line = body,
        icon = LpIcons.globe,
    )

    // The picker only has managed servers as targets, plus "not on my servers".
    val choices = servers.map { PickOption(it.id, it.name, LpIcons.server) } +
        PickOption("", "Not on my servers", LpIcons.x)

    // Each card is left out when its group is empty, so an account with no domains shows only the
    // status card.
    if (looseRows.isNotEmpty()) {
        PageCard(icon = LpIcons.folder, title = "Needs a server", body = AllDomainsWords.looseCard(looseRows.size)) {
            looseRows.forEach { row ->
                PageRow(
                    null,
                    title = row.name,
                    sub = row.registrar?.let { "Bought from ${sellerName(it) ?: it}" } ?: "Not on a server yet",
                    lead = { DomainLead(row.name, row.registrar) },
                    trailing = {
                        AllDomainsPagePicker(choices, state, row.name, current = null, "Put on…")
                    },
                    onClick = { c.domains.open(row.name) },
                )
            }
        }
    }
    if (placed.isNotEmpty()) {
        PageCard(icon = LpIcons.globe, title = "On a server", body = AllDomainsWords.placedCard(placed.size)) {
            placed.forEach { row ->
                PageRow(
                    null,
                    title = row.name,
                    sub = "On ${row.home!!.name}",
                    lead = { DomainLead(row.name, row.registrar) },
                    trailing = {
                        AllDomainsPagePicker(choices, state, row.name, current = row.home!!.id, "Move to…")
                    },
                    onClick = { c.domains.open(row.name) },
                )
            }
        }
    }
    if (elsewhere.isNotEmpty()) {
        PageCard(icon = LpIcons.globe, title = "Used elsewhere", body = AllDomainsWords.elsewhereCard(elsewhere.size)) {
            elsewhere.forEach { row ->
                PageRow(
                    null,
                    title = row.name,
                    sub = row.registrar?.let { "Bought from ${sellerName(it) ?: it}" } ?: "Not on your servers",
                    lead = { DomainLead(row.name, row.registrar) },
                    // current = "" is the "Not on my servers" choice.
                    trailing = {
                        AllDomainsPagePicker(choices, state, row.name, current = "", "Put on…")
                    },
                    onClick = { c.domains.open(row.name) },
                )
            }
        }
    }
}

/** Leading icon for a domain row: the registrar's logo when one is known (by its seller name
 *  or as recorded), else the TLD tile. */
@Composable
fun DomainLead(name: String, registrar: String?) {
    val seller = sellerName(registrar)
    if (registrar != null && (ProviderLogos.find(registrar) != null ||
            (seller != null && ProviderLogos.find(seller) != null))
    ) {
        // Uses the seller name when it has a logo, else the recorded registrar, because the check
        // above may have matched only one of the two.
        ProviderLogo(if (seller != null && ProviderLogos.find(seller) != null) seller else registrar, 42.dp, seller)
    } else {
        TldTile(name)
    }
}

/** A square tile with the domain's ending, such as ".org", for a domain with no known seller logo. */
@Composable
private fun TldTile(name: String) {
    Box(
        Modifier.size(42.dp).iconBoxFill(Lp.cyan, RoundedCornerShape(12.dp)),
        contentAlignment = Alignment.Center,
    ) {
        Text("." + name.substringAfterLast('.'), color = chipInk(Lp.cyan, Look.palette),
            style = MaterialTheme.typography.labelMedium, maxLines = 1)
    }
}

/**
 * The all-domains page's assignment picker, built on the shared [OptionPicker]. Picking a server
 * id links the domain to that server; picking "" marks it as used elsewhere.
 */
@Composable
private fun AllDomainsPagePicker(
    choices: List<PickOption<String>>,
    state: DomainsHub,
    domain: String,
    current: String?,          // null = loose, "" = elsewhere, else a server id
    title: String,
) {
    // A domain not placed yet shows "?".
    val showing = current ?: "?"
    // An empty id is the "Not on my servers" choice, so it marks the domain as used elsewhere
    // instead of linking it to a server.
    val onSelect: (String) -> Unit = { picked ->
        if (!picked.isNullOrEmpty()) {
            state.link(domain, picked)
        } else {
            state.useElsewhere(domain)
        }
    }
    // The picker shows the option whose id equals current. A null current is passed as "?", so a
    // loose domain starts with no choice selected.
    OptionPicker(title = title, options = choices, current = showing, onPick = onSelect)
}
