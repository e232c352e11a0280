/*
 * Shows a card that lets the user switch on passwordless admin commands (sudo) on one server for a
 * chosen length of time. All state comes from the shared sudo hub on the controller: the hub's
 * state for the server picks which text and buttons appear, and its busy and errors maps, keyed by
 * server id, disable buttons and show a warning. Every action launches a hub call (load, turnOn or
 * turnOff) in the composable's coroutine scope. When the server still needs a password, the button
 * opens a dialog instead, and that dialog collects the password before turnOn is called.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import java.util.TimeZone
import kotlinx.coroutines.launch
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.health.SudoGrant
import org.zalvotix.admin.health.SudoGrantState
import org.zalvotix.admin.health.SudoLength
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.status.SshMode

/**
 * Card for letting the app run admin commands (sudo) on a server without a
 * password, for a chosen length of time.
 */

/** The durations offered in the picker. */
private val lengthOptions: List<PickOption<SudoLength>>
    get() = SudoGrant.LENGTHS.map {
        // The getter builds the list again on every read, with one option per SudoGrant length,
        // each using its own title and the clock icon.
        PickOption(it, it.title, LpIcons.clock)
    }

@Composable
fun AdminSudoCard(c: Controller, s: Server) {
    // Servers without SSH get no card at all, and no load is started for them.
    if (!c.hasSsh(s)) return
    val hub = c.sudo
    // Loads the sudo state for this server.
    LaunchedEffect(s.id) { hub.load(s) }

    // Besides Root, an Unknown state whose reason starts with that exact text also hides the card;
    // the match is on a text prefix only.
    val st = hub.state(s)
    // Root needs no sudo, so there is nothing to show.
    if (st == SudoGrantState.Root || (st is SudoGrantState.Unknown &&
            st.why.startsWith("ZalvoTix is not"))) return

    val scope = rememberCoroutineScope()
    // A missing entry in the map counts as not busy.
    val busy = hub.busy[s.id] == true
    val error = hub.errors[s.id]
    // Both values are remembered per server id, so moving to another server closes the dialog and
    // drops any typed password.
    var askPassword by remember(s.id) { mutableStateOf(false) }
    var pw by remember(s.id) { mutableStateOf("") }
    // The offset is for the current time, so daylight saving is included; for example, a zone two
    // hours ahead of UTC gives 7,200,000 ms, which SudoGrant.line uses to show local times.
    val offsetMs = TimeZone.getDefault().getOffset(c.p.now()).toLong()
    val timed = st is SudoGrantState.Timed

    LpCard {
        val icon = when (st) {
            is SudoGrantState.Timed, SudoGrantState.Permanent -> LpIcons.unlock
            else -> LpIcons.lock
        }
        // If the check itself failed, don't present it as a verdict. A server we
        // couldn't reach isn't a server that's locked down.
        val mode = (st as? SudoGrantState.Unknown)?.let { c.sshMode[s.id] }
        // The SSH-failure text replaces the normal line only when the state is Unknown and a mode
        // other than OK is recorded; with no recorded mode, the normal line is shown.
        val line = if (mode != null && mode != SshMode.OK)
            "Couldn't check: no SSH login from this " + (if (c.p.device.kind == "android") "phone" else "computer")
        else SudoGrant.line(st, c.p.now(), offsetMs)

        CardTitle(icon, "Admin commands without a password", line) {
            InfoButton(
                "Admin commands without a password",
                "With this on, the app and scripts can run admin commands on " +
                    "${s.name} without asking for a password each time, which " +
                    "makes updates, restarts and fixes from the app smooth.\n\n" +
                    "It switches itself off at the time you chose, even if the app is " +
                    "closed or the server restarts, and you can turn it off now. It is " +
                    "for ${hub.login(s)}, the login the app uses, and for nobody " +
                    "else.\n\n" +
                    "If the server was already set up to need no password, that stays " +
                    "as it is: ${Brand.name} only shows it and never changes it."
            )
        }

        when (st) {
            // Already passwordless: say so, without a control.
            SudoGrantState.Permanent -> EntryBox(devider = true) {
                Text("Already no password. ${Brand.name} did not change this; the " +
                    "server is set up that way.",
                    style = MaterialTheme.typography.bodySmall, color = Lp.faint)
            }

            // Needs a password, or is on until a set time.
            SudoGrantState.Password, is SudoGrantState.Timed -> {
                EntryBox(devider = true) {
                    Text(
                        if (timed) "Switches itself off at the time shown. You can turn it off now."
                        else "Lets the app run admin commands without asking. It switches itself off.",
                        style = MaterialTheme.typography.bodySmall, color = Lp.faint,
                    )
                }
                EntryBox {
                    // The chosen length is a single value on the hub, not stored per server.
                    PickerRow("For how long", "For how long", lengthOptions, hub.length) {
                        hub.length = it
                    }
                }
                VSpace(12)
                PillButton(
                    when {
                        // Busy is checked first, so "Working…" shows even while a timed grant is
                        // active.
                        busy -> "Working…"
                        timed -> "Set a new time"
                        else -> "Turn on"
                    },
                    LpIcons.unlock,
                    {
                        // Only the Password state goes through the dialog; a Timed grant is
                        // renewed straight away with no password.
                        if (st == SudoGrantState.Password) {
                            // sudo asks for a password here, so ask for it first.
                            pw = ""
                            askPassword = true
                        } else scope.launch { hub.turnOn(s, hub.length) }
                    },
                    Modifier.fillMaxWidth(),
                    style = PillStyle.FILLED,
                    busy = busy,
                )
                // Turning off is offered only while a timed grant is active, and it is disabled
                // while a call is running.
                if (timed) {
                    VSpace(8)
                    PillButton("Turn off now", LpIcons.lock,
                        { scope.launch { hub.turnOff(s) } },
                        Modifier.fillMaxWidth(), style = PillStyle.OUTLINED, enabled = !busy)
                }
            }
            is SudoGrantState.Unknown -> {
                VSpace(12)
                PillButton("Check again", LpIcons.refresh,
                    { scope.launch { hub.load(s) } },
                    Modifier.fillMaxWidth(), style = PillStyle.OUTLINED, enabled = !busy)
            }
            else -> {}
        }

        // Any non-blank error for this server is shown under every state the card renders.
        if (!error.isNullOrBlank()) {
            VSpace(10)
            NoteLine(error, Lp.amber, LpIcons.warn)
        }
    }

    // The dialog is drawn outside the card, so it is not laid out inside it.
    if (askPassword) {
        LpDialog(
            "Password for ${hub.login(s)}",
            onDismiss = { askPassword = false; pw = "" },
            actions = {
                PillButton("Turn on", LpIcons.unlock, {
                    // The password is copied to a local value and the field is cleared before the
                    // launch, so the dialog closes and the state no longer holds it while turnOn
                    // runs.
                    val value = pw; pw = ""; askPassword = false
                    scope.launch { hub.turnOn(s, hub.length, value) }
                }, enabled = pw.isNotEmpty())
            },
        ) {
            Facts("Needed once to switch it on. It is sent to the server over SSH and not kept.",
                LpIcons.lock)
            LpField("Password", pw, { pw = it }, isSecret = true)
        }
    }
}
