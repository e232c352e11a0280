/*
 * Lets the user choose between generated passwords and typing one per server. The choice lives in
 * the caller's MutableState, and typed passwords sit in a snapshot map keyed by server id, so the
 * caller reads both after edits. Each typed value is checked with Passwords.why, and any message
 * it returns appears as a warning under that field.
 */
package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.unit.dp

import org.zalvotix.admin.ui.CardTitle
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpField
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.vault.core.ConnServer
import org.zalvotix.vault.core.Passwords

@Composable
internal fun ColumnScope.PasswordChoice(
    list: List<ConnServer>,
    strongDelegate: MutableState<Boolean>,
    own: SnapshotStateMap<String, String>,
) {
    CardTitle(LpIcons.key, "Which passwords", "Every server's vault gets its own.")
    // Delegating through the state makes the row callbacks' writes recompose this function.
    var strong by strongDelegate
    Row1(
        LpIcons.sparkle, Lp.cyan, "Make strong ones for me", "24 characters each",
        true, { strong = true }, if (strong) { { RadioDot(true) } } else null
    )
    Row1(
        LpIcons.user, Lp.cyan, "Choose my own", "One at a time, under the strength rule",
        false, { strong = false }, if (!strong) { { RadioDot(true) } } else null
    )
    // Fields show only for the choose-my-own option; switching back to strong leaves the map's
    // entries in place.
    if (!strong) {
        list.forEach { s ->
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                LpField(
                    s.name, own[s.id] ?: "", { own[s.id] = it },
                    placeholder = "New password", isSecret = true
                )
                // An empty field skips the check and shows no warning, and a null result from
                // Passwords.why also means no warning.
                val why = own[s.id].orEmpty().takeIf { it.isNotEmpty() }?.let { Passwords.why(it) }
                if (why != null) Warn(why)
            }
        }
    }
}
