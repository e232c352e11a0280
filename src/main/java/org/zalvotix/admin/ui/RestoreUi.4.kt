package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.MoveCompany
import org.zalvotix.admin.app.MoveTarget
import org.zalvotix.admin.app.Screen
import org.zalvotix.admin.ovh.Money
import org.zalvotix.admin.ovh.Plan

/**
 * Lets the user pick where the lost server is restored to, buying a new one if needed.
 */
@Composable
private fun NewPage(scope: ColumnScope, controller: Controller) {
    val hub = controller.serverRestore
    val lost = hub.lost ?: return

    val agreed = remember { mutableStateOf(false) }
    val confirming = remember { mutableStateOf(false) }
    // Keyed on the lost server's id, so choices load once per lost server and again only if that
    // id changes, not on every recomposition.
    LaunchedEffect(lost.id) { hub.loadChoices() }

    Column(
        modifier = with(scope) { Modifier.weight(1f) }.verticalScroll(rememberPaneScroll())
            .padding(horizontal = Spacing.pagePadding, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(Spacing.cardGap),
    ) {
        val note = hub.message.takeIf { it.isNotBlank() }
        if (note != null) NoteLine(note, Lp.amber, LpIcons.warn)

        val chosen = hub.target
        LpCard {
            CardTitle(LpIcons.plus, "A new server", "Made, encrypted and set up for you")
            Column(
                modifier = Modifier.padding(top = Dim.headerGap),
                verticalArrangement = Arrangement.spacedBy(Spacing.rowGap),
            ) {
                val pairs = ArrayList<Pair<MoveCompany, Plan>>()
                val more = ArrayList<Pair<MoveCompany, Plan>>()
                for (company in hub.companies) {
                    // The plan that fits best, for every linked company, up front.
                    val best = hub.recommended(company)
                    if (best != null) pairs.add(company to best)
                    // And every other plan that would hold it, tucked away.
                    company.plans.filter { it.fits }.forEach {
                        // Comparing by code keeps the recommended plan out of the folded list so
                        // it is not shown twice.
                        if (it.code != best?.code) more.add(company to it)
                    }
                }
                // The loading line shows only before any company has arrived. A reload with
                // companies already listed keeps them on screen.
                if (hub.choicesBusy && hub.companies.isEmpty()) {
                    LoadingLine("Asking your hosting companies\u2026")
                }
                // This note needs both conditions, so an empty list while loading is not reported
                // as having no company.
                if (!hub.choicesBusy && hub.companies.isEmpty()) {
                    NoteLine("No hosting company is linked yet.", Lp.cyan, LpIcons.cloud)
                }
                pairs.forEach { (company, plan) ->
                    RestorePlanChoice(hub, company, plan, chosen)
                }
                hub.companies.forEach { company ->
                    company.error?.let { NoteLine(it, Lp.amber, LpIcons.warn) }
                }
                val showMore = remember { mutableStateOf(false) }
                if (more.isNotEmpty()) {
                    FoldLink("More sizes and companies", showMore.value) { showMore.value = !showMore.value }
                    if (showMore.value) {
                        // Extra plans are ordered by monthly price, cheapest first, across all
                        // companies. The recommended plans above keep company order.
                        more.sortedBy { it.second.monthly }.forEach { (company, plan) ->
                            RestorePlanChoice(hub, company, plan, chosen)
                        }
                    }
                }
                // Hidden while choices load. It becomes the primary action when no company is
                // linked.
                if (!hub.choicesBusy) {
                    PillButton(
                        if (hub.companies.isEmpty()) "Link a hosting company" else "Link another company",
                        LpIcons.cloud,
                        onClick = { controller.go(Screen.Providers) },
                        modifier = Modifier.fillMaxWidth(),
                        style = if (hub.companies.isEmpty()) PillStyle.PRIMARY else PillStyle.TONAL,
                    )
                }
            }
        }

        val candidates = hub.candidates()
        LpCard {
            CandidatesCard(candidates, lost, chosen, hub, controller)
        }

        // How the restore goes and the time it takes
        LpCard {
            CardTitle(
                LpIcons.clock,
                "How it goes",
                "It takes ${lost.name}'s name · about 35 minutes",
            ) { HowItGoesSteps(lost) }
        }

        // A new server is only bought after the user agrees and confirms.
        val paying = (chosen as? MoveTarget.New)?.pick
        // Only a new-server target with a pick costs money. Every other target takes the plain
        // restore path below.
        if (paying != null) {
            // Falls back to a generic name when the pick's provider is not among the loaded
            // companies.
            val name = hub.companies.firstOrNull { it.id == paying.provider }?.name ?: "the company"
            val price = Money.format(paying.monthly, paying.currency)
            AgreeBox(
                checked = agreed.value,
                text = AnnotatedString(
                    "I agree to $name's terms and to pay $price a month for the new server " +
                        "until I cancel it.",
                ),
                onChange = { agreed.value = it },
            )
            // This only opens the confirm sheet. It needs the terms ticked and no restore already
            // running.
            PillButton(
                "Buy and restore", LpIcons.refresh,
                { confirming.value = true },
                modifier = Modifier.fillMaxWidth(), style = PillStyle.POSITIVE,
                enabled = agreed.value && !hub.running,
            )
            if (confirming.value) {
                ConfirmSheet(
                    title = "Buy this server?",
                    text = "$name will charge $price now and every month until you cancel. " +
                        "The restore starts when you say yes.",
                    buttonLabel = "Yes, buy it", cancelLabel = "Not yet",
                    onConfirm = { confirming.value = false; hub.start(false) },
                    onCancel = { confirming.value = false },
                    icon = LpIcons.cloud,
                )
            }
        } else {
            // Disabled until some target is chosen.
            PillButton(
                "Restore", LpIcons.refresh, { hub.start(false) },
                modifier = Modifier.fillMaxWidth(), style = PillStyle.POSITIVE,
                enabled = chosen != null,
                busy = hub.running,
            )
        }
    }
}
