package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.MovePhase
import org.zalvotix.admin.app.Screen
import org.zalvotix.admin.provider.ProviderCatalogue

// ── DNS MOVE — guided transfer of authoritative DNS to a new provider. ─────────
// Begins the move when it opens. Progress and failure surface on this screen;
// on completion it goes back after a short pause. Back leaves the screen.
@Composable
fun DomainMoveScreen(c: Controller, d: String, toId: String) {
    val domains = c.domains
    // Read so the screen recomposes when stored secrets change.
    c.secretsRev
    val move = domains.moves[d]
    val toName = ProviderCatalogue.byId(toId)?.name ?: c.providers.displayName(toId)

    // Set once the user confirms the records were entered by hand; feeds the step calculation.
    val handAllChecked = remember(d) { mutableStateOf(false) }
    val step = moveStep(c, d, move, handSet = handAllChecked.value)

    // Start the move once, unless this domain already has one or another move is running.
    LaunchedEffect(d) {
        // This reads the live map, not the captured `move`, so the check reflects the state when
        // the effect runs.
        if (domains.moves[d] == null && domains.runningMove() == null) domains.startMove(d, toId)
    }

    // Finished: linger on the success card, then go back. A move that was already
    // done when the screen opened does not trigger the automatic return.
    val done = remember(d) { move?.phase == MovePhase.DONE }
    // `done` is captured only at first composition for this domain, so this branch opens only when
    // the phase turns DONE while the screen is showing.
    if (move?.phase == MovePhase.DONE && !done) {
        // Keyed on the domain, so recompositions during the pause do not restart the countdown.
        LaunchedEffect(d) {
            delay(6_000)
            // The user may have left during the pause, and without this check goBack would pop
            // whatever screen is now current.
            if (c.screen is Screen.DomainMove) {
                c.goBack()
            }
        }
    }

    Column(Modifier.fillMaxSize()) {
        Page {
            // Only steps 2 to 4 are counted in the subtitle, and any other step shows the domain
            // alone.
            val subtitle = d + if (step in 2..4) " · Step $step of 4" else ""
            Header("Move DNS to $toName", subtitle, onBack = { c.goBack() })
            Column(
                Modifier.weight(1f).verticalScroll(rememberPaneScroll()).padding(horizontal = Spacing.pagePadding, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(Spacing.cardGap),
            ) {
                // Terminal phases are checked before the step, so a finished or failed move never
                // shows a step card.
                when {
                    move?.phase == MovePhase.DONE -> DoneCard(c, d, toName)
                    move?.phase == MovePhase.FAILED -> FailedCard(c, d, move!!, toId)
                    step == 1 -> {
                        StepsCard(c, d, move, toName, step)
                        LinkStep(c, d, move, toId)
                    }
                    step == 2 -> ReviewStep(c, d, move!!, toName)
                    else -> MovingStep(c, d, move!!, toName, step) {
                        handAllChecked.value = true
                    }
                }
            }
        }
    }
}
