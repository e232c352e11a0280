package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.DnsMoveState
import org.zalvotix.admin.app.Screen

// The "move completed" card, offering to turn on DNSSEC next.
@Composable
private fun DoneCard(controller: Controller, domain: String, toId: String) {
    PageState(
        LpIcons.check,
        "Moved to $toId",
        "$toId now answers for $domain. DNSSEC can be turned on next.",
        Lp.green,
        actions = {
        ButtonRow(
            listOf(
                Btn("Turn on DNSSEC", LpIcons.shield, PillStyle.POSITIVE) {
                    // Jumps straight to the domain's "dnssec" part instead of going back first.
                    controller.screen = Screen.DomainPart(domain, "dnssec")
                },
                Btn("Back to the domain", LpIcons.arrowLeft, PillStyle.PRIMARY) { controller.goBack() },
            )
        )
    })
}

// The card shown when a move has stopped; offers to retry the move or go back.
@Composable
private fun FailedCard(controller: Controller, domain: String, move: DnsMoveState, toId: String) {
// A move that needs the domain renders its own inline form instead of the
// generic "try again" prompt.
    if (move.needsDomain) {
        NeedsDomainCard(
            controller, domain, toId, move.said
        )
        // Return early so the generic failure card is never drawn beneath the inline form.
        return
    }
    PageState(
        LpIcons.warn, "The move stopped", move.message, Lp.red, actions = {
            ButtonRow(
            listOf(Btn(
                "Try again", LpIcons.refresh, PillStyle.PRIMARY, controller.domains.runningMove() == null
            ) {
                // Retries with the same domain and target. The button is passed runningMove() ==
                // null, so its state depends on whether another move is already in progress.
                controller.domains.startMove(domain, toId)
            }, Btn("Back to the domain", LpIcons.arrowLeft, PillStyle.TONAL) { controller.goBack() })
        )
    })
}
