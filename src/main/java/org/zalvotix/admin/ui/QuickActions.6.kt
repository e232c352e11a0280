package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.QuickKind
import org.zalvotix.admin.app.hostingOf
import org.zalvotix.admin.model.Server

/** The confirmation dialogs. Shown only while the quick dialog is open for this server. */
@Composable
fun QuickDialogs(c: Controller, s: Server) {
    // The one dialog slot is shared by all servers, so only the server it was opened on shows it.
    val dialog = c.quickDialog ?: return
    if (dialog.serverId != s.id) return

    when (dialog.kind) {
        QuickKind.RESTART -> {
            val ready = c.restartReadiness(s)
            val why = restartWhy(c, s)
            if (ready.ready) {
                // The confirm lambdas are remembered against the controller and server, so
                // recompositions reuse the same lambda until either one changes.
                LpDialog(title = "Restart ${s.name}?", onDismiss = { c.cancelQuick() },
                    actions = {
                        val restart = remember(c, s) { { c.confirmRestart(s) } }

                        PillButton(text = "Restart", icon = LpIcons.power, onClick = restart,
                            style = PillStyle.PRIMARY)
                    },
                    icon = LpIcons.power) {
                    // The restartWhy text is shown in amber in both branches: at the top when
                    // ready, and after the warnings when not.
                    if (why != null) Fact(why, LpIcons.refresh, Lp.amber)
                    Fact("Offline for a minute or two", LpIcons.clock)
                    Fact("Checks first that no backup or update is running", LpIcons.check)
                    if (ready.encrypted) Fact("Unlocked with the disk password in LibreVault", LpIcons.lock, Lp.green)
                }
            } else {
                // Not-ready branch. "Fix first" calls cancelQuick before fixBeforeRestart, so this
                // dialog is closed before the fix flow starts. The lambda is also keyed on ready,
                // so it always fixes the current readiness state.
                LpDialog(title = "Restart ${s.name}?", onDismiss = { c.cancelQuick() },
                    actions = {
                    val quick = remember(c, s, ready) { { c.cancelQuick(); fixBeforeRestart(c, s, ready) } }

                        PillButton(text = "Fix first", icon = LpIcons.key, onClick = quick,
                            style = PillStyle.PRIMARY)
                }) {
                    Fact("Can't unlock it yet", LpIcons.warn, Lp.red)
                    if (ready.keyMissing) {
                        Fact("This phone has no unlock key for ${s.name}, so it can't open the disk after the restart",
                            LpIcons.key)
                    }
                    // Only one of these two lines is ever shown. A locked LibreVault takes
                    // precedence, because whether the password is kept there matters only once it
                    // can be read.
                    if (ready.secretsLocked) {
                        Fact("LibreVault is not ready, so the saved disk password can't be used", LpIcons.lock)
                    } else if (ready.passwordMissing) {
                        Fact("The disk password isn't kept in LibreVault", LpIcons.key)
                    }
                    Fact("If you restart now, ${s.name} will stay off until you unlock it from another way in",
                        LpIcons.power)
                    if (why != null) Fact(why, LpIcons.refresh, Lp.amber)
                    // This passes true as the second argument, unlike the Restart button in the
                    // ready branch. It is styled as DANGER and sits in the body, not among the
                    // actions.
                    val restartAnyway = remember(c, s) { { c.confirmRestart(s, true) } }

                    PillButton(text = "Restart anyway", icon = LpIcons.power, onClick = restartAnyway,
                        modifier = Modifier.fillMaxWidth(), style = PillStyle.DANGER)
                }
            }
        }

        QuickKind.OVH_OFF -> {
            // The typed text starts empty each time the dialog opens, because closing it takes
            // this branch out of composition. After trimming and ignoring case, " WEB1 " matches a
            // server named "web1".
            var typed by remember { mutableStateOf("") }
            // The button only works once the server's name has been typed.
            val match = typed.trim().equals(s.name, ignoreCase = true)
            LpDialog(title = "Turn off ${s.name}?", onDismiss = { c.cancelQuick() },
                actions = {
                    val off = remember(c, s) { { c.cancelQuick(); c.ovh.powerOff(s) } }

                    LpTextButton(
                        onClick = off,
                        icon = LpIcons.power,
                        accent = Lp.red,
                        enabled = match
                    ) {
                        Text("Turn off")
                    }
                },
                icon = LpIcons.power) {
                Fact("Everything on it stops until you turn it on again", LpIcons.power, Lp.amber)
                Fact("You can do that here, from this page", LpIcons.check)
                LpField(label = "Type \"${s.name}\" to confirm", value = typed,
                    onValue = { typed = it })
            }
        }

        // The confirm lambda here calls only confirmShutdown, with no cancelQuick before it,
        // unlike the OVH actions below.
        QuickKind.SHUTDOWN -> {
            var typed by remember { mutableStateOf("") }
            // The button only works once the server's name has been typed.
            val match = typed.trim().equals(s.name, ignoreCase = true)
            LpDialog(title = "Shut down ${s.name}?", onDismiss = { c.cancelQuick() },
                actions = {
                    val confirmShutdown = remember(c, s) { { c.confirmShutdown(s) } }

                    LpTextButton(
                        onClick = confirmShutdown,
                        icon = LpIcons.power,
                        accent = Lp.red,
                        enabled = match
                    ) {
                        Text("Shut down")
                    }
                },
                icon = LpIcons.power) {
                // The wording depends on whether OVH can act on this server, since only then can
                // it be powered on again from this page.
                if (c.ovh.canAct(s)) {
                    Fact("You can turn it on again from this page, through OVH", LpIcons.power, Lp.amber)
                    Fact("If you only want it to come back, use Restart instead", LpIcons.refresh)
                } else {
                    // If the hosting company has no name, this falls back to the generic wording.
                    // A company named "Acme" gives "Acme's panel".
                    Fact("It stays off until started again from ${hostingOf(c, s).company?.name?.let { "$it's panel" } ?: "your provider's panel"} or by power on",
                        LpIcons.warn, Lp.red)
                    Fact("Nothing in ZalvoTix can start it again", LpIcons.power)
                    Fact("If you only want it to come back, use Restart instead", LpIcons.refresh)
                }
                LpField(label = "Type \"${s.name}\" to confirm", value = typed,
                    onValue = { typed = it })
            }
        }

        // Unlike turning off and shutting down, this dialog needs no typed name before its button
        // works.
        QuickKind.OVH_RESTART -> {
            LpDialog(title = "Restart ${s.name} through OVH?", onDismiss = { c.cancelQuick() },
                actions = {
                    val confirmRestart = remember(c, s) { { c.cancelQuick(); c.ovh.restart(s) } }

                    LpTextButton(onClick = confirmRestart, icon = LpIcons.power,
                        accent = Lp.red) {
                        Text("Restart")
                    }
                },
                icon = LpIcons.power) {
                Fact("This is like pressing the reset button", LpIcons.power, Lp.amber)
                Fact("It does not check whether a backup or an update is running", LpIcons.warn, Lp.amber)
                Fact("Use it when SSH doesn't answer", LpIcons.terminal)
                Fact("When the server does answer, Restart in Quick actions is the careful way", LpIcons.check)
                // A server with unlock settings cannot finish booting on its own after this
                // restart.
                if (s.unlock != null) Fact("It will need its unlock password", LpIcons.lock, Lp.amber)
            }
        }

        QuickKind.OVH_RESCUE_ON -> {
            LpDialog(title = "Start ${s.name} in rescue mode?", onDismiss = { c.cancelQuick() },
                actions = {
                    val confirmRescue = remember(c, s) { { c.cancelQuick(); c.ovh.rescueOn(s) } }

                    LpTextButton(onClick = confirmRescue, icon = LpIcons.power,
                        accent = Lp.red) {
                        Text("Start in rescue mode")
                    }
                },
                icon = LpIcons.power) {
                Fact("${s.name} restarts into a temporary system, so everything on it stops until rescue mode is switched off",
                    LpIcons.power, Lp.amber)
                Fact("OVH emails you a one-time root password", LpIcons.key)
                Fact("If the restart does not happen, rescue mode is switched off again and you are told", LpIcons.check)
            }
        }

        QuickKind.OVH_RESCUE_OFF -> {
            LpDialog(title = "Switch rescue mode off for ${s.name}?", onDismiss = { c.cancelQuick() },
                actions = {
                    val confirmRescueOff = remember(c, s) { { c.cancelQuick(); c.ovh.rescueOff(s) } }

                    LpTextButton(onClick = confirmRescueOff, icon = LpIcons.power,
                        accent = Lp.red) {
                        Text("Switch it off and restart")
                    }
                },
                icon = LpIcons.power) {
                Fact("${s.name} restarts into its own system", LpIcons.power, Lp.amber)
                if (s.unlock != null) Fact("It will need its unlock password", LpIcons.lock, Lp.amber)
            }
        }
    }
}
