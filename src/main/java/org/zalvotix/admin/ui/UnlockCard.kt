/*
 * Composable UI for unlocking a server's locked disk, driven entirely by an UnlockPanel's phase,
 * message and flags. UnlockCard chooses one view: the short auto-unlock line, the password Form,
 * the Steps progress list, the NewKey trust prompt, or a changed-identity warning. Every user
 * action goes back through Controller calls such as submitUnlock, trustUnlockKey, refuseUnlockKey,
 * forgetUnlock and closeUnlock. Effects running alongside the card poll LibreVault availability
 * every 1.5 seconds and return LibreVault-only failures to the ASK prompt once it opens. The typed
 * password and the manual-entry flag are remembered per panel, so a new panel starts fresh.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.key
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.LibreVaultNeeded
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.install.StepMode
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.SecretsStatus
import org.zalvotix.admin.unlock.UnlockPanel
import org.zalvotix.admin.unlock.UnlockPhase

// Labels for the unlock progress steps, in phase order.
private val StepNames = listOf(
    "Connecting",
    "Checking the password",
    "Unlocked, starting up",
    "Online",
)

/**
 * Renders the unlock card for server s; it reads panel state on every recomposition and never
 * changes the phase itself, except for resetting LibreVault-only failures to ASK.
 */
@Composable
fun UnlockCard(c: Controller, s: Server, panel: UnlockPanel, modifier: Modifier = Modifier) {
    // Keyed on panel, so a new panel starts with an empty field, while recompositions of the same
    // panel keep what was typed.
    val typed = remember(panel) { mutableStateOf("") }
    val requester = remember { FocusRequester() }
    // Put the caret in the disk-password field whenever the phase allows
    // submitting. Requesting focus can fail, so the failure is swallowed.
    LaunchedEffect(panel.phase) {
        // The effect restarts on every phase change, so focus is requested again each time the
        // phase returns to one where canSubmit is true, for example after a failure.
        if (panel.canSubmit) runCatching { requester.requestFocus() }
    }
    // Poll whether LibreVault opened or closed while this card is up, and bump
    // secretsRev whenever that changes.
    val vaultOpen = remember { mutableStateOf(c.secretsAvailable) }
    // Keyed on panel: the loop is cancelled when the card leaves composition or the panel is
    // replaced, and a fresh loop starts for the new panel; the first check comes 1.5 s after
    // start.
    LaunchedEffect(panel) {
        while (true) {
            delay(1500)
            val available = c.secretsAvailable
            if (available != vaultOpen.value) {
                vaultOpen.value = available
                // The counter moves only on a transition (closed to open or open to closed), not
                // on every poll, so an unchanged vault state costs one comparison per tick.
                c.secretsRev++
            }
        }
    }
    // A failure that only said LibreVault (or its key) was needed goes back to
    // the prompt once LibreVault is open; other failures are left alone.
    LaunchedEffect(vaultOpen.value, panel.phase, panel.message) {
        // Runs again whenever vault state, phase or message changes. A failure whose text is
        // exactly this prompt stays FAILED even with the vault open; only messages recognised by
        // isVaultLine or isKeyLine are reset.
        if (vaultOpen.value && panel.phase == UnlockPhase.FAILED &&
            panel.message != "Unlock LibreVault to continue. The saved password is used as soon as it is open."
        ) {
            val libre = LibreVaultNeeded
            if (libre.isVaultLine(panel.message) || libre.isKeyLine(panel.message)) {
                // Back to ASK with an empty message, so the next recomposition shows the auto line
                // or the form instead of the failure.
                panel.phase = UnlockPhase.ASK
                panel.message = ""
            }
        }
    }

    // A request to type the password by hand is taken once: remembered for this
    // panel, then cleared in the controller.
    val unlockManual = remember(panel) {
        // Read once during composition, before the effect below clears the controller field, so
        // this panel keeps the request even though the controller forgets it.
        mutableStateOf(c.unlockManualFor == s.id)
    }
    LaunchedEffect(panel) {
        // Clearing afterwards means a later panel for the same server starts in automatic mode
        // again unless asked anew.
        if (c.unlockManualFor == s.id) c.unlockManualFor = null
    }

    // With a saved password in automatic mode, show the short auto-unlock line
    // instead of the form, unless the user asked to type it by hand.
    val libreNeeded = panel.phase == UnlockPhase.FAILED &&
        (LibreVaultNeeded.isVaultLine(panel.message) || LibreVaultNeeded.isKeyLine(panel.message))
    // All four conditions must hold. Example: a saved password, AUTO mode, phase ASK and no manual
    // request shows the auto line. The same setup with phase FAILED for a wrong password shows the
    // form, because libreNeeded is false.
    if (!unlockManual.value &&
        c.savedUnlock(s) &&
        c.unlockMode(s) == StepMode.AUTO &&
        // Only while asking for a password or after a LibreVault failure.
        (panel.phase == UnlockPhase.ASK || libreNeeded)
    ) {
        // The vaultNeeded flag is raised both for a LibreVault failure and for a still-locked
        // secrets store. The Type it callback sets unlockManual, so the next recomposition skips
        // this branch and shows the form.
        AutoUnlockLine(
            c,
            s,
            libreNeeded || c.secrets.status == SecretsStatus.LOCKED,
            { unlockManual.value = true },
        )
        // Early return: none of the card below is composed while the auto line is shown.
        return
    }

    LpCard(modifier, true) {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            // The subtitle follows the phase; every phase not listed, including ASK and FAILED,
            // reads "Disk password".
            CardTitle(LpIcons.unlock, "Unlock ${s.name}", when (panel.phase) {
                UnlockPhase.ONLINE -> "Online"
                UnlockPhase.NEW_KEY -> "New server identity"
                UnlockPhase.CHANGED_KEY -> "Identity changed"
                else -> "Disk password"
            })
            }
            InfoButton(
                "Your password and privacy",
                "SSH encrypts everything between this computer and the server. " +
                    "On this computer the password is typed straight to the server's " +
                    "unlock port. " + Brand.name + " never writes it to a log, and saves it " +
                    "only if you switch on \"Save in LibreVault\".",
            )
            // A 36 dp circular tap target around a 16 dp icon; closing always goes through
            // closeUnlock, whatever the phase.
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .clip(CircleShape)
                    .clickable { c.closeUnlock() },
                contentAlignment = Alignment.Center,
            ) {
                Icon(LpIcons.x, contentDescription = "Close", modifier = Modifier.size(16.dp), tint = Lp.muted)
            }
        }
        VSpace(8)
        Text(
            text = "The server's disk is locked so nobody can read it while it is off. " +
                "Type its password to start it.",
            color = Lp.muted,
            style = MaterialTheme.typography.bodySmall,
        )
        VSpace(14)

        // ASK, FAILED and any phase not named here fall to the else branch, which is the password
        // form.
        when (panel.phase) {
            UnlockPhase.ONLINE -> Steps(panel.phase)
            UnlockPhase.CONNECTING, UnlockPhase.CHECKING, UnlockPhase.STARTING -> Steps(panel.phase)
            UnlockPhase.NEW_KEY -> NewKey(c, s, panel)
            UnlockPhase.CHANGED_KEY -> {
                NoteLine(panel.message, Lp.red, LpIcons.warn)
                VSpace(12)
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    PillButton("Close", LpIcons.x, { c.closeUnlock() }, Modifier.width(130.dp), PillStyle.OUTLINED)
                }
            }
            else -> Form(c, s, panel, typed.value, { typed.value = it }, requester) {
                // Clear the field before handing the password on.
                val password = typed.value; typed.value = ""
                // The password is read before the field is cleared, so the value sent is the one
                // typed and the field is already empty when submitUnlock runs.
                c.submitUnlock(s, password)
            }
        }
        // Shown only once the server is online, below the fully checked step list.
        if (panel.phase == UnlockPhase.ONLINE) {
            VSpace(12)
            PillButton("Done", LpIcons.check, { c.closeUnlock() }, Modifier.width(130.dp), PillStyle.TONAL)
        }
        // Progress text appears only while STARTING is still working; messages in other phases are
        // left to the form or the warning note.
        if (panel.working && panel.phase == UnlockPhase.STARTING && panel.message.isNotBlank()) {
            VSpace(8)
            Text(panel.message, style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
private fun Form(
    controller: Controller,
    server: Server,
    panel: UnlockPanel,
    typed: String,
    onTyped: (String) -> Unit,
    requester: FocusRequester,
    send: () -> Unit,
) {
    // The hint and the Enter and Unlock rules all check savedUnlock, so an empty field is accepted
    // only when a saved password exists.
    val hint = if (controller.savedUnlock(server)) "The saved password is used if you leave this empty" else ""
    // Only KeyDown is handled, so one press sends once; returning true consumes the Enter.
    // Example: an empty field with no saved password returns false and nothing is sent, which
    // matches the disabled Unlock button.
    LpField("Disk password", typed, onTyped, modifier = Modifier
        .focusRequester(requester)
        // Enter unlocks, but not with an empty field unless a password is saved.
        .onPreviewKeyEvent { ev ->
            if (ev.type == KeyEventType.KeyDown &&
                (ev.key == Key.Enter || ev.key == Key.NumPadEnter) &&
                (typed.isNotEmpty() || controller.savedUnlock(server))
            ) { send(); true } else false
        },
        password = true, supporting = hint, autoCorrect = false)

    // LibreVault messages are not shown here as errors.
    val libreNeeded = panel.message.isNotBlank() &&
        (LibreVaultNeeded.isVaultLine(panel.message) || LibreVaultNeeded.isKeyLine(panel.message))
    // Only messages other than LibreVault notices appear as red errors; those notices are handled
    // by the auto line and the reset effect in UnlockCard.
    if (panel.message.isNotBlank() && !libreNeeded) {
        VSpace(10)
        NoteLine(panel.message, Lp.red, LpIcons.warn)
    }

    VSpace(12)
    val hasSaved = controller.savedUnlock(server)
    // "Save in LibreVault" is only offered while LibreVault is available; the
    // switch state lives on the panel.
    if (controller.secretsAvailable) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The switch writes straight to panel.remember, so its state lasts as long as the
            // panel, not just this form.
            LpSwitch(panel.remember, { panel.remember = it }, contentDescription = "Remember the disk password")
            Spacer(Modifier.width(8.dp))
            Text("Save in LibreVault", modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
            InfoButton(
                "Saving in LibreVault",
                "The password goes to LibreVault, only after it has worked once. " +
                    "Next time you can leave the field empty. Anyone who can open " +
                    "LibreVault could then unlock this server's disk, so leave it off " +
                    "if you would rather type it every time.",
            )
        }
    }
    VSpace(12)
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        // The last argument enables the button under the same rule as Enter: text typed or a
        // password saved.
        PillButton("Unlock", LpIcons.unlock, send, Modifier.width(150.dp), PillStyle.FILLED, typed.isNotEmpty() || hasSaved)
        if (hasSaved) {
            // Offered only when a saved password exists; forgetUnlock makes savedUnlock false,
            // which also hides the empty-field hint.
            PillButton("Forget saved", LpIcons.trash, { controller.forgetUnlock(server) }, Modifier, PillStyle.OUTLINED)
        }
        Spacer(Modifier.weight(1f))
        // Unlocking from an external terminal, where the device has one.
        if (controller.p.device.canTerminal) {
            // Hands the unlock to an outside terminal through the controller; the link appears
            // only when the device reports canTerminal.
            Text(
                text = "Open in a terminal",
                modifier = Modifier.clip(RoundedCornerShape(8.dp))
                    .clickable { controller.unlockExternal(server) }.padding(8.dp),
                color = Lp.cyan,
                fontSize = 13.sp,
            )
        }
    }
}

@Composable
private fun Steps(phase: UnlockPhase) {
    // The phase ordinal is clamped to the four step indices, so the steps depend on the enum's
    // declaration order; ordinals above 3 show as the last step. Example: ordinal 1 marks step 0
    // done and step 1 current.
    val currentIdx = phase.ordinal.coerceIn(0, 3)
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        StepNames.forEachIndexed { i, name ->
            val done = i < currentIdx || phase == UnlockPhase.ONLINE
            // ONLINE has no current step, so no spinner is left on the last line.
            val current = i == currentIdx && phase != UnlockPhase.ONLINE
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(modifier = Modifier.size(22.dp), contentAlignment = Alignment.Center) {
                    when {
                        done -> Icon(LpIcons.checkCircle, null, modifier = Modifier.size(20.dp), tint = Lp.green)
                        // With reduced motion, a still cyan dot replaces the spinning indicator.
                        current -> if (reducedMotion()) Box(
                            modifier = Modifier.size(10.dp).clip(CircleShape).background(Lp.cyan),
                        ) else CircularProgressIndicator(
                            modifier = Modifier.size(18.dp), color = Lp.cyan, strokeWidth = 2.dp,
                        )
                        else -> Box(
                            modifier = Modifier.size(10.dp).clip(CircleShape)
                                .background(Look.palette.wash.copy(alpha = 0.20f)),
                        )
                    }
                }
                Spacer(modifier = Modifier.width(12.dp))
                // Steps not yet reached are drawn in the faint colour.
                Text(
                    text = name,
                    color = if (done || current) Lp.ink else Lp.faint,
                    style = MaterialTheme.typography.bodyLarge.copy(fontSize = 15.sp),
                )
            }
        }
    }
}

/**
 * Asks the user to confirm a never-seen unlock-port identity, listing the panel's fingerprints and
 * offering trust or refusal through the controller.
 */
@Composable
private fun NewKey(controller: Controller, server: Server, panel: UnlockPanel) {
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        Text(
            text = "This is the first time ${server.name}'s unlock address is used " +
                "here. Check that this identity is the server's before you trust it:",
            modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium,
        )
        InfoButton(
            "Trusting a server's identity",
            "The unlock address has its own identity, separate from the server's " +
                "normal one. If you trust it now, " + Brand.name + " remembers it (in " +
                "~/.ssh/known_hosts_unlock) and warns you if it ever changes. " +
                "You can compare these letters with what your provider's console shows, " +
                "or trust it if you are at home on a network you control.",
        )
    }
    VSpace(10)
    Column(modifier = Modifier.fillMaxWidth().insetGlass().padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // With no fingerprints, a placeholder line is shown so the box is never empty.
        val lines = panel.fingerprints.ifEmpty { listOf("(couldn't read the fingerprint)") }
        lines.forEach { Text(it, color = Lp.ink, fontSize = 12.sp, fontFamily = FontFamily.Monospace) }
    }
    VSpace(12)
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        // Both buttons only call the controller; the following phase change comes back through the
        // panel.
        PillButton("Trust and continue", LpIcons.shield, { controller.trustUnlockKey(server) }, Modifier, PillStyle.FILLED)
        PillButton("Cancel", LpIcons.x, { controller.refuseUnlockKey(server) }, Modifier, PillStyle.OUTLINED)
    }
}

/**
 * The short line shown instead of the unlock form while the server unlocks by itself with the
 * password kept in LibreVault; when LibreVault is what stands in the way, a button to open it.
 */
@Composable
private fun AutoUnlockLine(c: Controller, s: Server, vaultNeeded: Boolean, typeIt: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Amber while LibreVault blocks the unlock, green when the saved password can be used.
        Icon(LpIcons.unlock, null, Modifier.size(18.dp), if (vaultNeeded) Lp.amber else Lp.green)
        Spacer(Modifier.width(10.dp))
        Text(
            if (vaultNeeded) "LibreVault is locked: unlock it and ${s.name} unlocks by itself"
            else "${s.name} unlocks by itself with the password kept in LibreVault",
            Modifier.weight(1f), color = Lp.muted, style = MaterialTheme.typography.bodySmall,
        )
        if (vaultNeeded) {
            Spacer(Modifier.width(8.dp))
            // Opening LibreVault is left to LibreVaultNeeded.unlock; once it opens, the polling
            // effect in UnlockCard notices the change.
            PillButton("Open LibreVault", LpIcons.lock, { LibreVaultNeeded.unlock(c) }, Modifier, PillStyle.PRIMARY, compact = true)
        }
        Spacer(Modifier.width(8.dp))
        // Always offered, so the user can switch to the typed-password form at any time.
        PillButton("Type it", LpIcons.keyboard, typeIt, Modifier, PillStyle.OUTLINED, compact = true)
    }
}
