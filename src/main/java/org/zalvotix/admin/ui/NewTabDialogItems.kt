package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

// Menu rows of the new-tab dialog; each row closes the dialog, then runs its item's action.
class NewTabDialogItems(
    private val items: List<MenuItem>,
    private val close: () -> Unit
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // Only the first row gets true for i == 0; close runs before go, so the dialog is
        // dismissed first.
        items.forEachIndexed { i, item ->
            SRow(item.icon, item.text, item.line, i == 0, onClick = { close(); item.go() })
        }
    }
}
