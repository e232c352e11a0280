/*
 * Fills a provider card after a connection attempt: a title whose icon and wording switch on
 * whether the connection state is FAILED, the state's message in the given tint, an optional
 * account-name field, and a row of actions. Label edits and both buttons act through the
 * ProviderHub. "Use a new key" also sets the caller-owned replacing flag, so the caller decides
 * what to show next.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.ConnState
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.DraftPhase
import org.zalvotix.admin.app.ProviderHub
import org.zalvotix.admin.app.ProviderState
import org.zalvotix.admin.provider.ProviderInfo

/**
 * Card body for a connected or failed provider: status, an optional
 * account name field, and the "check again" / "use a new key" actions.
 */
@Composable
internal fun ColumnScope.ProviderConnectCardBody(
    state: ProviderState, info: ProviderInfo, word: String,
    tint: Color, providerId: String, controller: Controller, hub: ProviderHub,
    replacing: MutableState<Boolean>,
) {
    CardTitle(
        if (state.conn == ConnState.FAILED) LpIcons.alert else LpIcons.checkCircle,
        if (state.conn ==ConnState.FAILED) "${info.name} has a problem" else "Connected to ${info.name}",
        word,
    )
    VSpace(10)
    Text(state.message, color = tint, style = MaterialTheme.typography.bodyMedium)
    // The account name field is offered when the key contains '#' or
    // the account already has a label; edits are saved through the hub.
    if ('#' in providerId || controller.settings.providerLabels[providerId] != null) {
        // Keyed on providerId so that moving to another provider re-reads its stored label instead
        // of keeping the previous text; with no label the field starts empty.
        var label by remember(providerId) {
            mutableStateOf(controller.settings.providerLabels[providerId].orEmpty())
        }
        // Every keystroke, including clearing the field, goes straight to hub.rename; there is no
        // separate save step.
        val labelChanged = { value: String ->
            label = value
            hub.rename(providerId, value)
        }
        VSpace(12)
        LpField("Name for this account", label, labelChanged, placeholder = "For example Work or Personal")
    }
    VSpace(12)
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top) {
        if (info.verifiable) PillButton("Check again", LpIcons.refresh,
            onClick = remember(hub) { { hub.refreshStale(true) } },
            modifier = Modifier.weight(1f), style = PillStyle.TONAL)
        // The click sets replacing first, then returns the hub to EDITING and clears its message;
        // like the "Check again" handler, the lambda is remembered per hub.
        PillButton("Use a new key", LpIcons.key,
            onClick = remember(hub) { { replacing.value = true; hub.phase = DraftPhase.EDITING; hub.message = "" } },
            modifier = Modifier.weight(1f), style = PillStyle.OUTLINED)
    }
}
