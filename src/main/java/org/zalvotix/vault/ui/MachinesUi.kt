/*
 * Draws the machines feature: a card that lists each server's machines and keeps refreshing them,
 * a box per machine with its mode picker and recent reads, and the screen that adds a machine. All
 * state lives in m.machines. Rows, problems, reads and warnings are keyed by server id or row id,
 * and an add in progress sits in d.add. The composables only read that state and call methods on d
 * to change it. Adding moves through the FORM, WAITING and CHECK steps in order, and the screen
 * redraws whichever step a.step names.
 */
package org.zalvotix.vault.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.delay

import org.zalvotix.admin.ui.Btn
import org.zalvotix.admin.ui.ButtonRow
import org.zalvotix.admin.ui.CardTitle
import org.zalvotix.admin.ui.ConfirmDialog
import org.zalvotix.admin.ui.EntryBox
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.MenuItem
import org.zalvotix.admin.ui.OptionsSheet
import org.zalvotix.admin.ui.PillStyle
import org.zalvotix.admin.ui.StatusCard
import org.zalvotix.admin.ui.Tone

/**
 * Both labels serve as the picker's shown value and as the menu item text, so the shown value
 * always matches one of the options.
 */
private const val ALLOW = "Allow"
private const val ASK = "Ask me first"

/**
 * Any mode other than "allow" reads as ASK, including an empty or unknown mode.
 */
internal fun modeWords(mode: String) = if (mode == "allow") ALLOW else ASK

/// A picker as a bare box; the pick comes up in an options sheet.
@Composable
internal fun Picker(
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    value: String,
    title: String,
    options: List<MenuItem>,
) {
    // Open state is local to each Picker, so two pickers on one screen never share an open sheet.
    var open by remember { mutableStateOf(false) }
    EntryBox(false, Modifier.clickable { open = true }) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Icon(icon, null, Modifier.size(22.dp), tint = Lp.cyan)
            // Weight 1f gives the value text all the leftover width, which pushes the chevron to
            // the far end.
            Text(value, Modifier.weight(1f), color = Lp.strong)
            Icon(LpIcons.chevronDown, null, tint = Lp.cyan)
        }
        if (open) {
            // Each option's go is wrapped so the sheet closes first and the item's own action runs
            // after it; onDismiss only closes the sheet and runs nothing.
            OptionsSheet(
                title,
                null,
                options
                    .map { item -> MenuItem(item.icon, item.text, item.line, go = {
                        open = false
                        item.go()
                    }) },
                close = { open = false },
            )
        }
    }
}

/// Machines: each pinned machine, what it claims to read, how much it
/// needs to be asked, and the latest reads it made. An unpinned row is
/// shown anyway, so a machine that cannot be verified never hides.
@Composable
fun MachinesCard(m: VaultModel, v: ServerView) {
    val d = m.machines
    // This id keys every per-server map below and also keys the refresh effect.
    val server = v.conn.id
    // Reads the moment the card appears and every 20 seconds after,
    // unless the model is inline, where it reads only once.
    LaunchedEffect(server) {
        // The loop ends only when the effect is cancelled. That happens when the card leaves the
        // screen or the server id changes, and a new id starts the loop again with an immediate
        // refresh.
        while (true) {
            d.refresh(v)
            if (m.inline) break
            delay(20_000)
        }
    }
    // A server with no entry yet shows as an empty list.
    val rows = d.rows[server].orEmpty()
    // Holds the row awaiting confirmation; null means no dialog is shown.
    var removing by remember { mutableStateOf<MachineRow?>(null) }
    VCard {
        CardTitle(
            LpIcons.terminal,
            "Machines",
            "Computers that read one folder of this vault, and nothing else.",
        )
        // Say why the list did not load, or that there is nothing yet.
        d.problem[server]?.let { Warn(it, inCard = true) }
        // The empty note shows only when there is no problem, so a failed load never also claims
        // there are no machines.
        if (rows.isEmpty() && d.problem[server] == null) {
            Note("No machines yet", LpIcons.infoCircle, inCard = true)
        }
        rows.forEachIndexed { i, machine ->
            MachineBox(m, v, machine, framed = i == 0 && d.problem[server] == null) {
                removing = machine
            }
        }
        // Adding stays possible unless the list failed to load and is empty.
        ButtonRow(
            listOf(
                Btn(
                    "Add a machine",
                    LpIcons.plus,
                    PillStyle.POSITIVE,
                    enabled = d.problem[server] == null ||
                        rows.isNotEmpty(),
                ) { d.startAdd(v) },
            ),
        )
    }
    // Clearing removing before calling d.remove closes the dialog at once, whatever remove goes on
    // to do.
    removing?.let { machine ->
        ConfirmDialog(
            title = "Remove ${machine.name}?",
            body = "It stops reading at once. Nothing is deleted from your vault.",
            confirm = "Remove ${machine.name}",
            onConfirm = {
                removing = null
                d.remove(v, machine)
            },
            onDismiss = { removing = null },
        )
    }
}

/**
 * Shows one machine: its name and status line, then any warning, then either the mode picker and
 * reads (pinned) or a note (unpinned), and finally a Remove button that passes the row back
 * through remove.
 */
@Composable
private fun MachineBox(
    m: VaultModel,
    v: ServerView,
    r: MachineRow,
    framed: Boolean,
    remove: () -> Unit,
) {
    val d = m.machines
    // The reads load when the box appears, and again if the machine
    // turns out to be paired after all.
    LaunchedEffect(r.id, r.pinned) {
        // Unpinned rows never load reads; once r.pinned turns true, the changed key reruns the
        // effect.
        if (r.pinned) d.loadReads(v, r)
    }
    EntryBox(framed = framed) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            IconTile(Lp.cyan) { Icon(LpIcons.terminal, null) }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    r.name,
                    color = Lp.strong,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodyLarge,
                )
                // For example, a pinned row with no folderName and lastSeen 0 reads "Folder no
                // longer there · seen not yet".
                val status = when {
                    !r.pinned -> "Not checked yet"
                    else -> {
                        val folder = r.folderName ?: "no longer there"
                        // A lastSeen of zero or below counts as never seen rather than a time long
                        // ago.
                        val seen = if (r.lastSeen <= 0) "not yet" else ago(m.nowMs(), r.lastSeen)
                        "Folder $folder · seen $seen"
                    }
                }
                Text(status, color = Lp.faint, style = MaterialTheme.typography.bodySmall)
            }
        }
        d.warnings[r.id]?.let { Warn(it) }
        if (r.pinned) {
            Picker(
                icon = LpIcons.shield,
                value = modeWords(r.mode),
                title = "When it reads",
                options = listOf(
                    MenuItem(LpIcons.shield, ASK, "A question on your screen each time") {
                        // Picking the mode already set does nothing, so no needless setMode call
                        // is made.
                        if (r.mode != "ask") d.setMode(v, r, "ask")
                    },
                    MenuItem(LpIcons.unlock, ALLOW, "No question; for low-value things") {
                        if (r.mode != "allow") d.setMode(v, r, "allow")
                    },
                ),
            )
            val reads = d.reads[r.id].orEmpty()
            if (reads.isNotEmpty()) {
                Text("Reads", color = Lp.faint, style = MaterialTheme.typography.labelMedium)
                // At most the first 20 reads are shown, in the order d.reads holds them.
                reads.take(20).forEach { line ->
                    Text(
                        "${line.text} · ${ago(m.nowMs(), line.at)}",
                        color = Lp.muted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        } else {
            Note(
                "Paired, but its words were not compared. Remove it, or " +
                    "finish adding it from the Add a machine steps.",
                LpIcons.infoCircle,
            )
        }
        // Remove is always shown and enabled, pinned or not, so an unchecked machine can still be
        // dropped.
        ButtonRow(listOf(Btn("Remove", LpIcons.trash, PillStyle.DANGER, true, remove)))
    }
}

// MARK: Add a machine

/// Add a machine: a form, then waiting for the machine to pair, then
/// checking that the machine shows the same words.
@Composable
fun AddMachineScreen(m: VaultModel, v: ServerView) {
    val d = m.machines
    // With no add in progress, the screen sends the user back to the server screen and draws
    // nothing. Keying on Unit makes that navigation run once instead of on every recomposition.
    val a = d.add ?: run {
        LaunchedEffect(Unit) { m.go(Screen.Server(v.conn.id)) }
        return
    }
    // The folder names for the pickers. The folder tick makes this
    // recompute when the folder list loads, so a picker is never empty
    // just because it was first drawn before the folders arrived.
    val folders = remember(v.items, v.folderTick) {
        // Sorting ignores case, so "beta" comes before "Gamma"; each entry keeps its key alongside
        // the name.
        v.vault.folders().entries.sortedBy { it.value.lowercase() }
    }

    VaultPage(
        title = "Add a machine",
        screenName = v.name,
        icon = LpIcons.terminal,
        onBack = { d.cancelAdd(v) },
    ) {
        when (a.step) {
            AddStep.FORM -> VCard { AddMachineFormContent(a, folders, d, v, m)(this) }
            AddStep.WAITING -> {
                // Runs only while this screen is up; leaving it cancels
                // the coroutine.
                LaunchedEffect(a.code) { pollAddMachine(a, m, d, v) }
                VCard { AddMachineRunContent(a, m, d)(this) }
                StatusCard(
                    tone = Tone.PLAIN,
                    title = "Waiting for the machine",
                    line = "This page goes on by itself once it has paired.",
                    icon = LpIcons.clock,
                )
            }
            // If CHECK is reached with found still null, the page shows no body.
            AddStep.CHECK -> a.found?.let { machine ->
                StatusCard(
                    tone = Tone.WARN,
                    title = "Does the machine show this?",
                    line = "Only say yes if it shows the same words.",
                    icon = LpIcons.shield,
                ) { with(AddMachineStatusContent(a, d, v, m, machine)) { Content() } }
            }
        }
    }
}
