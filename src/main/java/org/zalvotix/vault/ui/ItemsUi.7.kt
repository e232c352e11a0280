package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import org.zalvotix.admin.ui.EntryBox
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.MetaChip
import org.zalvotix.vault.core.Totp

/**
 * With s = "password", copying sets the status to "Copied the password".
 */
fun copyAction(model: VaultModel, state: MutableState<String>, s: String): (String) -> Unit =
    { value ->
        model.platform.copy(value)
        state.value = "Copied the $s"
    }

private fun navigateToServerFromItem(model: VaultModel, view: ServerView) {
    model.go(Screen.Server(view.conn.id))
}

private fun navigateToServerFromRow(model: VaultModel, view: ServerView) {
    model.go(Screen.Server(view.conn.id))
}

/**
 * A one-time code that refreshes every second with a countdown to the next change.
 */
@Composable
fun LiveCodeRow(secret: String, copy: (String) -> Unit) {
    // Parses only when the secret changes; an unreadable key shows a warning in place of the row.
    val totp = remember(secret) { Totp.parse(secret) }
    if (totp == null) {
        Warn("The saved authenticator key can't be read.")
        return
    }
    var time by remember { mutableStateOf(System.currentTimeMillis() / 1000) }
    // Ticks once a second in whole Unix seconds, so the code and countdown can lag the clock by up
    // to a second; the loop restarts when the secret changes and stops when the row leaves
    // composition.
    LaunchedEffect(secret) {
        while (true) {
            time = System.currentTimeMillis() / 1000
            delay(1_000)
        }
    }
    val code = totp.code(time)
    val left = totp.secondsLeft(time)
    EntryBox(false, Modifier.fillMaxWidth()) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text("One-time code", style = MaterialTheme.typography.bodySmall, color = Lp.faint)
                // Splits the code into two halves for reading, so "123456" shows as "123 456"; a
                // 7-digit code splits into chunks of 3 and shows as "123 456 7".
                Text(
                    code.chunked(code.length / 2).joinToString(" "),
                    style = MaterialTheme.typography.titleMedium,
                    color = Lp.strong,
                    fontFamily = FontFamily.Monospace,
                )
            }
            MetaChip(
                "changes in ${left} s",
                LpIcons.clock,
                if (left <= 5) Lp.amber else Lp.cyan,
            )
            SmallIconButton(LpIcons.copy, "Copy the one-time code") { copy(code) }
        }
    }
}
