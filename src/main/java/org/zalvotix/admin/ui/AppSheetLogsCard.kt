/*
 * Summarises a LogView in a card: a title with the error-line count, one note per finding, the
 * last error if there is one, then a button that reveals the cleaned raw lines. The raw flag is a
 * MutableState owned by the caller. It is read here to pick the button label and to decide whether
 * AppSheetLogText is composed, and the button flips it.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import org.zalvotix.admin.health.LogView

@Composable
internal fun ColumnScope.LogsCard(logs: LogView, raw: MutableState<Boolean>) {
    // With total 200, errorLines 0 gives "No error lines in the last 200", while errorLines 3
    // gives "3 of the last 200 lines look like errors".
    CardTitle(
        LpIcons.list, "What the logs say",
        if (logs.errorLines == 0) "No error lines in the last ${logs.total}"
        else "${logs.errorLines} of the last ${logs.total} lines look like errors",
    )
    VSpace(8)
    // Every finding is followed by a 6dp gap, including the last, before the optional last-error
    // text.
    logs.findings.forEach { f ->
        NoteLine(
            f.text,
            if (f.bad) Lp.amber else Lp.green,
            if (f.bad) LpIcons.warn else LpIcons.checkCircle,
        )
        VSpace(6)
    }
    logs.lastError?.let {
        Text("Last error: $it", color = Lp.faint, style = MaterialTheme.typography.bodySmall)
    }
    VSpace(8)
    // Keyed on raw, so a new state object from the caller gets a fresh lambda, and the lambda
    // reads raw.value only when clicked.
    val onToggle = remember(raw) { { raw.value = !raw.value } }
    PillButton(
        if (raw.value) "Hide the lines" else "Show the lines", LpIcons.terminal,
        onToggle, Modifier.fillMaxWidth(), style = PillStyle.OUTLINED,
    )
    // The log text is composed only while raw is true, so the joined and trimmed text is never
    // built while hidden.
    if (raw.value) {
        VSpace(8)
        SelectionContainer {
            AppSheetLogText(logs)
        }
    }
}
