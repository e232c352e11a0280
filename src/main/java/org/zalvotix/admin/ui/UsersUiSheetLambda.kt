/*
 * Holds every argument for one LpSheet call and replays them on each invoke. The content lambda is
 * wrapped in a trailing lambda, so it runs in the ColumnScope that LpSheet supplies.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Calls [LpSheet] again with the arguments it was first given, so the sheet can
 * be recomposed on its own.
 */
internal class UsersUiSheetLambda(
    private val title: String,
    private val sub: String,
    private val onBack: () -> Unit,
    private val onClose: () -> Unit,
    private val actions: @Composable RowScope.() -> Unit,
    private val icon: ImageVector,
    private val footer: @Composable () -> Unit,
    private val lead: @Composable () -> Unit,
    private val content: @Composable ColumnScope.() -> Unit,
) {
    @Composable
    operator fun invoke() {
        // Title and sub are passed by position and the rest by name, so only the first two must
        // match LpSheet's parameter order.
        LpSheet(
            title,
            sub,
            onBack = onBack,
            onClose = onClose,
            actions = actions,
            icon = icon,
            footer = footer,
            lead = lead,
        ) { content() }
    }
}
