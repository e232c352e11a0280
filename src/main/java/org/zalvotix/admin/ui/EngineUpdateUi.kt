/*
 * Drives a dialog that checks for and then runs a Docker engine update on one server, calling
 * EngineUpdate.call with "--check", then "" to start, then "--status" to poll. A successful check
 * moves the phase to READY. Pressing the update button sets go, which triggers the second effect
 * to run and poll. Both effects write answers into the shared doc, error and phase state, mostly
 * through applyAnswer. The dialog body and docInfo read that state to choose buttons and notes.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.EngineUpdate
import org.zalvotix.admin.model.Server

@Composable
fun EngineUpdateDialog(c: Controller, s: Server, close: () -> Unit) {
    val phase = remember { mutableStateOf(EnginePhase.CHECKING) }
    val doc = remember { mutableStateOf<EngineUpdate.Doc?>(null) }
    val error = remember { mutableStateOf("") }
    // Only ever set to true. Because it keys the second LaunchedEffect, that change restarts the
    // effect.
    val go = remember { mutableStateOf(false) }

    LaunchedEffect(Unit) {
        val a = EngineUpdate.call(c, s, "--check")
        if (applyAnswer(doc, error, phase, a)) phase.value = EnginePhase.READY
    }
    // This also runs on first composition with go false and exits at once, so the update starts
    // only after the button sets go.
    LaunchedEffect(go.value) {
        if (!go.value) return@LaunchedEffect
        phase.value = EnginePhase.RUNNING
        var a = EngineUpdate.call(c, s, "")
        if (!applyAnswer(doc, error, phase, a)) return@LaunchedEffect
        // Poll every 4 s until finished; five failed status reads in a row end with an error.
        var streak = 0
        // Caps polling at 300 reads, or 300 × 4 s = 1200 s. After that the phase becomes FINISHED
        // even if the doc never reported finished.
        var ticks = 0
        // If the answer that started the run is already finished, no polling happens.
        while (doc.value?.finished != true && ticks < 300) {
            delay(4000)
            ticks++
            a = EngineUpdate.call(c, s, "--status")
            val d = a.doc
            // A good read resets streak, so only consecutive failures count. For example, fail,
            // fail, ok, fail leaves streak at 1.
            if (d != null) { doc.value = d; streak = 0 }
            else if (++streak >= 5) { error.value = a.error ?: ""; phase.value = EnginePhase.ERROR; return@LaunchedEffect }
        }
        phase.value = EnginePhase.FINISHED
    }

    val d = doc.value
    // The update button needs a loaded doc in READY whose state isn't "nothing" and that lists at
    // least one package.
    val canGo = phase.value == EnginePhase.READY && d != null && d.state != "nothing" && d.packages.isNotEmpty()
    val canRestart = phase.value == EnginePhase.FINISHED && d != null && d.restartNeeded
    LpDialog(
        "Update Docker?",
        close,
        actions = {
            when {
                canGo -> PillButton("Update now", LpIcons.download, { go.value = true }, style = PillStyle.FILLED)
                canRestart -> PillButton("Restart now", LpIcons.power, {
                    // Closes the dialog before asking for the restart.
                    close()
                    c.askRestart(s)
                }, style = PillStyle.FILLED)
                // Shows no action button while the update runs.
                phase.value == EnginePhase.RUNNING -> Unit
                else -> PillButton("Close", null, close, style = PillStyle.FILLED)
            }
        },
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Fact("The apps stop for a minute or two while Docker updates, then start again", LpIcons.clock)
            Fact("If a restart is needed afterwards, you can do it here", LpIcons.refresh)
            // CHECKING and ERROR replace the doc view. Other phases show docInfo only once a doc
            // exists.
            when (phase.value) {
                EnginePhase.CHECKING -> Fact("Checking…", LpIcons.clock)
                EnginePhase.ERROR -> NoteLine(error.value, Lp.amber, LpIcons.warn)
                else -> d?.let { docInfo(it, phase.value, s.name) }
            }
        }
    }
}

@Composable
private fun docInfo(d: EngineUpdate.Doc, phase: EnginePhase, server: String) {
    if (d.state == "nothing") NoteLine(d.message.ifBlank { "Docker is already up to date." }, Lp.green, LpIcons.checkCircle)

    if (d.packages.isNotEmpty()) {
        // Headlines the docker-ce package when present, otherwise the first listed package.
        val pkg = d.packages.firstOrNull { it.name == "docker-ce" } ?: d.packages.first()
        // Blank versions are dropped, so a package with no from-version shows only its target,
        // like "28.3.2".
        val versions = listOf(plainVersion(pkg.from), plainVersion(pkg.to)).filter { it.isNotBlank() }
        // Counts the remaining packages. For example, 3 packages give ", with 2 related parts" and
        // 2 give ", with 1 related part".
        val head = "Docker " + versions.joinToString(" → ") +
            (if (d.packages.size > 1) ", with ${d.packages.size - 1} related ${if (d.packages.size == 2) "part" else "parts"}" else "")
        EntryBox(thin = false) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(LpIcons.update, null, modifier = Modifier.size(20.dp), tint = Lp.cyan)
                Spacer(Modifier.width(12.dp))
                Text(head, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
                InfoButton("What is updated", d.packages.joinToString("\n") { p ->
                    "${p.name}: " + listOf(plainVersion(p.from), plainVersion(p.to)).filter { it.isNotBlank() }.joinToString(" → ")
                })
            }
        }
    }

    // Progress, per-app results and outcome notes appear only after the update has started.
    if (phase == EnginePhase.RUNNING || phase == EnginePhase.FINISHED) {
        // A failed state takes precedence over the running note. When finished, only failure or
        // success notes can show.
        if (d.state == "failed") NoteLine(d.message.ifBlank { "The update didn't finish." }, Lp.red, LpIcons.warn)
        else if (phase == EnginePhase.RUNNING) NoteLine(d.message.ifBlank { "Updating…" }, Lp.cyan, LpIcons.clock)
        // One row per app. Apps not marked ok get a warning icon and the suffix " didn't start".
        d.apps.forEach { a ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(if (a.ok) LpIcons.checkCircle else LpIcons.warn, null, modifier = Modifier.size(16.dp),
                    tint = if (a.ok) Lp.green else Lp.amber)
                Spacer(Modifier.width(8.dp))
                OneLine(a.app + if (a.ok) "" else " didn't start", MaterialTheme.typography.bodyMedium)
            }
        }
        if (phase == EnginePhase.FINISHED && d.state == "done") NoteLine(d.message.ifBlank { "Done." }, Lp.green, LpIcons.checkCircle)
        // Shown independently of state, so it can appear alongside a failure note.
        if (phase == EnginePhase.FINISHED && d.restartNeeded) NoteLine("$server needs a restart to finish.", Lp.amber, LpIcons.power)
    }
}

/**
 * Stores a returned doc and reports true. Otherwise it records the error, blank when none is
 * given, switches to ERROR and reports false, so callers stop.
 */
private fun applyAnswer(doc: MutableState<EngineUpdate.Doc?>, error: MutableState<String>,
                        phase: MutableState<EnginePhase>, a: EngineUpdate.Answer): Boolean {
    val d = a.doc
    if (d != null) { doc.value = d; return true }
    error.value = a.error ?: ""; phase.value = EnginePhase.ERROR; return false
}

// "5:28.3.2-1~debian..." -> "28.3.2"
fun plainVersion(v: String?): String =
    (v ?: "").substringAfter(':').substringBefore('-').substringBefore('~').trim()
