/*
 * Shows a waiting note and a "Check now" button that starts a move check on the caller's scope.
 * The button works only while the state's phase is SET_NAMESERVERS.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.zalvotix.admin.app.DnsMoveState
import org.zalvotix.admin.app.DomainsHub
import org.zalvotix.admin.app.MovePhase

/**
 * Shown while waiting for the registrar to apply the name servers, with a button to check
 * right away.
 */
@Composable
internal fun ColumnScope.ManagedWaiting(
    scope: CoroutineScope,
    hub: DomainsHub,
    domain: String,
    state: DnsMoveState?,
) {
    NoteLine(
        "Waiting for your registrar, this can take a few hours. The app checks every minute and nothing else waits for it.",
        Lp.cyan, LpIcons.clock,
    )
    VSpace(8)
    // The check runs in a coroutine launched on the passed scope, so the click returns at once. A
    // null state or any other phase disables the button.
    PillButton(
        "Check now", LpIcons.refresh,
        onClick = { scope.launch { hub.checkMove(domain) } },
        modifier = Modifier.fillMaxWidth(),
        style = PillStyle.TONAL, enabled = state?.phase == MovePhase.SET_NAMESERVERS,
    )
}
