package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.DnsMoveState
import org.zalvotix.admin.app.DomainsHub
import org.zalvotix.admin.app.Fmt2
import org.zalvotix.admin.app.MovePhase
import org.zalvotix.admin.model.plural

// The card shown while a domain's DNS moves from one host to another.
@Composable
private fun MovingStep(
    c: Controller,
    d: String,
    m: DnsMoveState,
    to: String,
    step: Int,
    onHandSet: () -> Unit,
) {
    val hub: DomainsHub = c.domains
    val scope = rememberCoroutineScope()
    val clip = LocalClipboardManager.current
    val reg = registrarName(c, d)
    // Records count as copied only in the SET_NAMESERVERS phase; every later tick on this card
    // depends on this flag.
    val copied = m.phase == MovePhase.SET_NAMESERVERS
    val switched = m.registrarDone
    // Step 4 is the wait for the new name servers to be picked up.
    val waiting = step == 4
    // Null when no records are known, so the tick reads "Records copied" instead of "0 records
    // copied".
    val count = m.records.size.takeIf { it > 0 }
    val title = when {
        waiting -> "Waiting for the internet"
        m.phase == MovePhase.CONFIRM_ORDER -> "One free order at $to"
        m.phase == MovePhase.NEEDS_COMPANY_PAGE -> "One step at $to"
        else -> "Moving to $to"
    }
    // Order matters: waiting wins over any busy text, and busy text wins over the phase message,
    // so an action in progress is always what the line reports.
    val line = when {
        waiting -> "$to answers already. Most places switch within a few hours."
        m.busy.isNotEmpty() -> m.busy
        m.phase == MovePhase.WORKING -> m.message
        copied && !m.registrarCan -> "Set $to's name servers where you bought $d."
        else -> m.message
    }

    LpCard(accent = true) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier.size(40.dp).iconBoxFill(Lp.Orange, RoundedCornerShape(12.dp)),
                contentAlignment = Alignment.Center,
            ) {
                // Shows the spinner in the same three states in which the line above reports
                // progress.
                if (m.busy.isNotEmpty() || m.phase == MovePhase.WORKING || waiting) {
                    LoadingDot(size = 20.dp)
                } else {
                    Icon(
                        LpIcons.BothWays,
                        null,
                        Modifier.size(20.dp),
                        tint = chipInk(Lp.Orange, Look.palette),
                    )
                }
            }
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(title, color = Lp.Strong, style = MaterialTheme.typography.titleMedium)
                Text(line, color = Lp.Muted, style = MaterialTheme.typography.bodySmall)
            }
        }
        Spacer(Modifier.height(Dim.headerGap))
        Column(verticalArrangement = Arrangement.spacedBy(Spacing.rowGap)) {
            // A "public" source has nothing linked, so the linked tick is left out.
            if (m.copyFrom != "public") {
                MoveTick(true, false, fromName(c, d, m) + " linked")
            }
            val copying = !copied && m.phase == MovePhase.WORKING
            val copiedText = count?.let { plural(it, "record") + " copied" } ?: "Records copied"
            MoveTick(copied, copying, "$copiedText and checked at $to", if (copied) "Backup kept" else null)

            when (m.phase) {
                MovePhase.CONFIRM_ORDER -> {
                    Facts(
                        m.message +
                            " The basket was priced first and costs nothing. Nothing is ordered until you press the button.",
                    )
                    ButtonRow(
                        listOf(
                            Btn("Create it (free)", LpIcons.Check, PillStyle.POSITIVE, onClick = { hub.confirmOrder(d) }),
                            Btn("Not now", LpIcons.X, PillStyle.PRIMARY, onClick = { hub.cancelOrder(d) }),
                        ),
                    )
                }
                MovePhase.NEEDS_COMPANY_PAGE -> {
                    NoteLine(m.message, Lp.Amber, LpIcons.InfoCircle)
                    m.link?.let { link ->
                        PillButton(
                            "Open $to's page",
                            LpIcons.External,
                            { c.openUrl(link, true) },
                            Modifier.fillMaxWidth(),
                            PillStyle.PRIMARY,
                        )
                    }
                    PillButton(
                        "I've done it, continue",
                        LpIcons.Check,
                        { hub.startMove(d, m.hostId) },
                        Modifier.fillMaxWidth(),
                        PillStyle.POSITIVE,
                    )
                }
                else -> {}
            }

            // When registrarCan is true, the app switches the name servers itself. Otherwise the
            // manual block below asks the user to do it.
            if (copied && m.registrarCan) {
                MoveTick(
                    switched,
                    m.busy.isNotEmpty(),
                    "Name servers switched at $reg",
                    if (!m.registrarMessage.isBlank() && !switched) m.registrarMessage else null,
                    !m.registrarMessage.isBlank() && !switched && !m.registrarMessage.startsWith("Put back"),
                )
                // Hidden while busy and after the switch, so the switch cannot be sent twice.
                if (!switched && m.busy.isEmpty()) {
                    PillButton(
                        "Switch at $reg",
                        LpIcons.Bolt,
                        { hub.setAtNamecheap(d) },
                        Modifier.fillMaxWidth(),
                        PillStyle.POSITIVE,
                    )
                }
            }

            // The manual block disappears once waiting. There, a finished "set" tick takes its
            // place instead.
            if (copied && !m.registrarCan && !waiting) {
                MoveTick(
                    false,
                    false,
                    "Name servers set at $reg",
                    "Sign in there, find the name servers of $d (often under Nameservers), choose custom and enter these.",
                )
                if (m.nameservers.isEmpty()) {
                    NoteLine("$to has not given them yet. Check again in a moment.", Lp.Amber, LpIcons.Clock)
                }
                for (ns in m.nameservers) {
                    EntryBox(tight = false) {
                        Text(ns, color = Lp.Strong, style = MaterialTheme.typography.bodyMedium)
                        PillButton(
                            "Copy",
                            LpIcons.Copy,
                            {
                                // Each button copies exactly one name server.
                                clip.setText(AnnotatedString(ns))
                                c.toast("Copied")
                            },
                            Modifier,
                            PillStyle.PRIMARY,
                        )
                    }
                }
                PillButton(
                    "I've set them",
                    LpIcons.Check,
                    onHandSet,
                    Modifier.fillMaxWidth(),
                    PillStyle.POSITIVE,
                    m.nameservers.isNotEmpty(),
                )
            }

            if (waiting) {
                if (!m.registrarCan) {
                    MoveTick(true, false, "Name servers set at $reg")
                }
                MoveTick(
                    false,
                    true,
                    "The internet catches up",
                    "Checked " + plural(m.checks.coerceAtLeast(0), "time") +
                        (if (m.checkedAt > 0L) ", last at " + Fmt2.stamp(m.checkedAt).takeLast(5) else "") +
                        " \u00b7 checked every minute",
                )
                // Undo is offered only after an automatic switch. A manual setup gets only "Check
                // now".
                val canUndo = m.registrarCan && switched
                ButtonRow(
                    listOfNotNull(
                        Btn(
                            "Check now",
                            LpIcons.Refresh,
                            PillStyle.PRIMARY,
                            m.busy.isEmpty(),
                            { scope.launch { hub.checkPropagation(d) } },
                        ),
                        if (canUndo) {
                            Btn(
                                "Undo the move",
                                LpIcons.ArrowLeft,
                                PillStyle.DANGER,
                                m.busy.isEmpty(),
                                { hub.undoAtNamecheap(d) },
                            )
                        } else {
                            null
                        },
                    ),
                )
            }
        }
    }
}
