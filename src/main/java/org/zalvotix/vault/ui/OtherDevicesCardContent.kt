/*
 * Draws a card listing the model's peers, each with a Remove button that calls removePeer with
 * that peer's id, followed by a Sync now button. All state lives in VaultModel: the card reads
 * peers and sends actions back, and sync runs through model.io.
 */
package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import org.zalvotix.admin.ui.Btn
import org.zalvotix.admin.ui.ButtonRow
import org.zalvotix.admin.ui.CardTitle
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.PillButton
import org.zalvotix.admin.ui.PillStyle

@Composable
internal fun ColumnScope.OtherDevicesCardContent(
    model: VaultModel,
) {
    CardTitle(LpIcons.phone, "Your devices", null)
    // Only the first peer passes true to Row1.
    model.peers.forEachIndexed { i, p ->
        Row1(LpIcons.phone, Lp.cyan, p.name, p.state, i == 0, null,
            action = {
                PillButton("Remove", LpIcons.trash, { model.removePeer(p.id) }, Modifier,
                    style = PillStyle.DANGER)
            })
    }
    ButtonRow(listOf(
        Btn("Sync now", icon = LpIcons.refresh, style = PillStyle.PRIMARY) {
            model.io { model.syncNow() }
        }.spin(model, "Syncing…")
    ))
}
