/*
 * Builds the content of a join-code card as a ColumnScope composable, made of a title, a spacer
 * and a monospace field bound to code. Every change is trimmed before it is stored, so surrounding
 * spaces are dropped and input made only of spaces becomes empty, which shows no error.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import org.zalvotix.admin.app.ConnectHub

internal fun JoinCodeCard(
    code: MutableState<String>,
    hub: ConnectHub,
): @Composable ColumnScope.() -> Unit = {
        CardTitle(
                icon = LpIcons.lock,
                subtitle = "For connect.relayhost.example",
                title = "Join code",
            )
        VSpace(height = 8)
        LpField(
                value = code.value,
                onChange = {
                    code.value = it.trim()
                },
                mono = true,
                placeholder = "lpc1-…",
                // Only a non-blank code that the hub rejects is flagged
                error = code.value.takeIf { it.isNotBlank() && !hub.codeOk(it) }?.let { "That isn't a join code." },
                label = "",
            )
}
