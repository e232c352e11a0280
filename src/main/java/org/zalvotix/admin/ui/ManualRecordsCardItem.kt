/*
 * Renders one wanted DNS record as its type and fully qualified name, then its value in monospace.
 * While the status is not "Done", it adds a wrapping row of two chips. Each chip puts text on the
 * clipboard and reports it through the controller.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.WantedRow

/** One record in the manual list: the wanted record itself, then buttons to
 *  copy its name and value while it is not done. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ColumnScope.ManualRecordsCardItem(
    row: WantedRow,
    clip: ClipboardManager,
    controller: Controller,
) {
    Text("${row.edit.type}  ${row.fqdn}", style = MaterialTheme.typography.bodyMedium)
    Text(
        row.value,
        style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace),
        color = Lp.Ink,
    )
    // This is an exact string match, so any other status shows the copy buttons, including the
    // same word in different case.
    if (row.status != "Done") {
        VSpace(4)
        // The chips wrap onto more lines when the width is too small.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.Top,
        ) {
            ActionChip("Copy name", LpIcons.copy) {
                // This copies edit.name, not the fqdn shown in the heading above.
                clip.setText(AnnotatedString(row.edit.name))
                controller.say("Copied.")
            }
            ActionChip("Copy value", LpIcons.copy) {
                clip.setText(AnnotatedString(row.value))
                controller.say("Copied.")
            }
        }
    }
}
