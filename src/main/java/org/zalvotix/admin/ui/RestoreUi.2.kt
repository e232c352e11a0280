package org.zalvotix.admin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.KeptState
import org.zalvotix.admin.app.ServerRestoreHub
import org.zalvotix.admin.model.Server

// ============================================================
// Restore wizard. Pick the lost server, attempt it, don't panic, go.
// ============================================================

private enum class RestoreStep { PICK, CONFIRM, ATTEMPT, RESULT }

private enum class RestoreMethod { AUTO, MANUAL }

/**
 * The server wizard: pick → confirm → attempt → result. It stages one server at a time on a
 * replacement Cloudlet; the panic kit comes first and is one of the attempt checkboxes.
 */
@Composable
fun RestoreWizardPage(controller: Controller, onBack: () -> Unit) {
    val hub = controller.serverRestore
    // These values use remember, not rememberSaveable, so the step, method and kit tick reset to
    // their defaults whenever this composable leaves composition.
    var step by remember { mutableStateOf(RestoreStep.PICK) }
    var method by remember { mutableStateOf(RestoreMethod.AUTO) }
    var kitReady by remember { mutableStateOf(false) }

    // If there's nothing to restore, step aside.
    if (!hub.hasLostServers && step == RestoreStep.PICK) {
        // This check runs only on the PICK step, so a wizard already past it keeps its page even
        // if the hub stops reporting lost servers.
        EmptyState("No lost servers", "You don't have any servers to restore.")
        return
    }

    Column(Modifier.fillMaxSize()) {
        // ── Top bar ──
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = Spacing.sectionInset, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // This clears the hub before leaving, so a picked server is not kept for the next
            // visit.
            LpButton(
                text = "Stop and go back",
                icon = LpIcons.arrowLeft,
                style = BtnStyle.Quiet,
                onClick = { hub.reset(); onBack() },
                focusKey = "restore_back",
            )
            Spacer(Modifier.width(12.dp))
            // Until a lost server is picked, the bar shows the wizard's title instead of a name.
            Text(hub.lostServer?.name ?: "Restore wizard", fontSize = 17.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.weight(1f))
            StepStrip(step)
        }

        // ── Body ──
        when (step) {
            RestoreStep.PICK -> PickPage(this, controller)
            RestoreStep.CONFIRM -> ConfirmPage(
                scope = this,
                controller = controller,
                method = method,
                onToggleMethod = { method = it },
                onBack = { step = RestoreStep.PICK },
                onNext = { step = RestoreStep.ATTEMPT },
            )
            RestoreStep.ATTEMPT -> AttemptPage(
                scope = this,
                controller = controller,
                method = method,
                kitReady = kitReady,
                onKitReadyChange = { kitReady = it },
                onBack = { step = RestoreStep.CONFIRM },
                onRestore = {
                    hub.beginAttempt()
                    if (method == RestoreMethod.AUTO) {
                        // Only AUTO starts the bulk restore. MANUAL calls beginAttempt and moves
                        // straight to the result page.
                        controller.breezy.restoreServerBulk()
                    }
                    step = RestoreStep.RESULT
                },
            )
            // Done reverts the stripping, then resets the hub, then leaves. Stop and go back only
            // resets the hub.
            RestoreStep.RESULT -> ResultPage(
                scope = this,
                controller = controller,
                onDone = { controller.serverRestore.revertStripping(); hub.reset(); onBack() },
            )
        }
    }
}

// The stages the wizard walks, as the strip's own words.
private val stepNames = listOf("Pick", "Confirm", "Restore", "Result")

/**
 * stepNames is indexed by RestoreStep.ordinal, so both must list the stages in the same order and
 * have the same length.
 */
@Composable
private fun StepStrip(step: RestoreStep) {
    // The current stage, so "4" doesn't read as off the end of a four-stage wizard.
    val number = step.ordinal + 1
    Row(verticalAlignment = Alignment.CenterVertically) {
        LpStatusDot(MaterialTheme.colorScheme.primary, size = 8.dp)
        Spacer(Modifier.width(Spacing.statusDotGap))
        // For example, on CONFIRM (ordinal 1) this reads "Step 2 of 4".
        Text("Step $number of ${stepNames.size}", fontSize = Type.small, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.width(10.dp))
        stepNames.forEachIndexed { i, name ->
            val on = i == step.ordinal
            // Stages before the current one are drawn green as done; later ones use the outline
            // colour.
            val done = i < step.ordinal
            val color = when {
                on -> MaterialTheme.colorScheme.primary
                done -> Palette.green
                else -> MaterialTheme.colorScheme.outline
            }
            Text(
                name,
                fontSize = Type.small,
                fontWeight = if (on) FontWeight.Bold else FontWeight.Normal,
                color = color,
            )
            // This puts a separator between names and none after the last.
            if (i < stepNames.lastIndex) Text("  ›  ", fontSize = Type.mini, color = MaterialTheme.colorScheme.outline)
        }
    }
}

// ── PICK ──

/** Lists the servers that stopped answering; tapping one marks it as the lost server. */
@Composable
private fun PickPage(scope: ColumnScope, c: Controller) {
    val hub: ServerRestoreHub = c.serverRestore
    with(scope) {
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberPaneScroll())
                .padding(horizontal = Spacing.pagePadding, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(Spacing.cardGap),
        ) {
            LpCard(accent = true) {
                Text("Pick the server that is gone. The wizard restores one server at a time.", fontSize = Type.small)
            }

            // A blank message means there is nothing to warn about.
            hub.message.ifBlank { null }?.let {
                NoteLine(it, Lp.amber, LpIcons.warn)
            }

            LpCard {
                val list = hub.lostCandidates()
                CardTitle(
                    LpIcons.server,
                    "Which server is lost?",
                    if (list.isEmpty()) "None is missing" else "These servers are not answering",
                )
                Column(
                    modifier = Modifier.padding(top = Dim.headerGap),
                    verticalArrangement = Arrangement.spacedBy(Spacing.rowGap),
                ) {
                    // With an empty list, only this note shows and the loop below draws nothing.
                    if (list.isEmpty()) {
                        NoteLine(
                            "Every server you have is answering. A server that is gone shows here once the app can't reach it.",
                            Lp.cyan,
                            LpIcons.infoCircle,
                        )
                    }
                    for (server: Server in list) {
                        // A missing entry for this id means no backup key is kept for the server.
                        val state: KeptState? = c.backupKeys.state[server.id]
                        EntryBox(
                            modifier = Modifier.clickable(role = Role.Button) { hub.pickLost(server) },
                            selected = false,
                        ) {
                            // EntryBox is always passed selected = false, so the picked server
                            // shows only through its bold name.
                            val picked = hub.lostServer?.id == server.id
                            Text(server.name, fontWeight = if (picked) FontWeight.Bold else FontWeight.Normal)
                            Text(
                                if (state != null) "Backup key kept" else "No backup key kept",
                                fontSize = Type.small,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                }
            }
        }
    }
}
