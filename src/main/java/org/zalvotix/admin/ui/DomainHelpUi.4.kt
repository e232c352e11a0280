package org.zalvotix.admin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import kotlinx.coroutines.launch
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.DomainsHub
import org.zalvotix.admin.app.Fmt2
import org.zalvotix.admin.app.MovePhase
import org.zalvotix.admin.brand.Brand

/**
 * The DNS migration card. What it shows depends on where the move is.
 */
@Composable
fun MoveCard(c: Controller, d: String) {
    val hub = c.domains
    // With no move recorded for this domain, the card draws nothing at all.
    val state = hub.moves[d] ?: return
    val clip = LocalClipboardManager.current
    val scope = rememberCoroutineScope()
    val from = c.providers.displayName(state.hostId)
    // The card is tinted for every phase except DONE.
    LpCard(tint = state.phase != MovePhase.DONE) {
        val icon = when (state.phase) {
            MovePhase.DONE -> LpIcons.checkCircle
            MovePhase.FAILED, MovePhase.NEEDS_COMPANY_PAGE, MovePhase.NEEDS_LINK -> LpIcons.warn
            else -> LpIcons.globe
        }
        val word = when (state.phase) {
            MovePhase.CONFIRM_ORDER -> "One free order"
            MovePhase.REVIEW -> "Check the records"
            MovePhase.SET_NAMESERVERS -> "Waiting for your registrar"
            MovePhase.DONE -> "Done"
            MovePhase.NEEDS_LINK ->
                "Link ${c.providers.displayName(state.copyFrom.orEmpty())} first"
            MovePhase.WORKING -> "Working"
            else -> "Needs a look"
        }
        CardTitle(icon, "Move $d to $from", word)
        VSpace(10)

        // While work is going on, say so.
        if (state.busy.isNotEmpty()) {
            NoteLine(state.busy, Lp.cyan, LpIcons.clock)
            VSpace(10)
        }

        when (state.phase) {
            MovePhase.WORKING -> NoteLine(state.message, Lp.cyan, LpIcons.clock)

            MovePhase.FAILED -> {
                NoteLine(state.message, Lp.red, LpIcons.warn)
                VSpace(10)
                // Trying again restarts the whole move with the same host.
                PillButton("Try again", LpIcons.refresh,
                    { hub.startMove(d, state.hostId) }, Modifier.fillMaxWidth(),
                    PillStyle.TONAL)
            }

            MovePhase.NEEDS_LINK -> {
                NoteLine(state.message, Lp.amber, LpIcons.infoCircle)
                VSpace(10)
                // The link button only appears when the source to link is known. The continue
                // button is always there.
                state.copyFrom?.let { origin ->
                    PillButton("Link ${c.providers.displayName(origin)}",
                        LpIcons.link,
                        { c.providers.open(origin) }, Modifier.fillMaxWidth(), PillStyle.FILLED)
                    VSpace(8)
                }
                PillButton("I've linked it, continue", LpIcons.check,
                    {
                        // When the zone is already in place, linking only needs to lead on to
                        // reviewing the records. Otherwise the move starts again from the
                        // beginning.
                        if (state.zoneReady) hub.reviewRecords(d, state.hostId)
                        else hub.startMove(d, state.hostId)
                    },
                    Modifier.fillMaxWidth(), PillStyle.OUTLINED)
            }

            MovePhase.NEEDS_COMPANY_PAGE -> {
                NoteLine(state.message, Lp.amber, LpIcons.infoCircle)
                VSpace(10)
                // Only the company's own zone page can add it. Open that page.
                state.link?.let { page ->
                    ActionChip("Open $from's zone page", LpIcons.external,
                        { c.openUrl(page, true) })
                    VSpace(10)
                }
                // After the record is added by hand, the move restarts so the check runs again.
                PillButton("I've added it, continue", LpIcons.check,
                    { hub.startMove(d, state.hostId) },
                    Modifier.fillMaxWidth(), PillStyle.FILLED)
            }

            MovePhase.CONFIRM_ORDER -> {
                Text(state.message, style = MaterialTheme.typography.bodyLarge)
                VSpace(4)
                Text(
                    "The basket was priced first and costs nothing. " +
                        "Nothing is ordered until you press the button.",
                    style = MaterialTheme.typography.bodySmall,
                    color = Lp.muted,
                )
                VSpace(10)
                // Only this button places the order, and "Not now" drops it.
                PillButton("Create the DNS zone at $from (free)", LpIcons.check,
                    { hub.confirmOrder(d) }, Modifier.fillMaxWidth(), PillStyle.FILLED)
                VSpace(8)
                PillButton("Not now", LpIcons.x,
                    { hub.cancelOrder(d) }, Modifier.fillMaxWidth(), PillStyle.OUTLINED)
            }

            MovePhase.REVIEW -> {
                Text(state.message, style = MaterialTheme.typography.bodyMedium)
                VSpace(8)

                // Show what was read; anything past 30 is counted below.
                InsetPanel {
                    state.records.take(30).forEachIndexed { i, r ->
                        if (i > 0) VSpace(6)
                        Text("${r.type} ${r.name}  ${r.content}",
                            style = MaterialTheme.typography.bodySmall,
                            color = Lp.muted, maxLines = 1,
                            overflow = TextOverflow.Ellipsis)
                    }
                }
                // This only shows when the list was cut, so it never reads "and 0 more".
                if (state.records.size > 30) {
                    Text("and ${state.records.size - 30} more",
                        style = MaterialTheme.typography.bodySmall, color = Lp.faint)
                }
                VSpace(6)
                Text("A backup of the old records is kept on this device first. Nothing is deleted.",
                    style = MaterialTheme.typography.bodySmall, color = Lp.faint)
                VSpace(10)

                // This button shows the busy state while the copy runs.
                PillButton("Copy these records", LpIcons.copy,
                    { hub.confirmCopy(d, true) },
                    Modifier.fillMaxWidth(), PillStyle.FILLED, busy = hub.moveBusy(d))
                VSpace(8)
                // Skipping the copy is disabled while the move is busy, so it cannot run alongside
                // a copy that is already going.
                PillButton("Start without them", LpIcons.arrowRight,
                    { hub.confirmCopy(d, false) },
                    Modifier.fillMaxWidth(), PillStyle.OUTLINED, enabled = !hub.moveBusy(d))
            }

            MovePhase.SET_NAMESERVERS -> {
                // toDefault picks the progress view, which holds only the registrar result, a
                // check and an undo. The other branch walks the user through setting the name
                // servers.
                if (state.toDefault) {
                    NoteLine(state.message, Lp.cyan, LpIcons.clock)
                    if (state.registrarMessage.isNotBlank()) {
                        VSpace(8)
                        NoteLine(state.registrarMessage,
                            if (state.registrarDone) Lp.green else Lp.amber,
                            if (state.registrarDone) LpIcons.checkCircle else LpIcons.warn)
                    }
                    VSpace(10)
                    // The undo pill has its own busy check in the click, so it does nothing while
                    // other work runs.
                    PillGrid(listOf(
                        Pill("Check now", LpIcons.refresh,
                            { scope.launch { checkRecordsAgain(hub, d) } }, PillStyle.TONAL),
                        Pill("Undo at Namecheap", LpIcons.arrowLeft,
                            { if (state.busy.isEmpty()) hub.undoAtNamecheap(d) }, PillStyle.OUTLINED),
                    ))
                } else {
                    // If Namecheap is connected, the app sets the name servers for you.
                    // The manual steps work with any registrar and can always be shown.
                    val useRoad = remember(d) { mutableStateOf(false) }
                    // The Namecheap path and the toggle for the manual steps only appear when the
                    // registrar can be driven by the app.
                    if (state.registrarCan) {
                        Brief("Namecheap is connected, so " + Brand.name +
                            " sets the name servers of $d for you. The old ones are kept on " +
                            "this device first, and you can undo it.",
                            style = MaterialTheme.typography.bodyMedium)
                        VSpace(12)
                        val label = when {
                            state.busy.isNotEmpty() -> "Working…"
                            state.registrarDone -> "Set at Namecheap"
                            else -> "Set them at Namecheap for me"
                        }
                        PillButton(label, if (state.busy.isNotEmpty()) LpIcons.clock else LpIcons.bolt,
                            { if (!state.registrarDone) hub.setAtNamecheap(d) }, Modifier.fillMaxWidth(),
                            PillStyle.FILLED, enabled = state.busy.isEmpty() && !state.registrarDone)
                        if (state.registrarDone) {
                            VSpace(8)
                            PillButton("Undo at Namecheap", LpIcons.refresh,
                                { hub.undoAtNamecheap(d) }, Modifier.fillMaxWidth(),
                                PillStyle.OUTLINED, enabled = state.busy.isEmpty())
                        }
                        VSpace(10)
                        Text(if (useRoad.value) "Hide the steps by hand" else "Do it by hand instead",
                            style = MaterialTheme.typography.bodySmall, color = Lp.cyan,
                            modifier = Modifier.clickable(role = Role.Button) { useRoad.value = !useRoad.value })
                    }
                    // Without registrar access the manual steps are always shown. With it, they
                    // only show once the user asks for them.
                    if (!state.registrarCan || useRoad.value) {
                        // The extra gap is only needed when the Namecheap block sits above the
                        // steps.
                        if (state.registrarCan) VSpace(12)
                        Brief("Set the name servers of $d at the company where you bought it. " +
                            "Name servers are the list that says who answers for the domain.",
                            style = MaterialTheme.typography.bodyMedium)
                        VSpace(12)
                        NumberedStep("1", "Sign in where you bought $d", null) {}
                        VSpace(8)
                        // When no registrar is known for the domain, the step falls back to a
                        // general hint.
                        val registrar = registrarOf(c, d)
                        NumberedStep("2", "Find the name servers of the domain",
                            registrar?.nameserverPath?.let { "Open $it." }
                                ?: "Often called Nameservers, or DNS servers.") {}
                        VSpace(8)
                        NumberedStep("3", "Choose custom, and enter these", null) {
                            // Both name servers are given with copy rows, so neither has to be
                            // typed by hand.
                            ClipRow(state.domainNs, "Namecheap name server 1", clip)
                            ClipRow(state.backupNs, "Namecheap name server 2", clip)
                        }
                        VSpace(8)
                        NumberedStep("4", "Save", "The change can take a few hours to reach everyone.") {}
                    }
                    if (state.registrarMessage.isNotBlank()) {
                        VSpace(8)
                        NoteLine(state.registrarMessage,
                            if (state.registrarDone) Lp.green else Lp.amber,
                            if (state.registrarDone) LpIcons.checkCircle else LpIcons.warn)
                    }
                    // A checkedAt of zero means no check has happened yet, so the "Last checked"
                    // part is left off. Otherwise only the last five characters of the formatted
                    // stamp are shown.
                    VSpace(12)
                    // The state moves on its own, so say that waiting is expected.
                    NoteLine("Waiting for your registrar, this can take a few hours. The app keeps " +
                        "checking; nothing else waits for it." +
                        (if (state.checkedAt > 0) " Last checked " +
                            Fmt2.stamp(state.checkedAt).takeLast(5) + "." else ""),
                        Lp.cyan, LpIcons.clock)
                    VSpace(10)
                    PillButton("Check now", LpIcons.refresh,
                        {
                            scope.launch { checkRecordsAgain(hub, d) }
                        }, Modifier.fillMaxWidth(), PillStyle.TONAL)
                }
            }
            MovePhase.DONE -> {
                NoteLine(state.message, Lp.green, LpIcons.checkCircle)
            }
        }
    }
}

/**
 * This runs the move again with the host stored for the domain. If the move is gone, an empty host
 * id is passed.
 */
private fun checkRecordsAgain(hub: DomainsHub, domain: String) {
    hub.startMove(domain, hub.moves[domain]?.hostId ?: "")
}
