package org.zalvotix.admin.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import kotlinx.coroutines.launch
import org.zalvotix.admin.app.Controller

/**
 * "Needs your attention" popup for the next item that has an action to offer.
 * It can be dismissed for now, or the item's action can be run.
 *
 * Shown only when no setting sheet is open.
 */
@Composable
fun AttentionPopup(c: Controller) {
    // A setting sheet is already open; let it come first.
    if (c.health.settingAsk != null) return
    val (server, item) = Attention.next(c) ?: return
    // Dismissal is per item on each server, so the same item on another server still shows.
    // Closing the sheet and "Not now" both record this key.
    val key = "${server.id}:${item.id}"
    // An item with no action shows no popup at all.
    val action = item.action ?: return

    // Keyed by app, not by item, so while any action for this app on this server runs, this button
    // shows that progress text and ignores taps.
    val working = c.health.working["${server.id}:${item.app}"]
    // Once a link for this app was opened, offer to try again.
    val label = when {
        // Also keyed by app, so a link opened for one item of the app turns every link action of
        // that app into "Try again".
        action.kind == "link" && c.health.linkOpened["${server.id}:${item.app}"] == true -> "Try again"
        action.label.isBlank() -> "Fix it"
        else -> action.label
    }

    LpSheet(
        title = if (item.name.isBlank()) item.app else item.name,
        onClose = { c.health.dismissed += key },
        subtitle = server.name,
        icon = LpIcons.Warn,
    ) {
        EntryBox(header = true) {
            Text(item.reason, color = Lp.ink, style = MaterialTheme.typography.bodyLarge)
        }
        if (item.appsWaiting.isNotEmpty()) {
            EntryBox {
                Text("Waiting for this", color = Lp.faint, style = MaterialTheme.typography.bodySmall)
                Text(
                    item.appsWaiting.joinToString(", "),
                    color = Lp.ink,
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
        }
        // While the action is running, the button shows its progress text and does nothing.
        ButtonRow(
            listOf(
                Btn(
                    working ?: label,
                    LpIcons.Wrench,
                    PillStyle.PRIMARY,
                    onClick = {
                        if (working == null) {
                            c.scope.launch {
                                val failure = c.health.resolve(server, item.app, action)
                                if (failure != null) c.say(failure, error = true)
                            }
                        }
                    },
                ),
                Btn("Not now", LpIcons.Check, PillStyle.FILLED, onClick = { c.health.dismissed += key }),
            ),
        )
    }
}

/**
 * Asks for the value of a setting, saves it on the server and tries again.
 * A failure is shown on the field and reported.
 */
@Composable
fun SettingAskSheet(c: Controller) {
    val ask = c.health.settingAsk ?: return
    // Keyed on ask, so a new request starts with an empty field, no error and not busy, instead of
    // carrying over the last typed value.
    var value by remember(ask) { mutableStateOf("") }
    var busy by remember(ask) { mutableStateOf(false) }
    var failure by remember(ask) { mutableStateOf<String?>(null) }

    // "Add database password" reads better as "Database password", the way
    // a field is labelled.
    val verb = ask.action.label.ifBlank { "Fill this in" }
    // "Add database password" becomes "Database password". A label of just "Add " leaves nothing,
    // so the field falls back to "Value".
    val name = verb.removePrefix("Add ").trim()
        .replaceFirstChar { it.uppercase() }.ifBlank { "Value" }

    LpSheet(
        title = verb,
        onClose = { c.health.settingAsk = null },
        subtitle = ask.server.name,
        icon = LpIcons.Key,
    ) {
        EntryBox(header = true) {
            Text(
                "It is kept on ${ask.server.name}, not in this app. Then " +
                    "${ask.app.replaceFirstChar { it.uppercase() }} tries again by itself.",
                color = Lp.muted,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        LpField(
            label = name,
            value = value,
            onValueChange = {
                value = it
                failure = null
            },
            hidden = true,
            autoFocus = true,
            error = failure,
        )
        ButtonRow(
            listOf(
                Btn(
                    if (busy) "Saving…" else "Save and try again",
                    LpIcons.Check,
                    PillStyle.PRIMARY,
                    onClick = {
                        busy = true
                        failure = null
                        c.scope.launch {
                            // The value is sent as typed, untrimmed; the button only allows a
                            // non-blank one.
                            val saveFailure = c.health.saveSetting(ask, value)
                            // Cleared on both outcomes, so a failure lets the user edit and save
                            // again.
                            busy = false
                            if (saveFailure != null) {
                                failure = saveFailure
                                c.say(saveFailure, error = true)
                            }
                        }
                    },
                    enabled = value.isNotBlank(),
                ).busy(busy),
                Btn("Cancel", LpIcons.Check, PillStyle.FILLED, onClick = { c.health.settingAsk = null }),
            ),
        )
    }
}
