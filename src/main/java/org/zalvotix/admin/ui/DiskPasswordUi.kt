/*
 * Two composables handle a server's disk encryption password. DiskPasswordSheet checks a typed
 * password on the server through c.diskUnlock.checkKind. It saves the password with saveUnchecked
 * either on an OK result or, after a CANT result, when the user asks to save without checking. On
 * success it shows a confirmation, then closes itself. DiskPasswordPrompt waits promptDelayMs and
 * then asks the user to save a missing password, and it steps aside when another overlay or screen
 * takes over. All UI state is remembered per s.id, so switching servers starts fresh.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.DiskUnlockHub
import org.zalvotix.admin.app.OpenOverlays
import org.zalvotix.admin.model.Server

// ─── Disk-password UIs ────────────────────────────────────

@Composable
fun DiskPasswordSheet(c: Controller, s: Server, close: () -> Unit) {
    // Every remembered value is keyed on s.id, so opening the sheet for another server resets the
    // password, result, saved flag and error.
    var pw = remember(s.id) { mutableStateOf("") }
    var busy = remember(s.id) { mutableStateOf(false) }
    // Pair<kind, optional detail>; the detail is shown for CANT
    var result = remember(s.id) { mutableStateOf<Pair<DiskUnlockHub.Check, String?>?>(null) }
    var saved = remember(s.id) { mutableStateOf(false) }
    var error = remember(s.id) { mutableStateOf<String?>(null) }
    val secretsAvailable = c.secretsAvailable

    // This runs only once saved turns true. The 1000 ms delay keeps the success box on screen
    // before the toast and close().
    LaunchedEffect(saved.value) {
        if (saved.value) { delay(1000); c.say("Disk encryption password kept in LibreVault ✓"); close() }
    }

    // This clears the typed password from state. It is called on dismiss and after a successful
    // save, so the secret does not stay in the field.
    fun wipe() { pw.value = "" }

    org.zalvotix.admin.ui.LpSheet("Disk encryption password", s.name, { wipe(); close() }, icon = org.zalvotix.admin.ui.LpIcons.Key) {
        if (!secretsAvailable) {
            org.zalvotix.admin.ui.LibreVaultLine(c, "disk password")
        } else {
            if (saved.value) {
                org.zalvotix.admin.ui.SuccessBox("Saved and checked · kept in LibreVault")
            } else {
                // Any edit clears the previous result and the saved flag, so a WRONG or CANT note,
                // or the save-without-checking button, never applies to text it wasn't checked
                // against.
                org.zalvotix.admin.ui.LpField("", pw.value, onValueChange = { pw.value = it; result.value = null; saved.value = false },
                    mono = true, placeholder = "Disk encryption password")
            }
            org.zalvotix.admin.ui.VSpace(10)
            if (!saved.value) {
                // An OK result shows no note here, because that path goes straight on to save and
                // the success box.
                result.value?.let { (kind, detail) ->
                    when (kind) {
                        DiskUnlockHub.Check.WRONG -> org.zalvotix.admin.ui.NoteLine("That isn't the disk password · nothing saved", org.zalvotix.admin.ui.Lp.red, org.zalvotix.admin.ui.LpIcons.Warn)
                        DiskUnlockHub.Check.CANT -> org.zalvotix.admin.ui.NoteLine((detail ?: "It couldn't be checked.") + " You can save it without checking, but a wrong password would only show when a restart needs it.", org.zalvotix.admin.ui.Lp.amber, org.zalvotix.admin.ui.LpIcons.Warn)
                        DiskUnlockHub.Check.OK -> {}
                    }
                }
            }
            error.value?.let { org.zalvotix.admin.ui.NoteLine(it, org.zalvotix.admin.ui.Lp.red, org.zalvotix.admin.ui.LpIcons.Warn) }
            org.zalvotix.admin.ui.VSpace(10)
            if (!saved.value) {
                PillButton(
                    if (busy.value) "Checking…" else "Check and save",
                    LpIcons.Check,
                    {
                        // busy is set before launching, which switches the label to "Checking…"
                        // and disables the save-without-checking button while the check runs.
                        busy.value = true; error.value = null
                        val typed = pw.value
                        c.scope.launch {
                            // The result is stored whatever its kind, unless the text was edited
                            // during the check, but only OK continues to saving. For example,
                            // WRONG leaves the red note up with nothing saved.
                            val res = c.diskUnlock.checkKind(s, typed)
                            if (pw.value != typed) { busy.value = false; return@launch }
                            result.value = res
                            if (res.first == DiskUnlockHub.Check.OK) {
                                // saveUnchecked returns null on success or a message, which is
                                // shown by the error line above. The saved state and the wipe
                                // happen only on null.
                                error.value = c.diskUnlock.saveUnchecked(s, pw.value)
                                if (error.value == null) { saved.value = true; wipe() }
                            }
                            busy.value = false
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    style = PillStyle.FILLED,
                    enabled = pw.value.isNotEmpty(),
                    busy = busy.value,
                )
                // This appears only after a CANT check. Editing the field resets the result to
                // null and hides it again.
                if (result.value?.first == DiskUnlockHub.Check.CANT) {
                    org.zalvotix.admin.ui.VSpace(8)
                    // This button saves directly on the click, with no check and no busy state.
                    // Its error handling is the same as the checked path.
                    PillButton(
                        "Save without checking",
                        LpIcons.Lock,
                        { error.value = c.diskUnlock.saveUnchecked(s, pw.value); if (error.value == null) { saved.value = true; wipe() } },
                        modifier = Modifier.fillMaxWidth(),
                        style = PillStyle.OUTLINED,
                        enabled = pw.value.isNotEmpty() && !busy.value,
                    )
                }
            }
            org.zalvotix.admin.ui.VSpace(10)
            NoteBox(org.zalvotix.admin.ui.LpIcons.Lock, "Checked on the server, no restart · kept only in LibreVault")
        }
    }
}

@Composable
fun DiskPasswordPrompt(c: Controller, s: Server) {
    // Keyed on s.id, so each server gets its own visibility flag.
    var show = remember(s.id) { mutableStateOf(false) }
    // Re-checks when the server's reach or the secrets change.
    LaunchedEffect(
        s.id, c.reach[s.id], c.secretsRev,
    ) {
        // The effect bails out if the prompt is already up or not needed. shouldPrompt is asked
        // again after the delay, because the state may have changed while waiting. A change in any
        // key restarts the effect and cancels the pending delay.
        if (show.value || !c.diskUnlock.shouldPrompt(s)) return@LaunchedEffect
        delay(c.diskUnlock.promptDelayMs)
        if (c.diskUnlock.shouldPrompt(s)) {
            // The server id is recorded in prompted before the dialog is shown.
            c.diskUnlock.prompted.add(s.id)
            show.value = true
        }
    }
    // If something else opens on top while we're up, step back out of the way.
    LaunchedEffect(
        show.value, c.diskUnlock.saving, OpenOverlays.count,
        c.section, c.screen,
    ) { if (show.value && c.diskUnlock.somethingElseOpen(s, ownPrompt = true)) show.value = false }

    // The effects above stay registered even while hidden, since they come before this return.
    if (!show.value) return

    org.zalvotix.admin.ui.LpDialog(
        "Save ${s.name}'s disk password",
        { show.value = false; c.diskUnlock.postpone(s) },
        {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // "Later" and dismissing the dialog both hide it and call postpone, so they behave
                // the same.
                PillButton("Later", null, onClick = { show.value = false; c.diskUnlock.postpone(s) }, modifier = Modifier, style = PillStyle.OUTLINED)
                // The prompt hides itself before openSave, so the dialog and the save flow are
                // never open together.
                PillButton("Save it now", LpIcons.Key, { show.value = false; c.diskUnlock.openSave(s) }, modifier = Modifier, style = PillStyle.FILLED)
            }
        },
        false,
    ) {
        org.zalvotix.admin.ui.Fact("Its disk is encrypted, but the password isn't in LibreVault yet", org.zalvotix.admin.ui.LpIcons.Key, org.zalvotix.admin.ui.Lp.amber)
        org.zalvotix.admin.ui.Fact("Without it, after a restart the server stays locked until someone types the password", org.zalvotix.admin.ui.LpIcons.Lock)
        org.zalvotix.admin.ui.Fact("Saved, this ${here(c)} can unlock it with one tap", org.zalvotix.admin.ui.LpIcons.Check, org.zalvotix.admin.ui.Lp.green)
        org.zalvotix.admin.ui.Fact("Later: asks again tomorrow · stays in Needs you", org.zalvotix.admin.ui.LpIcons.Clock)
    }
}

/**
 * Passes text and icon to Fact in Fact's own order, which is the reverse of this function's
 * parameters.
 */
@Composable
fun NoteBox(icon: ImageVector, text: String) { org.zalvotix.admin.ui.Fact(text, icon) }
