/*
 * Renders one needed DNS record in the caller's column. While the row is not ok, it adds the value
 * found now and buttons that copy the record's name or first value to the clipboard, each
 * confirmed through the controller.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.SelfRow
import org.zalvotix.admin.domains.Zone

/**
 * One record the domain needs: its name and value and, while it is not set
 * right, what is there now plus buttons to copy the name and the value.
 */
@Composable
fun ColumnScope.SelfChecklistEditRow(
    row: SelfRow,
    domain: String,
    clipboard: ClipboardManager,
    controller: Controller,
) {
    // The name is shown expanded by Zone.fqdn, while Copy name copies the raw row.edit.name.
    Text("${row.edit.type}  ${Zone.fqdn(row.edit.name, domain)}", style = MaterialTheme.typography.bodyMedium)
    // Only the first value is shown, cut to 90 characters; an empty value list gives an empty
    // line.
    Text(
        row.edit.values.firstOrNull().orEmpty().take(90),
        color = Lp.ink,
        style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace),
    )
    if (!row.ok) {
        // The Now line appears only when something was found, so a missing record shows just the
        // buttons.
        if (row.found.isNotBlank()) Text("Now: ${row.found}", color = Lp.faint, style = MaterialTheme.typography.bodySmall)
        VSpace(4)
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            ActionChip("Copy name", LpIcons.copy, onClick = {
                clipboard.setText(AnnotatedString(row.edit.name)); controller.say("Copied.")
            })
            // Copies the full first value, not the 90-character display, or an empty string when
            // there are no values.
            ActionChip("Copy value", LpIcons.copy, onClick = {
                clipboard.setText(AnnotatedString(row.edit.values.firstOrNull().orEmpty())); controller.say("Copied.")
            })
        }
    }
}
