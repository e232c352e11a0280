/*
 * Shows one row per server with its progress in a change-all run, reading each row's status from
 * model.changeStates by server id. The row's color, its subtitle and its trailing chip all follow
 * that status.
 */
package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import org.zalvotix.admin.ui.CardTitle
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.vault.core.ChangeState
import org.zalvotix.vault.core.ConnServer
import org.zalvotix.vault.core.Keyring

@Composable
internal fun ColumnScope.ServerRows(list: List<ConnServer>, keyring: Keyring?, model: VaultModel) {
    CardTitle(LpIcons.server, "Servers", null)
    // An empty list falls back to the keyring's servers, or to no rows at all if the keyring is
    // null.
    val servers = list.ifEmpty { keyring?.servers ?: emptyList() }
    servers.forEachIndexed { i, s ->
        val state = model.changeStates[s.id] ?: ChangeState.PENDING
        val why = when (state) {
            ChangeState.CHANGED -> null
            ChangeState.WAITING -> "Finishes by itself"
            ChangeState.FAILED -> "The old password stays"
            ChangeState.CHANGING -> "Checking the new password…"
            ChangeState.PENDING -> "Waiting for its turn"
        }
        Row1(
            LpIcons.server,
            when (state) {
                ChangeState.CHANGED -> Lp.green
                ChangeState.WAITING -> Lp.amber
                ChangeState.FAILED -> Lp.red
                else -> Lp.cyan
            },
            s.name, why, bordered = i == 0,
            tail = { StateChip(state) }
        )
    }
}
