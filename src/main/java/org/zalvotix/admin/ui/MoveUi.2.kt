package org.zalvotix.admin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.MoveCompany
import org.zalvotix.admin.app.MoveTarget
import org.zalvotix.admin.app.Screen
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.ovh.Plan

// The WherePage screen, which lets the user choose where a server moves to.
@Composable
private fun WherePage(scope: ColumnScope, controller: Controller, server: Server) {
    val hub = controller.serverMove
    // Keyed on server.id, so choices load once per server shown rather than on every
    // recomposition, and load again when the server changes.
    LaunchedEffect(server.id) { hub.loadChoices() }
    // weight needs the caller's ColumnScope. It gives this page the remaining height, so the page
    // scrolls instead of growing.
    Column(
        modifier = with(scope) { Modifier.weight(1f) }
            .verticalScroll(rememberPaneScroll())
            .padding(horizontal = Spacing.pagePadding, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(Spacing.cardGap),
    ) {
        // The promise: everything moves by itself, with the detail in the title's extra slot.
        LpCard(accent = true) {
            CardTitle(
                icon = LpIcons.bothWays,
                title = "Everything moves, by itself",
                subtitle = "Apps, people, VPN, web addresses · a few minutes offline",
                LearnMore = { everythingMovesDetail(hub) },
            )
        }
        // A blank message shows nothing.
        hub.message.ifBlank { null }?.let { NoteLine(it, Lp.amber, LpIcons.warn) }

        val target = hub.target
        // Rented servers and wider rights, shown only when there are any.
        val rent = hub.rentOptions(server)
        val extra = hub.widerRights()
        // The card is left out entirely when there is nothing to rent and no wider rights.
        if (rent.isNotEmpty() || extra.isNotEmpty()) {
            LpCard {
                rentAndWiderCard(server, rent, target, hub, extra)
            }
        }
        LpCard {
            CardTitle(
                icon = LpIcons.plus,
                title = "A new server",
                subtitle = "Made, encrypted and set up for you",
            )
            Column(
                modifier = Modifier.padding(top = Dim.headerGap),
                verticalArrangement = Arrangement.spacedBy(Spacing.rowGap),
            ) {
                // Show ONE recommended size per company; the rest fold away.
                val list = hub.companies
                val recommended = mutableListOf<Pair<MoveCompany, Plan>>()
                val rest = mutableListOf<Pair<MoveCompany, Plan>>()
                // Only plans that fit are listed. The recommended plan goes first and is kept out
                // of the folded list by matching code. A company with no pick has all its fitting
                // plans folded.
                list.forEach { co ->
                    val plans = co.plans.filter { it.fits }
                    val pick = hub.recommended(co)
                    pick?.let { recommended.add(co to it) }
                    plans.filter { it.code != pick?.code }.forEach { rest.add(co to it) }
                }
                // While loading with companies already known, neither the loading line nor the
                // empty note shows, so the existing list stays.
                if (hub.choicesBusy && list.isEmpty()) {
                    LoadingLine("Asking your hosting companies…")
                }
                if (!hub.choicesBusy && list.isEmpty()) {
                    NoteLine(
                        "No hosting company is linked yet.",
                        Lp.cyan,
                        LpIcons.cloud,
                    )
                }
                recommended.forEach { (co, plan) ->
                    PlanChoice(hub, co, plan, target)
                }
                // Flag each company that reported an error.
                list.forEach { co ->
                    co.error?.let { NoteLine(it, Lp.amber, LpIcons.warn) }
                }
                // The other sizes and companies, folded away.
                var showMore by remember { mutableStateOf(false) }
                if (rest.isNotEmpty()) {
                    FoldLink("More sizes and companies", showMore) { showMore = !showMore }
                    if (showMore) {
                        // Sorted cheapest first across all companies. The sort is stable, so equal
                        // prices keep company order.
                        rest.sortedBy { it.second.monthPrice }.forEach { (co, plan) ->
                            PlanChoice(hub, co, plan, target)
                        }
                    }
                }
                // Hidden while loading, so the text and style do not flip once the companies
                // arrive.
                if (!hub.choicesBusy) {
                    PillButton(
                        text = if (hub.companies.isEmpty()) "Link a hosting company" else "Link another company",
                        icon = LpIcons.cloud,
                        onClick = remember(controller) { { controller.go(Screen.Providers) } },
                        modifier = Modifier.fillMaxWidth(),
                        style = if (hub.companies.isEmpty()) PillStyle.PRIMARY else PillStyle.TONAL,
                    )
                }
            }
        }
        // A server you already have.
        val owned = hub.candidates(server)
        LpCard {
            CardTitle(
                icon = LpIcons.server,
                title = "One of your servers",
                subtitle = if (owned.isEmpty()) "None to pick yet" else null,
                LearnMore = { serverPickHint(server) },
            )
            if (owned.isNotEmpty()) {
                Column(
                    modifier = Modifier.padding(top = Dim.headerGap),
                    verticalArrangement = Arrangement.spacedBy(Spacing.rowGap),
                ) {
                    owned.forEach { candidate ->
                        val selected = (target as? MoveTarget.Existing)?.serverId == candidate.id
                        val ok = hub.serverFits(candidate)
                        // A server missing from occupied counts as zero, so it is free.
                        val busy = (hub.occupied[candidate.id] ?: 0) > 0
                        EntryBox(
                            modifier = Modifier.clickable(
                                role = Role.Button,
                                onClick = remember(hub, candidate, busy) {
                                    {
                                        // A server with work in progress stays listed but cannot
                                        // become the target.
                                        if (!busy) {
                                            hub.target = MoveTarget.Existing(candidate.id)
                                        }
                                    }
                                },
                            ),
                        ) {
                            entryDetail(
                                server = candidate,
                                selected = selected,
                                hub = hub,
                                busy = busy,
                                ok = ok,
                            )
                        }
                    }
                }
            }
            // A "+" pill, always last — adds another rented server.
            if (addRentShown(rentedListed = rent.size)) {
                Box(modifier = Modifier.padding(top = Dim.headerGap), contentAlignment = Alignment.TopStart) {
                    PillButton(
                        text = "Add a server you rent",
                        icon = LpIcons.plus,
                        onClick = remember(controller, server) { { controller.installer.openRentForMove(server.id) } },
                        modifier = Modifier.fillMaxWidth(),
                        style = if (owned.isEmpty()) PillStyle.PRIMARY else PillStyle.TONAL,
                    )
                }
            }
        }
        // A problem is shown only once a target is picked.
        hub.problem()?.takeIf { hub.target != null }?.let { NoteLine(it, Lp.amber, LpIcons.warn) }
        PillButton(
            text = "Next",
            icon = LpIcons.arrowRight,
            onClick = remember(hub) {
                {
                    // The message is cleared first so an old warning does not linger after a
                    // successful click.
                    hub.message = ""
                    // The problem is checked again at click time, because the enabled state
                    // reflects only the last composition.
                    if (hub.problem() == null) {
                        hub.ready = true
                        hub.refreshCheck()
                    } else {
                        // A problem found here shows in the message note near the top of the page.
                        hub.message = hub.problem() ?: ""
                    }
                }
            },
            enabled = hub.target != null && hub.problem() == null,
            modifier = Modifier.fillMaxWidth(),
            style = PillStyle.PRIMARY,
        )
    }
}
