/*
 * Builds the card for choosing how the relay is reached. It shows one radio row per own server
 * and, only when no server is selected, fields for a relay address and a join code. viaServer
 * holds the selected server's id, and blank means none is selected. Typed relay and code values
 * are trimmed on every change.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import org.zalvotix.admin.app.ConnectHub
import org.zalvotix.admin.model.Server

internal fun YourRelayCard(
    mine: List<Server>,
    viaServer: MutableState<String>,
    relay: MutableState<String>,
    hub: ConnectHub,
    code: MutableState<String>,
): @Composable ColumnScope.() -> Unit = {
        CardTitle(
                icon = LpIcons.server,
                title = "Your relay",
                subtitle = null,
            )
        VSpace(height = 6)
        if (mine.isNotEmpty()) {
            // Tapping the selected row again clears the choice back to blank. Every tap also
            // empties relay, so an address typed earlier is not kept alongside a server choice.
            mine.forEach { lp ->
                RadioRow(
                        selected = viaServer.value == lp.id,
                        title = lp.name,
                        subtitle = "The app makes the join code on it",
                        server = lp,
                        onSelect = {
                            viaServer.value = if (viaServer.value == lp.id) {
                                ""
                            } else {
                                lp.id
                            }
                            relay.value = ""
                        },
                    )
            }
            VSpace(height = 4)
        }
        // The relay and code fields are only needed when no own server makes the code
        if (viaServer.value.isBlank()) {
            // A non-blank address that hub.relayOk rejects shows the host-with-optional-port hint.
            LpField(
                    value = relay.value,
                    onChange = {
                        relay.value = it.trim()
                    },
                    label = "Relay address",
                    placeholder = "connect.example.org",
                    error = relay.value.takeIf { it.isNotBlank() && !hub.relayOk(it) }?.let { "A host name, with an optional :port." },
                )
            VSpace(height = 8)
            // A non-blank code is flagged only when hub.codeOk rejects it, the same check
            // JoinCodeCard uses.
            LpField(
                    value = code.value,
                    onChange = {
                        code.value = it.trim()
                    },
                    mono = true,
                    label = "Join code",
                    placeholder = "lpc1-…",
                    error = code.value.takeIf { it.isNotBlank() && !hub.codeOk(it) }?.let { "That isn't a join code." },
                )
        }
}
