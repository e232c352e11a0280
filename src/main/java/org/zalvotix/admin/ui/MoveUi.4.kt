package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.MoveTarget
import org.zalvotix.admin.app.MoveTone
import org.zalvotix.admin.app.bytesWords
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.ovh.Money

/**
 * The last page before a move: what moves, where it goes, how long it
 * takes, and the button that starts it.
 */
@Composable
private fun ColumnScope.ReadyPage(controller: Controller, server: Server) {
    val hub = controller.serverMove
    val target = hub.target
    val check = hub.check
    // Remembered only while this page stays composed, so leaving and coming back clears the ticked
    // terms and closes any open sheet.
    var agreed by remember { mutableStateOf(false) }
    var buyConfirmOpen by remember { mutableStateOf(false) }
    var eraseConfirmOpen by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier.weight(1f)
            .verticalScroll(rememberPaneScroll())
            .padding(horizontal = Spacing.pagePadding, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(Spacing.cardGap),
    ) {
// What moves, as read from the server being moved.
        LpCard {
            // While a new check is running the title says "Checking…" even if an older result is
            // still shown below.
            CardTitle(
                LpIcons.Check, "What moves",
                trailing = if (check != null && !hub.checkBusy)
                    "Checked just now" else "Checking…",
            )
            Column(
                modifier = Modifier.padding(top = Dim.headerGap),
                verticalArrangement = Arrangement.spacedBy(Spacing.rowGap),
            ) {
                when {
                    check != null -> {
                        // At most three names are listed. An empty name list becomes null so no
                        // empty part is joined. With five apps this reads "a, b, c…".
                        val appNames = check.appNames.take(3).joinToString(", ")
                            .ifBlank { null }
                        // A size of zero is left out, and the parts join with " · ". With no size
                        // and no names the line is empty.
                        MoveFact(
                            tone = MoveTone.GREEN,
                            title = "${check.apps} " +
                                "${if (check.apps == 1) "app" else "apps"} and their data",
                            line = listOfNotNull(
                                check.bytes.takeIf { it > 0 }?.let { bytesWords(it) },
                                appNames?.let { names ->
                                    names + if (check.appNames.size > 3) "…" else ""
                                },
                            ).joinToString(" · "),
                        )
                        MoveFact(
                            tone = MoveTone.GREEN,
                            title = "People, sign-ins, keys",
                            line = "Your devices keep working",
                        )
                        MoveFact(
                            tone = if (check.vpnOn) MoveTone.GREEN else MoveTone.GREY,
                            title = "Private network (VPN)",
                            line = if (check.vpnOn)
                                "Your phone and PC follow by themselves"
                            else "Not used on this server",
                        )
                        // An empty domain list still gets one grey row, so the card never just
                        // omits web addresses.
                        if (check.domains.isEmpty()) {
                            MoveFact(
                                tone = MoveTone.GREY,
                                title = "Web addresses",
                                line = "None on this server",
                            )
                        } else check.domains.forEach { (service, host) ->
// A domain the app could move says so. One it
// could not points at what to change instead.
                            if (host != null) {
                                MoveFact(
                                    tone = MoveTone.GREEN,
                                    title = "Web address · $service",
                                    line = "Switched at $host",
                                )
                            } else {
                                MoveFact(
                                    tone = MoveTone.AMBER,
                                    title = "Web address · $service",
                                    line = "The app shows you what to change by hand",
                                )
                            }
                        }
                    }
                    // Only reached when there is no check result, so a failure never hides a
                    // result that is already shown.
                    hub.checkFailed -> {
// The check failed: say nothing was changed and offer to look again.
                        NoteLine(
                            "${server.name} did not answer the look in a way the app " +
                                "can read. Nothing was changed.",
                            tone = Lp.amber, icon = LpIcons.Warn,
                        )
                        PillButton(
                            "Try again", LpIcons.Refresh, { hub.refreshCheck() },
                            modifier = Modifier.fillMaxWidth(), style = PillStyle.PRIMARY,
                            working = hub.checkBusy, workingLabel = "Looking…",
                        )
                    }
                    else -> LoadingLine("Looking at ${server.name}…")
                }
            }
        }

        // Null when the target is not Existing or its server id is not in the controller's list.
        // Either way no target card is shown here.
        val existing = (target as? MoveTarget.Existing)
            ?.let { mover -> controller.servers.find { it.id == mover.serverId } }
        when {
// An existing server: show how it checked out as a target.
            existing != null -> MoveTargetCheck(
                controller = controller,
                target = existing,
                targetCheck = hub.targetCheck,
                checkBusy = hub.checkBusy,
            )
            target is MoveTarget.New -> LpCard {
                NoteLine(
                    "This one starts empty. The app installs its own software on it. " +
                        "The move begins once it is ready.",
                    tone = Lp.faint, icon = LpIcons.Clock,
                )
            }
// A rented machine is checked while it is set up.
            target is MoveTarget.Rented -> LpCard {
                NoteLine(
                    "The machine is checked as it is set up. " +
                        "${server.name} is not touched until it is ready.",
                    tone = Lp.faint, icon = LpIcons.Clock,
                )
            }
            else -> {}
        }

// How long the move takes and how long things are offline.
        LpCard {
            // estimate() gives total minutes first, then offline minutes.
            val (minutes, offline) = hub.estimate()
            CardTitle(
                LpIcons.Clock, "How it goes",
                "About $minutes minutes · $offline offline",
            ) {
                Text("Estimate", color = Lp.faint)
            }
            Column(
                modifier = Modifier.padding(top = Dim.headerGap),
                verticalArrangement = Arrangement.spacedBy(Spacing.rowGap),
            ) {
                // A New target without a pick gets no cost row here, and further down it gets the
                // plain one-tap Move button.
                val pick = (target as? MoveTarget.New)?.pick
                if (pick != null) {
                    // If the provider id has no matching company, the id itself is shown.
                    val company = hub.companies.find { it.id == pick.provider }
                    EntryBox(padded = false) {
                        ListRow(
                            icon = LpIcons.Cloud,
                            title = "The new server is paid for: ${company?.name ?: pick.provider}",
                            sub = "${Money.format(pick.monthly, pick.currency)} a month runs until you " +
                                "cancel it, starting this month",
                        )
                    }
                }
                EntryBox(padded = false) {
                    val (stepMinutes, offlineMinutes) = hub.estimate()
                    ListRow(
                        icon = LpIcons.Clock,
                        title = "It takes about $stepMinutes " +
                            "${if (stepMinutes == 1) "minute" else "minutes"}",
                        sub = "You do nothing in between",
                    )
                    // Zero offline minutes reads "a moment" rather than "0 minutes".
                    ListRow(
                        icon = LpIcons.Clock,
                        title = "Some things are not answering for " +
                            "${if (offlineMinutes == 0) "a moment" else "$offlineMinutes minutes"}",
                        sub = "Then everything comes back on its own",
                    )
                }
            }
        }

// The last error, if any, shows above the button.
        hub.message.takeIf { it.isNotBlank() }?.let {
            NoteLine(it, tone = Lp.amber, icon = LpIcons.Warn)
        }

// Buying needs the terms ticked and a second yes.
        val pick = (target as? MoveTarget.New)?.pick
        if (pick != null) {
            // Falls back to "the company" when the provider is not in the list, so the terms
            // sentence still reads.
            val name = hub.companies.find { it.id == pick.provider }?.name ?: "the company"
            val price = Money.format(pick.monthly, pick.currency)
            AgreeBox(
                checked = agreed,
                text = AnnotatedString(
                    "I agree to $name's terms and to pay $price a month for the new " +
                        "server until I cancel it."
                ),
                onToggle = { agreed = it },
            )
            // This button only opens the sheet. start(true) runs only from the sheet's yes, and
            // only while the terms are ticked, a check exists and no move is running.
            PillButton(
                "Buy and move", LpIcons.BothWays, { buyConfirmOpen = true },
                modifier = Modifier.fillMaxWidth(), style = PillStyle.POSITIVE,
                enabled = agreed && check != null && !hub.running,
            )
            // The sheet is closed before start is called, so it does not stay open while the move
            // begins.
            if (buyConfirmOpen) ConfirmSheet(
                question = "Buy this server?",
                detail = "$name will charge $price now and every month until you cancel. " +
                    "The move starts when you say yes.",
                yesLabel = "Yes, buy it", noLabel = "Not yet",
                noIcon = LpIcons.Cloud,
                onYes = {
                    buyConfirmOpen = false
                    hub.start(true)
                },
                onNo = { buyConfirmOpen = false },
            )
        } else if (target is MoveTarget.Rented) {
// A rented server is wiped first, so say so before the button.
            val name = hub.rentedName(target) ?: "The server"
            // rentedName may give null, and then "The server" is used in both the note and the
            // sheet.
            NoteLine(
                "$name is erased and encrypted. Everything on it is lost.",
                tone = Lp.amber, icon = LpIcons.Alert,
            )
            // There are no terms to tick here. The second yes in the sheet is the only guard
            // besides the check and the running state.
            PillButton(
                "Erase it and move", LpIcons.BothWays, { eraseConfirmOpen = true },
                modifier = Modifier.fillMaxWidth(), style = PillStyle.DANGER,
                enabled = check != null && !hub.running,
            )
            // The sheet passes dangerous = true, unlike the buy sheet, and repeats the warning
            // shown above the button.
            if (eraseConfirmOpen) ConfirmSheet(
                question = "Erase $name?",
                detail = "$name is erased and encrypted. Everything on it is lost. " +
                    "The move starts when you say yes.",
                yesLabel = "Yes, erase it", noLabel = "Not yet", dangerous = true,
                noIcon = LpIcons.Alert,
                onYes = {
                    eraseConfirmOpen = false
                    hub.start(true)
                },
                onNo = { eraseConfirmOpen = false },
            )
        } else {
// Moving to a server already owned takes one tap.
            PillButton(
                "Move", LpIcons.BothWays, { hub.start(false) },
                modifier = Modifier.fillMaxWidth(), style = PillStyle.POSITIVE,
                enabled = check != null, working = hub.running,
            )
        }
    }
}
