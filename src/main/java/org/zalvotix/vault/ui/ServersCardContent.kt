/*
 * Draws the servers card: a header with refresh and info buttons, one clickable entry per server
 * in model.servers, a note when model.notHere is positive, and an add-server button. Each entry
 * has move arrows when there are two or more servers, plus the server name with its optional tag,
 * a state chip, a copy chip and item counts per type. Taps set navigation fields on VaultModel,
 * such as openType or start, before calling model.go, so those values are in place when the screen
 * changes. The helpers at the end are thin wrappers around HeaderIconButton, SmallIconButton and
 * Icon.
 */
package org.zalvotix.vault.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import org.zalvotix.admin.ui.Btn
import org.zalvotix.admin.ui.ButtonRow
import org.zalvotix.admin.ui.CardTitle
import org.zalvotix.admin.ui.ChipTray
import org.zalvotix.admin.ui.EntryBox
import org.zalvotix.admin.ui.InfoButton
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.MetaChip
import org.zalvotix.vault.core.Access
import org.zalvotix.vault.core.ItemText

/**
 * Keeps no state of its own; everything it reads or changes lives on the VaultModel passed in.
 */
class ServersCardContent(private val model: VaultModel) : CardContent {
    @Composable
    @Suppress("LongMethod", "CyclomaticComplexMethod")
    override fun ColumnScope.Content() {
        CardTitle(LpIcons.server, "Your servers", "Each server keeps its own vault.") {
            // The spinner follows model.refreshing, so a refresh already in progress shows as busy
            // instead of offering another tap.
            RefreshIcon("Refresh your servers", model.refreshing) { model.refreshServers() }
            InfoButton(
                "Your servers",
                "Each server keeps its own vault. Refresh asks the ZalvoTix app for your " +
                    "servers again and opens each vault again.",
            )
        }

        model.servers.forEachIndexed { index, view ->
            EntryBox(
                first = index == 0,
                modifier = Modifier.clickable {
                    // Clears any type left by an item chip tap, so tapping the row opens the
                    // server with no item type selected.
                    model.openType = null
                    model.go(Screen.Server(view.conn.id))
                },
            ) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // With only one server there is nowhere to move it, so the arrows are left
                    // out.
                    if (model.servers.size > 1) {
                        // The first row gets canUp false and the last gets canDown false; with
                        // three servers, index 0 can only go down, index 1 both ways and index 2
                        // only up.
                        ServerMoveHandle(
                            canUp = index > 0,
                            canDown = index < model.servers.lastIndex,
                            onMove = { direction -> model.moveServer(view.conn.id, direction) },
                        )
                    }
                    IconTile { CollectionIcon() }
                    Column(modifier = Modifier.weight(1f)) {
                        Text(view.name, color = Lp.strong, style = MaterialTheme.typography.bodyLarge)
                        model.nameTag(view)?.let { Text(it, color = Lp.faint, style = MaterialTheme.typography.bodySmall) }
                    }
                    Icon(LpIcons.arrowRight, null, Modifier.size(18.dp), tint = Lp.faint)
                }
                Spacer(Modifier.height(10.dp))
                ChipTray(hSpacing = 5.dp) {
                    // stateChip(view) returns a composable, and the trailing () calls it here.
                    stateChip(view)()
                    copyChip(model, view)
                    // Item chips are hidden while the first load is still running with nothing to show.
                    if (!(view.loading && !view.synced && view.items.isEmpty()) &&
                        (view.items.isNotEmpty() || view.access is Access.Opened || view.access is Access.Fixed)
                    ) {
                        // Items are empty here only when the vault is Opened or Fixed, so an open
                        // but empty vault shows "No items" instead of no chip at all.
                        if (view.items.isEmpty()) {
                            MetaChip("No items", LpIcons.key, tone = Lp.faint)
                        } else {
                            // One chip per type that ItemText.counts returns; unlike the row tap,
                            // a chip tap sets openType to its type before navigating.
                            for ((type, count) in ItemText.counts(view.items)) {
                                MetaChip(
                                    type.count(count),
                                    typeIcon(type),
                                    tone = Lp.green,
                                    onClick = {
                                        model.openType = type
                                        model.go(Screen.Server(view.conn.id))
                                    },
                                )
                            }
                        }
                    }
                }
            }
        }

        if (model.notHere > 0) NotHereNote(model)

        ButtonRow(
            listOf(
                Btn("Add a server", LpIcons.plus) {
                    // start is set to Form before go, so it already holds that value when the
                    // AddServer screen is reached.
                    model.start = Start.Form
                    model.go(Screen.AddServer(first = false))
                },
            ),
        )
    }
}

/** The refresh button of a card head: a spinner while [busy], else a tap runs [onClick]. */
@Composable
internal fun RefreshIcon(label: String, busy: Boolean, onClick: () -> Unit) {
    // busy is passed straight through, and HeaderIconButton chooses between the spinner and the
    // tap action.
    HeaderIconButton(LpIcons.refresh, label, busy, onClick)
}

/** Up and down arrows that move a row by one place; [onMove] gets -1 for up and 1 for down. */
@Composable
internal fun ServerMoveHandle(canUp: Boolean, canDown: Boolean, onMove: (Int) -> Unit) {
    Column {
        // A blocked direction still draws its arrow and the tap does nothing, so both arrows keep
        // their places in the column.
        SmallIconButton(LpIcons.chevronUp, "Move up") { if (canUp) onMove(-1) }
        SmallIconButton(LpIcons.chevronDown, "Move down") { if (canDown) onMove(1) }
    }
}

/** The picture of one server's vault. */
@Composable
internal fun CollectionIcon() {
    Icon(LpIcons.server, null, Modifier.size(22.dp))
}
