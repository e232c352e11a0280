/*
 * Compose dialogs for the folder-sharing flow, driven by four state fields on m.sharing:
 * folderAsk, folderMoving, folderFailed and folderDone. ShareFolderDialogs shows one dialog for
 * each field that is set; folderAsk and folderDone also need serverView to find the connection.
 * Closing a dialog clears its field. ShareFolderDialog collects the target share, the runner's
 * name and which members see the folder, then hands them to sm.shareFolder. FolderSharedDialog
 * reports the FolderShared result and can navigate to the share screen.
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
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.ui.LpCheckbox
import org.zalvotix.admin.ui.LpDialog
import org.zalvotix.admin.ui.LpField
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.PillButton
import org.zalvotix.admin.ui.PillStyle
import org.zalvotix.vault.core.FolderShared
import org.zalvotix.vault.core.People

/**
 * Dialogs for sharing a whole folder: the question, the progress, a failure
 * and the result.
 */
@Composable
fun ShareFolderDialogs(m: VaultModel) {
    val sm = m.sharing
    // folderAsk pairs a connection id with a folder id. key on both ids makes remembered state
    // such as target and send start fresh when a different folder is asked, and close clears the
    // request.
    sm.folderAsk?.let { (connId, folderId) ->
        m.serverView(connId)?.let { view ->
            key(connId, folderId) { ShareFolderDialog(m, view, folderId) { sm.folderAsk = null } }
        }
    }
    // onClose is empty and there are no bar actions, so the user can't dismiss this dialog; it
    // goes away only when folderMoving is cleared.
    sm.folderMoving?.let { title ->
        LpDialog(title = "Sharing the folder", onClose = {}, barActions = {}, false, icon = LpIcons.users) {
            LoadingLine(title, true)
        }
    }
    // The close action and the OK button both clear folderFailed, so either one dismisses the
    // failure.
    sm.folderFailed?.let { why ->
        LpDialog(
            title = "The folder wasn't shared",
            onClose = { sm.folderFailed = null },
            barActions = {
                PillButton("OK", LpIcons.check, onClick = { sm.folderFailed = null }, style = PillStyle.POSITIVE)
            },
            false,
            icon = LpIcons.alert,
        ) { Text(why, color = Lp.ink) }
    }
    // folderDone pairs a connection id with the FolderShared result.
    sm.folderDone?.let { (connId, result) ->
        m.serverView(connId)?.let { view -> FolderSharedDialog(m, view, result) }
    }
}

/**
 * The row and the checkbox call the same onClick, so a tap on either toggles once; the caller
 * decides whether that acts as single choice or as a toggle.
 */
@Composable
private fun Pick(label: String, selected: Boolean, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        LpCheckbox(selected, { onClick() })
        Spacer(Modifier.width(8.dp))
        Text(label, color = Lp.ink)
    }
}

@Composable
private fun Line(text: String) {
    Text(text, color = Lp.faint, style = MaterialTheme.typography.bodySmall)
}

@Composable
fun ShareFolderDialog(m: VaultModel, v: ServerView, folderId: String, close: () -> Unit) {
    val sm = m.sharing
    val sharing = remember(v.vault) { sm.of(v) }
    // Nothing to show once the folder is gone.
    val name = remember(v.items, v.folderTick) { v.vault.folders()[folderId] } ?: return
    // Only shares run by this user that aren't waiting are offered; the list is recomputed when
    // the items or sm.tick change.
    val shares = remember(v.items, sm.tick) {
        sharing.shares().filter { it.runByMe && !it.waiting }
    }
    // This state has no remember keys, so a later change to shares doesn't reset the choice; only
    // the key() in ShareFolderDialogs restarts it.
    var target by remember { mutableStateOf(shares.firstOrNull()?.id) } // null = a fresh share
    // The name is prefilled from sm.mine for this connection. Otherwise it comes from the
    // connection email through People.nameOf, unless that email is the one fixed address or a
    // member address; failing both, it is empty.
    var send by remember(sm.mine[v.conn.id]) {
        mutableStateOf(
            sm.mine[v.conn.id]
                ?: v.conn.email
                    .takeUnless { it.equals("vault@librevault.invalid", ignoreCase = true) || People.isMember(it) }
                    ?.let { People.nameOf(it) }
                ?: ""
        )
    }
    // An item moves when staysBehind returns null for the target, with an empty id standing for a
    // new share. With 5 movable items and 2 held back, moving is 3 and remaining is 2.
    val movable = remember(v.items, v.folderTick) { sharing.inOwnFolder(folderId) }
    val moving = movable.count { sharing.staysBehind(it, target.orEmpty()) == null }
    val remaining = movable.size - moving
    // A folder of the same name already in the picked share.
    val existing = remember(target, v.items, sm.tick) {
        target?.let { id ->
            sharing.folders(id).firstOrNull { it.name.trim().equals(name.trim(), ignoreCase = true) }
        }
    }
    // Runners and members with a negative status are left out; a new share has no others.
    val others = (target?.let { sm.people[it] } ?: emptyList()).filter { !it.isRunner && it.status >= 0 }
    // The list holds members who were unticked, and it empties when the target changes.
    val recipients = remember(target) { mutableStateListOf<String>() } // members who don't see it

    // For example, a new share with a blank name leaves the button outlined, and a tap does
    // nothing.
    val possible = moving > 0 && sharing.available && !m.busy && (target != null || send.isNotBlank())
    LpDialog(
        title = "Share " + name,
        onClose = close,
        barActions = {
            PillButton(
                "Move " + plural(moving, "item"), LpIcons.check,
                onClick = {
                    if (possible) {
                        // Only members still ticked are passed along; send is passed even when an
                        // existing share is picked.
                        sm.shareFolder(
                            v, folderId, target, send,
                            others.map { it.memberId }.filterNot(recipients::contains),
                        )
                    }
                },
                style = if (possible) PillStyle.POSITIVE else PillStyle.OUTLINED,
            )
        },
        icon = LpIcons.users,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Into which share it goes: an existing one or a new one.
            if (shares.isNotEmpty()) {
                Text("Into", color = Lp.ink, style = MaterialTheme.typography.labelLarge)
                // Each Pick sets target, so exactly one choice is marked. With no shares offered,
                // target stays null and only the name field shows.
                shares.forEach { share ->
                    Pick(sm.title(share), target == share.id) { target = share.id }
                }
                Pick("A new share", target == null) { target = null }
            }

            // A same-named folder in the picked share takes the place of the member picker.
            if (target == null) {
                // A new share asks for the runner's name.
                LpField("Your name", send, { send = it }, placeholder = "For example Sam")
            } else if (existing != null) {
                Line("They join the shared folder " + existing.name + " that is already there.")
            } else if (others.isNotEmpty()) {
                // Members left unticked don't see the folder.
                Text("Who sees it", color = Lp.ink, style = MaterialTheme.typography.labelLarge)
                others.forEach { p ->
                    Pick(p.name, p.memberId !in recipients) {
                        // remove returns false when the id is absent, and the id is then added, so
                        // each tap flips the member.
                        if (!recipients.remove(p.memberId)) recipients.add(p.memberId)
                    }
                }
            }

            Line(plural(moving, "item") + " " + (if (moving == 1) "moves" else "move") +
                " out of your own passwords into the shared folder " + name + ".")
            if (remaining > 0) {
                Line(plural(remaining, "item") + " can't be shared and " +
                    (if (remaining == 1) "stays" else "stay") + " in your folder.")
            }
            // While sharing is unavailable, possible is false, so this warning explains the
            // disabled button.
            if (!sharing.available) Warn("Sharing needs " + v.name + " itself. Try again when it answers.")
        }
    }
}

@Composable
private fun FolderSharedDialog(m: VaultModel, v: ServerView, shared: FolderShared) {
    val sm = m.sharing
    val share = remember(v.items, sm.tick) { sm.of(v).shares().firstOrNull { it.id == shared.shareId } }
    // members is null until the share's people are known; nobodyElse is then false.
    val members = sm.people[shared.shareId]
    val nobodyElse = members != null && members.none { !it.isRunner && it.status >= 0 } // no other member yet
    val total = shared.moved + shared.added
    // With moved 2, added 0 and one stayed item, total is 2, so the title is "Not everything
    // moved".
    val title = when {
        shared.stayed.isEmpty() -> "Folder shared"
        total == 0 -> "Nothing moved"
        else -> "Not everything moved"
    }
    LpDialog(
        title = title,
        onClose = { sm.folderDone = null },
        barActions = {
            PillButton("Done", LpIcons.check, onClick = { sm.folderDone = null }, style = PillStyle.POSITIVE)
        },
        false,
        icon = LpIcons.users,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (shared.moved > 0) {
                // The share's title is appended only when the share is found and someone else is
                // in it.
                Text(
                    plural(shared.moved, "item") + " moved into " + shared.name +
                        (if (share != null && !nobodyElse) " · " + sm.title(share) else "") + ".",
                    color = Lp.ink,
                )
            }
            if (shared.added > 0) {
                Text(plural(shared.added, "item") + " already in this share " +
                    (if (shared.added == 1) "is" else "are") + " in " + shared.name + " too.",
                    color = Lp.ink)
            }
            if (shared.stayed.isNotEmpty()) {
                Text("Still in your folder:", color = Lp.ink)
                shared.stayed.forEach { (item, reason) ->
                    Row1(kindIcon(item.kind), Lp.amber, item.name, reason)
                }
                // Items left behind by a lost connection can be moved by sharing again.
                if (shared.stayed.any { it.second == "The server stopped answering." }) {
                    Line("Share the folder again to move the rest.")
                }
            }
            if (total > 0 && nobodyElse) Line("No one else is in this share yet.")
            // folderDone is cleared before navigating so the dialog closes along the way; the
            // label offers to add someone while nobody else is in the share.
            if (share != null && total > 0) {
                PillButton(
                    if (nobodyElse) "Add someone" else "Open the share",
                    if (nobodyElse) LpIcons.userPlus else LpIcons.users,
                    onClick = {
                        sm.folderDone = null
                        m.go(ShareScreen(v.conn.id, shared.shareId))
                    },
                    modifier = Modifier.fillMaxWidth(),
                    style = PillStyle.PRIMARY,
                )
            }
        }
    }
}
