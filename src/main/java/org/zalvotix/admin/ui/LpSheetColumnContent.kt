/*
 * Binds a ColumnScope content lambda to a given column scope, turning it into a plain composable
 * that takes no receiver.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/** Runs the sheet's content in the scope of the column that holds it. */
internal class LpSheetColumnContent(
    private val content: @Composable ColumnScope.() -> Unit,
    private val columnScope: ColumnScope,
) {
    @Composable
    operator fun invoke() {
        columnScope.content()
    }
}
