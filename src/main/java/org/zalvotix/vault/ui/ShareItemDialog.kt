/*
 * Shows a dialog for placing a vault item into a share. An item that already has an orgId gets a
 * folder picker, and Save writes the chosen folders through sm.setItemFolders and bumps sm.tick.
 * Any other item gets a share picker, a folder picker and a move-or-copy choice, all handed to
 * sm.share. If the item cannot be shared, or no usable share exists, a one-button notice appears
 * instead and the function returns early. Bumping sm.tick is what makes the remembered share and
 * folder lists recompute.
 */
package org.zalvotix.vault.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpCheckbox
import org.zalvotix.admin.ui.LpDialog
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.MetaChip
import org.zalvotix.admin.ui.PillButton
import org.zalvotix.admin.ui.PillStyle
import org.zalvotix.vault.core.VaultItem

@Composable
fun ShareItemDialog(m: VaultModel, v: ServerView, i: VaultItem, close: () -> Unit) {
    val sm = m.sharing
    val vault = v.vault
    // Keyed only on vault, so a new ServerView for the same vault reuses the sharing data first
    // obtained from sm.of.
    val d = remember(vault) { sm.of(v) }
    // Keeps shares that are not waiting and that are either run by this user or already hold the
    // item; recomputed whenever the items or sm.tick change.
    val shares = remember(v.items, sm.tick) { d.shares().filter { !it.waiting && (it.runByMe || i.orgId == it.id) } }

    // An item that already belongs to a share: choose which of that share's folders hold it.
    if (i.orgId.isNotEmpty()) {
        val folders = remember(v.items, sm.tick) { d.folders(i.orgId) }
        // Seeded once from the item's current folders; ticks made in the dialog live only in this
        // list until Save.
        val picked = remember { mutableStateListOf<String>().apply { addAll(v.vault.foldersOfItem(i.id)) } }

        val runs = v.vault.runs(i.orgId)
        LpDialog(
            title = "Shared folders of ${i.name}",
            onDismiss = close,
            actions = {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    PillButton("Cancel", LpIcons.close, close)
                    PillButton("Save", LpIcons.check, {
                        sm.setItemFolders(v, i.id, picked.toList())
                        close()
                        // Bumping the tick invalidates every remembered list keyed on it, so
                        // shares and folders are read again.
                        sm.tick++
                    })
                }
            },
            icon = LpIcons.users,
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (!runs) Small("Only whoever runs the share can move it to other shared folders.")
                Ticks(folders.map { it.id to it.name }, picked)
            }
        }
    } else {
        val why = d.cannotShare(i)
        // With a reason, the button only closes; with no reason but no shares, it also opens the
        // Sharing screen for this connection.
        if (why != null || shares.isEmpty()) {
            LpDialog("Share ${i.name}", close, {
                PillButton(if (why == null) "Go to Sharing" else "OK", LpIcons.check, {
                    close()
                    if (why == null) m.go(SharingScreen(v.conn.id))
                }, style = PillStyle.POSITIVE)
            }, why == null, LpIcons.users) { Text(why ?: "You have no share on ${v.name} yet. Make one on the Sharing page first.", color = Lp.ink) }
            // The early return keeps the code below from calling shares.first() on an empty list,
            // which would throw.
            return
        }
        // Remembered without a key, so it keeps the share chosen at open even if the shares list
        // changes later.
        var shareId by remember { mutableStateOf(shares.first().id) }
        val folders = remember(shareId, sm.tick) { d.folders(shareId) }
        // Keyed on shareId: switching from share A to share B discards A's ticks and starts with
        // only B's first folder, or with none if B has no folders.
        val picked = remember(shareId) { mutableStateListOf<String>().apply { folders.firstOrNull()?.let { add(it.id) } } }
        var move by remember { mutableStateOf(true) }

        val ok = picked.isNotEmpty()
        LpDialog(
            title = "Share ${i.name}",
            onDismiss = close,
            actions = {
                PillButton(if (move) "Move in" else "Copy in", LpIcons.check, {
                    // With no folder picked the button is outlined and a tap does nothing, so the
                    // dialog stays open.
                    if (ok) {
                        close()
                        sm.share(v, i, shareId, picked.toList(), move)
                    }
                }, style = if (ok) PillStyle.POSITIVE else PillStyle.OUTLINED)
            },
            icon = LpIcons.users,
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Selector rows appear only with two or more shares; with one, that share is used
                // without asking.
                if (shares.size > 1) for (s in shares) Row(
                    Modifier.fillMaxWidth().clickable { shareId = s.id }.padding(vertical = 2.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Works as a radio button: unticking the current share is ignored, so one
                    // share stays selected.
                    LpCheckbox(shareId == s.id, { if (it) shareId = s.id })
                    Spacer(Modifier.width(8.dp))
                    Text(sm.title(s), color = Lp.ink)
                }
                Text("Into", color = Lp.ink, style = MaterialTheme.typography.labelLarge)
                // With no folders, picked stays empty, so ok is false and nothing can be shared
                // into this share.
                if (folders.isEmpty()) Small("This share has no shared folder yet.")
                else Ticks(folders.map { it.id to it.name }, picked)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    MetaChip(
                        text = "Move",
                        leading = if (move) LpIcons.check else null,
                        tint = if (move) Lp.green else Lp.faint,
                        onClick = { move = true },
                    )
                    MetaChip(
                        text = "Copy",
                        leading = if (!move) LpIcons.check else null,
                        tint = if (!move) Lp.green else Lp.faint,
                        onClick = { move = false },
                    )
                }
                Small(if (move) "It leaves your own passwords and is kept in the share." else "Yours stays as it is. The two copies then change separately.")
            }
        }
    }
}
