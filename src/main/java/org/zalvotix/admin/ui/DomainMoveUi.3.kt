package org.zalvotix.admin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.DnsMoveState

// Headers and the step cards.

/** True once a move has reached step three — any later state. Set optimistically by
 *  [onConfirmMove] so the strip updates the instant the button is pressed, not a line
 *  later when the store has recorded prewarp. The composable renders during the call,
 *  before the mutation takes effect, so reading the store alone always showed step two. */
private var DomainMoveUi.movePhaseReached: Boolean
    get() = inward
    set(value) { inward = value }

// region:header
@Composable
private fun MoveHeader(controller: Controller, domain: String, state: DnsMoveState) {
    // remember is keyed on controller and domain only, so the status is read once per domain and
    // is not refreshed when state changes.
    val status = remember(controller, domain) { controller.statusFor(domain) }
    val phase = MovePhase.of(state)
    val to = toName(controller, domain, state)

    Column(verticalArrangement = Arrangement.spacedBy(Dim.headerGap)) {
        DomainHeader(domain = domain, status = status, primaryAction = ActionIntent.Details)

        // The company isn't named anywhere on this page. Without it you're just watching
        // a spinner.
        Text("Moving its DNS to $to.", color = Palette2.muted)

        // A tap handler is passed only for tappable phases; every other phase gets null.
        StatusBox(phase = phase, onTap = if (phase.tappable) controller::onTapState else null) {
            GenericStateBox(phase = phase, domain = domain)
        }

        // The warning appears only while the move is waiting on the user.
        if (phase == MovePhase.WaitingOnYou) AdviceBox()
    }
}

/** The receiving provider's name, anywhere. Before one is chosen there isn't one — and
 *  this text is on Phase the whole time, so it holds a word rather than a provider id. */
private fun toName(c: Controller, d: String, m: DnsMoveState): String = m.toProvider
    ?.let(c.providers::displayName)
    ?: "the new provider"
// endregion:header

private fun fromName(c: Controller, d: String, m: DnsMoveState?): String =
    m?.copyFrom
        ?.takeIf { it != "public" }
        ?.let(c.providers::displayName)
        // No copy source means the public DNS was read. Say where those records
        // live — the company that answers when anything asks — not where you keep
        // the domain; the registrar is a different question
        ?: c.domains.row(d)?.answeredBy
        ?: "the company that keeps them"

// The seller's readable name when known, else the raw registrar.
private fun registrarName(c: Controller, d: String): String = c.domains.row(d)
    ?.registrar
    ?.let { sellerName(it) ?: it }
    ?: "your registrar"

// region:phase2
/**
 * The card listing the four steps of a move, with the current step on top.
 */
@Composable
private fun StepsCard(controller: Controller, domain: String, state: DnsMoveState?, to: String, step: Int) {
    val from = fromName(controller, domain, state)
    val reg = registrarName(controller, domain)
    LpCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            StepMark(step, step, active = true)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text("Step $step of 4", color = Lp.strong, style = MaterialTheme.typography.titleMedium)
                Text(
                    "Nothing changes until you confirm in step 3",
                    color = Lp.muted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        Spacer(Modifier.height(Dim.headerGap))
        Column(verticalArrangement = Arrangement.spacedBy(Spacing.rowGap)) {
            // List order fixes the step numbers: index 0 is step 1, through index 3 as step 4.
            listOf(
                "Link $from" to "So every record can be read",
                "Check the records" to "The full list, before anything is copied",
                "Move" to "Copy to $to, then switch at $reg",
                "The internet catches up" to "A few hours · checked by itself",
            ).forEachIndexed { index, (title, body) ->
                EntryBox(emphasized = false) {
                    // Row index is zero-based while step is one-based, hence step - 1 for the
                    // current row.
                    StepMark(index, step - 1, active = index == step - 1)
                    // strip is the zero-based index of the current step. With step 3, strip is 2:
                    // row 0 takes the last-argument true, row 1 (the step just before) takes
                    // false, and rows 2 and 3 are headed "Step 3 of 4" and "Step 4 of 4".
                    StepEntryContent(index, step - 1, title, body)
                }
            }
        }
    }
}
// endregion:phase2

@Composable
private fun DisplayProviderContent(
    providerId: String?,
    title: String,
    cacheKey: String,
    ctrl: Controller,
) {
    Column {
        Text(title, color = Palette2.strong, style = MaterialTheme.typography.titleMedium)
        // The provider card is shown only when a provider id is known. cacheKey is passed as its
        // domain.
        if (providerId != null) {
            Spacer(Modifier.height(Dim.headerGap))
            ProviderCard(kind = providerId, domain = cacheKey, ctrl = ctrl) {}
        }
    }
}

/** One numbered circle. */
@Composable
private fun StepMark(step: Int, current: Int, active: Boolean) {
    // Completed is tested first, so the active flag only matters for steps past current. The
    // circle shows the one-based number, step + 1.
    val state =
        if (step <= current) StepState.Completed
        else if (active) StepState.Active
        else StepState.Upcoming
    NumberedStepCircle(step + 1, state)
}

private enum class MoveAction { OpenConsent, ConfirmMove }

@Composable
private fun actionColumn(
    phase: MovePhase,
    advice: Advice?,
    consentReady: Boolean,
    busy: Boolean,
    startLabel: String,
    onConfirmMove: () -> Unit,
    onOpenConsent: () -> Unit,
    onTapState: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(SpaceS)) {
        // Phase1 picks its button from the advice. Phase2 always offers confirm plus the advice
        // link. Any later phase shows a button only for Advice.Retry and is otherwise empty.
        when (phase) {
            MovePhase.Phase1 -> when (advice) {
                Advice.CheckConnectivity -> FillButton(
                    if (busy) "Preparing…" else "Retry", onClick = onTapState, enabled = !busy
                )
                // Needs consentReady as well as not busy, so it stays disabled until consentReady
                // is true, even when idle.
                Advice.GrantCopyAccess -> FillButton(
                    if (busy) "Opening…" else "Grant copy access",
                    onClick = onOpenConsent, enabled = !busy && consentReady
                )
                else -> FillButton(
                    if (busy) "Starting…" else startLabel, onClick = onTapState, enabled = !busy
                )
            }
            MovePhase.Phase2 -> {
                FillButton(
                    if (busy) "Moving…" else "Confirm move",
                    onClick = onConfirmMove, enabled = !busy
                )
                // The advice link goes through the same onTapState handler as the retry and start
                // buttons.
                AdviceLinkButton { onTapState() }
            }
            else -> if (advice == Advice.Retry) {
                FillButton(
                    if (busy) "Preparing…" else "Retry",
                    onClick = onTapState, enabled = !busy
                )
            }
        }
    }
}

@Composable
private fun AdviceBox() {
    Box(
        Modifier
            .clip(Shape0)
            .fillMaxWidth()
            .background(Palette2.warning.copy(0.1f))
            .border(1.dp, Palette2.warning.copy(0.3f), Shape0)
            .padding(UiPadding)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // No content description, since the text beside the icon carries the message.
            Icon(Icons.Default.Warning, null, tint = Palette2.warning, modifier = Modifier.size(20.dp))
            Spacer(Modifier.width(Spacing.tight))
            Text(
                "You'll switch providers yourself. Tidewell won't touch the DNS once you're past this step.",
                color = Palette2.strong,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

/**
 * The lp [Entry] row's body: a bold label + muted copy.
 */
@Composable
private fun StepEntryContent(index: Int, strip: Int, title: String, body: String) = when {
    strip <= index -> EntryText("Step ${index + 1} of 4", title, body, false)
    strip == index + 1 -> EntryText(title, body, null, false)
    else -> EntryText(title, body, null, true)
}
