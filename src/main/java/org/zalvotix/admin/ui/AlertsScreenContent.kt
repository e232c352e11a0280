/*
 * Builds the alert settings page as a Compose function that reads its state from the Controller
 * and NoticesHub and writes each change back through them. Taps call Controller or hub methods,
 * some directly and some inside coroutines started from scopes remembered in the composition, and
 * the page redraws from what the settings and hub then report. A local pausing flag links the
 * pause row to the dialog drawn after the page: the row sets it, and each dialog choice pauses the
 * hub, marks push paused and clears the flag. Small private helpers word the device, trim server
 * addresses and draw the per-server push line and pause buttons.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.MaterialTheme
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.NoticesHub
import org.zalvotix.admin.app.Screen
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.plural

/**
 * Alert settings: the master switch, push while the app is closed,
 * pausing, then one switch per server.
 */
@Composable
fun AlertsScreen(
    c: Controller,
    servers: List<Server>,
    hub: NoticesHub,
) {
    // Opens the pause dialog drawn after the page; the pause row sets it and every way out of the
    // dialog resets it.
    var pausing by remember { mutableStateOf(false) }

    // Either "phone" (when the device kind is "android") or "computer"; it fills the eyebrow, the
    // page note and the off subtitle.
    val here = deviceName(c)

    Page {
        Header(
            title = "Alerts",
            eyebrow = "On this $here",
            onBack = { c.setScreen(Screen.Notices) },
            backIcon = LpIcons.bell,
        ) {
            PageNote(text = here)
        }

        // The weight of 1 makes this column take the height left under the header, and the scroll
        // lets the rows run past it.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberPaneScroll())
                .padding(horizontal = Spacing.pagePadding, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(Spacing.cardGap),
        ) {
            // The switch never flips this value itself: it writes a copy of the settings with only
            // notifications changed, and the row shows the new value once c.settings reports it.
            val notifications = c.settings.notifications
            // Counts servers the hub has alerts on for, e.g. 2 of 3 gives plural(2, "server") in
            // the subtitle and "2 of 3" on the server card.
            val enabledCount = servers.count { hub.alertsOn(it.id) }

            PageRow(
                icon = if (notifications) LpIcons.bell else LpIcons.bellOff,
                title = "Alerts",
                subtitle = if (notifications) {
                    "On · from ${plural(enabledCount, "server")}"
                } else "Off on this $here",
                tone = if (notifications) TileTone.GREEN else TileTone.BLUE,
                dense = true,
                end = {
                    LpSwitch(
                        checked = notifications,
                        onCheckedChange = {
                            c.writeSettings(
                                c.settings.copy(notifications = it)
                            )
                        },
                    )
                },
            )

            // The push row is drawn only when push is available on this device.
            if (c.p.push.available) {
                // Seeded from c.p.push.enabled on first composition only; a plain remember with no
                // key is not re-read when that value changes later.
                var pushOn by remember { mutableStateOf(c.p.push.enabled) }
                PageRow(
                    icon = LpIcons.phone,
                    title = "When the app is closed",
                    subtitle = "Through your own ntfy, no Google",
                    dense = true,
                    end = {
                        val scope = rememberCoroutineScope()
                        LpSwitch(
                            checked = pushOn,
                            onCheckedChange = { on ->
                                pushOn = on
                                scope.launch {
                                    // pushOn has already been set before this runs, so the switch
                                    // shows the new state at once.
                                    c.setPushEnabled(on)
                                }
                            },
                        )
                    },
                )
            }

            // While paused the row offers Resume and shows the hub's pause label; otherwise it
            // opens the pause dialog.
            if (hub.paused) {
                PageRow(
                    icon = LpIcons.pause,
                    title = "Paused",
                    subtitle = hub.pauseLabel(),
                    tone = TileTone.AMBER,
                    dense = true,
                    end = {
                        PillButton(
                            text = "Resume",
                            icon = LpIcons.play,
                            onClick = {
                                hub.resume()
                            },
                            style = PillStyle.POSITIVE,
                        )
                    },
                )
            } else {
                PageRow(
                    icon = LpIcons.pause,
                    title = "Pause for a while",
                    subtitle = "1 hour · until tomorrow · a week",
                    dense = true,
                    onClick = { pausing = true },
                )
            }

            if (servers.isNotEmpty()) {
                // Push states are looked up by server id; a server with no entry gets null, which
                // PushStateLine turns into nothing.
                val states = c.p.push.states()
                PageCard(
                    title = "From each server",
                    subtitle = "$enabledCount of ${servers.size}",
                    icon = LpIcons.server,
                ) {
                    // One scope serves every row in the card, so each switch or tap launches its
                    // own coroutine in it.
                    val scope = rememberCoroutineScope()
                    servers.forEach { s ->
                        PageRow(
                            icon = LpIcons.server,
                            title = s.name,
                            subtitle = serverAddress(s.host),
                            tone = TileTone.TEAL,
                            dense = true,
                            end = {
                                LpSwitch(
                                    checked = hub.alertsOn(s.id),
                                    onCheckedChange = {
                                        scope.launch {
                                            // The switch passes the value it was moved to.
                                            c.setAlerts(s, it, hub)
                                        }
                                    },
                                )
                            },
                            onClick = {
                                scope.launch {
                                    // A tap on the row passes the opposite of what the hub reports
                                    // at the moment of the tap.
                                    c.setAlerts(
                                        s, !hub.alertsOn(s.id), hub,
                                    )
                                }
                            },
                        )
                        // What push is doing for this server.
                        PushStateLine(states[s.id])
                    }
                }
            }
        }
    }

    // The dialog has no confirm button: each choice acts at once, and Cancel or dismissing only
    // closes it.
    if (pausing) {
        AlertDialog(
            onDismissRequest = { pausing = false },
            title = { Text("Pause alerts") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // "An hour" maps to the key "hour", "Until tomorrow" to "morning" and "A week"
                    // to "week" in hub.pauseFor; each then marks push paused and closes the
                    // dialog.
                    PauseChoice("An hour") {
                        hub.pauseFor("hour")
                        c.setPushPaused(true)
                        pausing = false
                    }
                    PauseChoice("Until tomorrow") {
                        hub.pauseFor("morning")
                        c.setPushPaused(true)
                        pausing = false
                    }
                    PauseChoice("A week") {
                        hub.pauseFor("week")
                        c.setPushPaused(true)
                        pausing = false
                    }
                }
            },
            confirmButton = {},
            dismissButton = {
                TextButton(onClick = { pausing = false }) { Text("Cancel") }
            },
        )
    }
}

/** What this device is called in the alerts wording: a phone or a computer. */
private fun deviceName(c: Controller): String = if (c.p.device.kind == "android") "phone" else "computer"

/** A server's address without its scheme or path. */
private fun serverAddress(url: String): String = url.substringAfter("://").substringBefore('/')

/** What push is doing for one server, as its channel reports it; nothing when it reports nothing. */
@Composable
private fun PushStateLine(state: String?) {
    // Null, empty or whitespace-only states draw nothing, so a server with no reported state adds
    // no line.
    if (state.isNullOrBlank()) return
    Text(state, color = Lp.faint, style = MaterialTheme.typography.bodySmall)
}

/** One choice in the pause dialog; tapping it acts at once. */
@Composable
private fun PauseChoice(label: String, onClick: () -> Unit) {
    // Draws a full-width tonal pill with the pause icon, passing its arguments by position.
    PillButton(label, LpIcons.pause, onClick, Modifier.fillMaxWidth(), PillStyle.TONAL)
}
