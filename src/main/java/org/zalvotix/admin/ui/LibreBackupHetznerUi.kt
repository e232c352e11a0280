package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.HzSource
import org.zalvotix.admin.app.LibreBackupHetznerHub
import org.zalvotix.admin.model.Server

fun hzLine(c: Controller, s: Server): String {
    val hz = c.hzBackups
    val st = hz.states[s.id]
    return when {
        // A running job's text wins over every other state, so the line shows the work in progress
        // even after the state has loaded.
        hz.busy[s.id] != null -> hz.busy[s.id]!!
        // No state plus a recorded error means loading failed. No state and no error means the
        // first refresh is still running.
        st == null -> if (hz.errors[s.id] != null) "Not available yet" else "Checking…"
        !st.linked -> "Not linked"
        st.box == null -> "Choose the box"
        !hz.tested(s) -> "Test it first"
        else -> {
            // Only ticked sources that are neither copied nor removed count. For example, three
            // ticked sources with one already moved gives "Copying 2 sources".
            val n = st.sources.count { it.ticked && it.movedTo == null && !it.removed }
            if (n == 0) "Ready: tick what to copy" else "Copying $n ${if (n == 1) "source" else "sources"}"
        }
    }
}

/** The card: linking Hetzner, choosing the box, testing it, and the sources to copy. */
@Composable
fun LibreBackupHetznerCard(c: Controller, s: Server) {
    val hz = c.hzBackups
    val rev = c.secretsRev
    val scope = rememberCoroutineScope()
    // The last error a job reported, and the copy waiting to be confirmed for removal; both reset when the server changes.
    val error = remember(s.id) { mutableStateOf("") }
    val removing = remember(s.id) { mutableStateOf<String?>(null) }

    // Refresh whenever the server or the stored secrets change.
    LaunchedEffect(s.id, rev) { hz.refresh(s) }

    val st = hz.states[s.id]
    val busy = hz.busy[s.id]

    Column(Modifier.fillMaxWidth(), Arrangement.Top, Alignment.Start) {
        // The loading line shows only when there is no state, no job and no error to show instead.
        if (st == null && busy == null && hz.errors[s.id] == null) LoadingLine("Checking…")
        val err = hz.errors[s.id]
        if (err != null) NoteLine(err, Lp.amber, LpIcons.warn)
        val block = hz.blocker(s)
        if (block != null) NoteLine(block, Lp.muted, LpIcons.infoCircle)

        if (error.value.isNotBlank()) {
            VSpace(6)
            NoteLine(error.value, Lp.amber, LpIcons.warn)
        }

        // A server with no recorded steps draws no bullet lines.
        val step = hz.steps[s.id].orEmpty()
        for (line in step) Text("• $line", style = MaterialTheme.typography.bodySmall, color = Lp.muted)
        if (busy != null) LoadingLine(busy)
        val note = hz.notes[s.id]
        if (note != null) { VSpace(6); NoteLine(note, Lp.green, LpIcons.checkCircle) }

        if (st == null) {
            // No state yet. If loading failed and the app has no Hetzner link, offer to link it.
            if (!hz.appLinked && hz.errors[s.id] != null) {
                PillButton(label = "Link Hetzner", icon = LpIcons.link, onClick = { c.providers.open("hetzner-cloud") }, modifier = Modifier.fillMaxWidth(), style = PillStyle.FILLED)
            }
            // This leaves only the Column lambda, so the removal dialog below still composes.
            return@Column
        }

        VSpace(8)
        // Every action button shares this flag, so nothing can start while a job runs or a blocker
        // is reported.
        val idle = busy == null && hz.blocker(s) == null

        if (!st.linked) {
            NoteLine("LibreBackup can send its copies to a Hetzner Storage Box. It needs your Hetzner link once.", Lp.muted, LpIcons.infoCircle)
            VSpace(6)
            if (hz.appLinked) PillButton(label = "Use your linked Hetzner", icon = LpIcons.link, style = PillStyle.POSITIVE, enabled = idle,
                onClick = { runCardJob(scope, error) { hz.link(s) } }, modifier = Modifier.fillMaxWidth())
            else PillButton(label = "Link Hetzner first", icon = LpIcons.link, onClick = { c.providers.open("hetzner-cloud") }, modifier = Modifier.fillMaxWidth(), style = PillStyle.FILLED)
            return@Column
        }

        // No box chosen yet: list the boxes to choose from.
        if (st.box == null) {
            NoteLine(
                if (st.boxes.isEmpty()) "Your Hetzner project has no Storage Box. Order one at Hetzner, switch on SSH support in its settings, then come back."
                else "Your project has more than one box. Choose the one for backups.",
                Lp.muted, LpIcons.infoCircle,
            )
            for ((i, b) in st.boxes.withIndex()) { EntryBox(first = i == 0) {
                dataLine(b.name, "SFTP enabled")
                PillButton(label = "Copy to this box", icon = LpIcons.checkCircle, style = PillStyle.POSITIVE, enabled = idle,
                    onClick = { runCardJob(scope, error) { hz.chooseBox(s, b.id) } }, modifier = Modifier.fillMaxWidth())
            } }
            return@Column
        }

        val tested = hz.tested(s)
        EntryBox(first = true) {
            Text("Box: ${st.box.name}", color = Lp.ink, style = MaterialTheme.typography.bodyMedium)
            Text(if (tested) "Tested: it works." else "Not tested yet. Nothing is copied until the test has passed.",
                color = if (tested) Lp.green else Lp.amber, style = MaterialTheme.typography.bodySmall)
        }

        val tests = hz.testSteps[s.id].orEmpty()
        for (t in tests) {
            Row(Modifier.padding(top = 4.dp), Arrangement.Start, Alignment.CenterVertically) {
                Icon(if (t.ok) LpIcons.checkCircle else LpIcons.warn, contentDescription = null, modifier = Modifier.size(16.dp), tint = if (t.ok) Lp.green else Lp.red)
                Spacer(Modifier.width(8.dp))
                Text(t.text, color = Lp.ink, style = MaterialTheme.typography.bodySmall)
            }
        }

        VSpace(8)
        PillButton(label = if (tested) "Test it again" else "Test it first", icon = LpIcons.refresh, style = if (tested) PillStyle.TONAL else PillStyle.POSITIVE, enabled = idle,
            onClick = { runCardJob(scope, error, hetznerBoxTest(hz, s)) }, modifier = Modifier.fillMaxWidth())

        VSpace(10)
        if (st.sources.isEmpty()) NoteLine("LibreBackup has nothing to copy yet.", Lp.muted, LpIcons.infoCircle)
        for ((i, src) in st.sources.withIndex()) { EntryBox(first = i == 0) {
            sourceEntry(src, removing, idle, scope, error, hz, s, tested)
        } }
    }

    // Ask before a copy is removed.
    val gone = removing.value
    // The dialog sits outside the Column, so it stays reachable after any early return inside it.
    if (gone != null) {
        ConfirmDialog(
            title = "Remove the copy of $gone?",
            message = HzWords.removeBody(gone),
            actionLabel = "Delete the copy",
            onConfirm = { removing.value = null; runCardJob(scope, error) { hz.forgetCopy(s, gone) } },
            onCancel = { removing.value = null },
        )
    }
}

/** One source, and the things a person can do to it. */
@Composable
private fun sourceEntry(
    src: HzSource, removing: MutableState<String?>,
    idle: Boolean, scope: CoroutineScope, error: MutableState<String>,
    hz: LibreBackupHetznerHub, s: Server, tested: Boolean,
) {
    val copied = src.movedTo != null
    dataLine(src.name, src.detail)

    // An empty source has nothing to copy.
    if (src.empty && !copied) {
        NoteLine("Nothing here yet, so there is nothing to copy.", Lp.muted, LpIcons.infoCircle)
        PillButton(label = "Remove", icon = LpIcons.delete, style = PillStyle.DANGER, enabled = idle,
            onClick = { removing.value = src.name }, modifier = Modifier.fillMaxWidth())
        return
    }

    // Already copied: it can be fetched back or its copy removed.
    if (copied) {
        // movedTo is non-null here because copied is true.
        NoteLine(HzWords.movedWords(src.name, src.movedTo), Lp.green, LpIcons.checkCircle)
        PillButton(label = "Get it back", icon = LpIcons.download, enabled = idle,
            onClick = { runCardJob(scope, error) { hz.requestDownload(s, src.name) } }, modifier = Modifier.fillMaxWidth())
        VSpace(6)
        PillButton(label = "Remove the copy", icon = LpIcons.delete, style = PillStyle.DANGER, enabled = idle,
            onClick = { removing.value = src.name }, modifier = Modifier.fillMaxWidth())
        return
    }

    // Not copied yet.
    if (!src.ticked && !src.addable) NoteLine("This can be copied only once someone has marked a world to keep twice. Then there is a second copy to send.", Lp.muted, LpIcons.infoCircle)

    // Copying needs a passed test and an addable source that is not removed. A source that
    // is not addable keeps a disabled button.
    PillButton(label = HzWords.copyLabel(src.name), icon = LpIcons.upload,
        enabled = idle && tested && src.addable && !src.removed,
        onClick = { runCardJob(scope, error, hetznerSourceTick(hz, s, src, true)) }, modifier = Modifier.fillMaxWidth())
}

/** Runs one card job and shows the error it returns, or clears the line when it returns none. */
private fun runCardJob(scope: CoroutineScope, error: MutableState<String>, action: suspend () -> String?) {
    // A null result is stored as an empty string, which the blank check on the card treats as no
    // error. The job runs in the card's scope, so it is cancelled if the card leaves composition.
    scope.launch { error.value = action() ?: "" }
}

/** A source's name over its [detail] line. */
@Composable
private fun dataLine(name: String, detail: String) {
    Text(if (name == HzSource.THIS_SERVER) "This server" else name, color = Lp.ink, style = MaterialTheme.typography.bodyMedium)
    if (detail.isNotBlank()) Text(detail, color = Lp.faint, style = MaterialTheme.typography.bodySmall)
}

/** What the server says of the source, or why it isn't sent. */
private val HzSource.detail: String get() = problem ?: line.orEmpty()

/** Nothing to send: the server gave neither a line nor a reason. */
private val HzSource.empty: Boolean get() = line.isNullOrBlank() && problem == null

/** Nothing stops it being sent. */
private val HzSource.addable: Boolean get() = problem == null
