/*
 * Composable panels for one server's admin screen. Each panel reads Controller state, draws only
 * when that state belongs to the given server, and sends button actions back to the Controller.
 * ChangeBox and AutoSummaryBox show c.adopt's pending change and auto-apply summary, and they
 * close through c.adopt.cancel or by clearing c.adopt.auto. ConnectionCard combines SSH and unlock
 * targets from Commands, fingerprints from the inventory, and peers from status. FirstLoginBox
 * uses c.sshMode to choose between confirming the host key and adding this device's key with a
 * password.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.clickable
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.launch

import org.zalvotix.admin.app.AutoPhase
import org.zalvotix.admin.app.ChangePhase
import org.zalvotix.admin.app.Commands
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.ServerSection
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.SshAt
import org.zalvotix.admin.status.SshMode

/** Boxes: pending change, auto-apply summary, SSH connection, first login. */

@Composable
fun ChangeBox(c: Controller, s: Server, recover: Boolean) {
    // The change shows only when its serverId matches and its "recover-" prefix agrees with
    // recover, so each change appears in exactly one of the two placements. For example, stepId
    // "recover-disk" with recover = false returns before anything is drawn.
    val change = c.adopt.change
        ?.takeIf { it.serverId == s.id && it.stepId.startsWith("recover-") == recover } ?: return
    InsetPanel {
        Text(change.title, style = MaterialTheme.typography.titleMedium)
        VSpace(8)
        change.lines.forEach { line ->
            Row(Modifier.padding(vertical = 2.dp)) {
                Icon(LpIcons.arrowRight, null, Modifier.size(14.dp).padding(top = 3.dp),
                    tint = Lp.cyan)
                Spacer(Modifier.width(8.dp))
                Text(line, style = MaterialTheme.typography.bodyMedium)
            }
        }
        VSpace(8)
        NoteLine(change.keeps, Lp.green, LpIcons.shield)

        // Toggles for the choices of this change.
        if (change.choices.isNotEmpty()) {
            VSpace(10)
            change.choices.forEach { choice ->
                Row(Modifier.padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        OneLine(choice.label, MaterialTheme.typography.bodyLarge
                            .copy(fontSize = 14.sp))
                        OneLine(choice.detail, MaterialTheme.typography.bodySmall
                            .copy(fontSize = 11.sp, fontFamily = FontFamily.Monospace),
                            color = Lp.faint)
                    }
                    // Toggling writes choice.on on the change object directly. The switches are
                    // editable only in PREVIEW, so choices are frozen once the change runs.
                    LpSwitch(choice.on, { choice.on = it },
                        enabled = change.phase == ChangePhase.PREVIEW,
                        description = choice.label)
                }
            }
        }

        // The typed confirmation word is stored on the change itself, not in local remember state.
        // Confirm enablement comes from change.canConfirm.
        change.typeToConfirm?.let { word ->
            if (change.phase == ChangePhase.PREVIEW) {
                VSpace(10)
                LpField("Type $word to go ahead", change.typed, { change.typed = it })
            }
        }
        VSpace(12)
        // The phase selects the footer. PREVIEW offers confirm or cancel. RUNNING shows only a
        // note, with no button. DONE and FAILED show the message and a Close button.
        when (change.phase) {
            ChangePhase.PREVIEW -> Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                PillButton(change.confirm, LpIcons.check, { c.adopt.confirm() }, Modifier,
                    PillStyle.FILLED, enabled = change.canConfirm)
                PillButton("Cancel", null, { c.adopt.cancel() }, Modifier, PillStyle.OUTLINED)
            }
            ChangePhase.RUNNING -> NoteLine("Working. " + Brand.name + " checks the result " +
                "before it says done.", Lp.cyan, LpIcons.clock)
            ChangePhase.DONE -> {
                NoteLine(change.message, Lp.green, LpIcons.checkCircle)
                VSpace(8)
                // Close calls the same c.adopt.cancel action as Cancel does in preview.
                PillButton("Close", null, { c.adopt.cancel() }, Modifier, PillStyle.OUTLINED)
            }
            ChangePhase.FAILED -> {
                NoteLine(change.message, Lp.red, LpIcons.warn)
                VSpace(8)
                PillButton("Close", null, { c.adopt.cancel() }, Modifier, PillStyle.OUTLINED)
            }
        }
    }
}

@Composable
fun AutoSummaryBox(c: Controller, s: Server) {
    // The summary belongs to one server, so another server's screen shows nothing while it exists.
    val summary = c.adopt.auto?.takeIf { it.serverId == s.id } ?: return
    InsetPanel {
        if (summary.phase == AutoPhase.RUNNING) {
            NoteLine("Setting up " + s.name + ": looking first, then every safe step, " +
                "one after the other.", Lp.cyan, LpIcons.clock)
            // return@InsetPanel leaves only the panel lambda. While the summary is running, the
            // lists and the Got it button are skipped.
            return@InsetPanel
        }
        Text("What was done", style = MaterialTheme.typography.titleMedium)
        VSpace(6)
        // This note checks only done and failed. needsYou items can still be listed below it.
        if (summary.done.isEmpty() && summary.failed.isEmpty()) {
            Text("Nothing safe was left to do automatically.",
                style = MaterialTheme.typography.bodyMedium)
        }
        summary.done.forEach { line -> IconRow(LpIcons.checkCircle, Lp.green, line) }
        // Each failed entry is destructured into a label and a reason, which IconRow shows as a
        // second line.
        summary.failed.forEach { (lbl, why) -> IconRow(LpIcons.warn, Lp.amber, lbl, why) }
        if (summary.needsYou.isNotEmpty()) {
            VSpace(8)
            Text("These need your OK, one at a time, each with a preview:",
                style = MaterialTheme.typography.bodySmall, color = Lp.faint)
            summary.needsYou.forEach { lbl -> IconRow(LpIcons.lock, Lp.amber, lbl) }
        }
        VSpace(8)
        // Setting c.adopt.auto to null makes the takeIf check above find nothing, so the box stops
        // drawing.
        PillButton("Got it", null, { c.adopt.auto = null }, Modifier, PillStyle.OUTLINED)
    }
}

@Composable
fun ConnectionCard(c: Controller, s: Server, modifier: Modifier = Modifier) {
    val inv = c.adopt.inventory[s.id]
    val ssh = Commands.sshTarget(s, c.hosts)
    val unlock = Commands.unlockTarget(s, c.hosts)
    val peers = c.status[s.id]?.lp?.vpnPeers ?: emptyList()
    // The card needs an SSH target, an unlock target or at least one peer. Fingerprints or stored
    // key hashes alone do not make it appear.
    if (ssh == null && unlock == null && peers.isEmpty()) return
    LpCard(modifier) {
        CardTitle(LpIcons.terminal, "Connection", "SSH, disk unlock and the private network",
            actions = { OneLine(s.name, MaterialTheme.typography.bodySmall, Lp.faint) })
        // Each target is a pair of location text and port, shown as "SSH port 22" above the
        // location.
        ssh?.let { (where, port) ->
            IconRow(LpIcons.terminal, Lp.cyan, "SSH port $port", where)
        }
        unlock?.let { (where, port) ->
            val trust = if (c.setup.unlockPinned(s) == true) " \u00b7 identity trusted" else ""
            IconRow(LpIcons.lock, Lp.violet, "Unlock port $port", where + trust)
        }
        inv?.sshFingerprints()?.takeIf { it.isNotEmpty() }?.let { fps ->
            EntryBox {
                fps.forEach { fp ->
                    OneLine(fp, MaterialTheme.typography.bodySmall
                        .copy(fontFamily = FontFamily.Monospace))
                }
            }
        }
        // Unlock fingerprints get their own box, separate from the SSH fingerprints, and the box
        // is skipped when the list is empty.
        inv?.unlockFingerprints()?.takeIf { it.isNotEmpty() }?.let { fps ->
            EntryBox {
                fps.forEach { fp ->
                    OneLine(fp, MaterialTheme.typography.bodySmall
                        .copy(fontFamily = FontFamily.Monospace))
                }
            }
        }
        s.keyFp?.let { IconRow(LpIcons.key, Lp.green,
            Brand.name + "'s own key", it) }
        // Both the tint and the label switch on unlockKeyVerified: green means proved by a real
        // unlock, amber means added but not yet proved.
        s.unlockKeyFp?.let { fp ->
            IconRow(LpIcons.unlock,
                if (s.unlockKeyVerified) Lp.green else Lp.amber,
                if (s.unlockKeyVerified) "Unlock key proved by a real unlock"
                else "Unlock key added, not proved yet", fp)
        }
        if (peers.isNotEmpty()) {
            // Tapping the peer count opens this server's PEOPLE section.
            val goPeers = Modifier.clickable(role = Role.Button) {
                c.openSection(s, ServerSection.PEOPLE)
            }
            EntryBox(modifier = goPeers) {
                OneLine("${peers.size} on the private network", MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

/** First login: confirm the server's identity, or add this device's key with a password. */
@Composable
fun FirstLoginBox(c: Controller, s: Server) {
    val mode = c.sshMode[s.id]
    val pin = c.setup.pin?.takeIf { it.serverId == s.id }
    when {
        mode == SshMode.HOSTKEY -> LpCard(highlight = true) {
            CardTitle(LpIcons.shield, "Confirm the server's identity",
                "Needed once, before the first login")
            VSpace(10)
            // A pin in progress for this server shows PinBox. Otherwise the button starts one
            // against SshAt.MAIN.
            if (pin != null) PinBox(c, s, pin)
            else PillButton("Check its identity", LpIcons.search,
                { c.setup.startPin(s, SshAt.MAIN) }, Modifier.fillMaxWidth(), PillStyle.FILLED)
        }
        mode == SshMode.AUTH_FAILED && c.ssh.hasDeviceKey -> LpCard(highlight = true) {
            // These values live only while this card stays in composition. Leaving the AUTH_FAILED
            // branch discards the typed password and the error.
            var password by remember { mutableStateOf("") }
            var busy by remember { mutableStateOf(false) }
            var error by remember { mutableStateOf("") }
            val scope = rememberCoroutineScope()
            CardTitle(LpIcons.key, "Add this device's key",
                "Log in once with the ${s.sshUser.ifBlank { "root" }} password",
                actions = {
                    Icon(LpIcons.lock, null, Modifier.size(18.dp), tint = Lp.faint)
                })
            VSpace(10)
            // Editing the password clears any earlier error text.
            LpField("", password, { password = it; error = "" }, secret = true,
                description = "Password")
            if (error.isNotBlank()) { VSpace(8); NoteLine(error, Lp.red, LpIcons.warn) }
            VSpace(10)
            // The click clears the field, which makes enabled false until new text is typed. That
            // also blocks a second attempt while the first is busy.
            PillButton(if (busy) "Adding…" else "Add the key", LpIcons.key, {
                busy = true
                // The password is copied into a CharArray and the field emptied before the
                // coroutine starts. The array is blanked in finally.
                val secret = password.toCharArray()
                password = ""
                scope.launch {
                    try {
                        // A null result from addDeviceKeyWithPassword is read as a successful
                        // login and triggers a status refresh. A non-null result gives the
                        // wrong-password message.
                        val verified = c.addDeviceKeyWithPassword(s, secret) == null
                        if (verified) {
                            c.refreshStatus()
                        } else error = "That password did not log in. Check the display name " +
                            "and the host key, then try again."
                    } catch (_: Exception) {
                        error = "The password was not accepted, or the server is not " +
                            "reachable over SSH from here."
                    } finally {
                        // The copy is overwritten with spaces on success, failure or exception,
                        // and only then is busy reset.
                        secret.fill(' ')
                        busy = false
                    }
                }
            }, Modifier.fillMaxWidth(), PillStyle.FILLED, enabled = password.isNotEmpty(),
                busy = busy)
        }
    }
}
