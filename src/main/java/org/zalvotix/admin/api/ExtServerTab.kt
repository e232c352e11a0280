package org.zalvotix.admin.api

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector

import org.zalvotix.admin.ui.LpIcons

/** An extra tab per server, contributed by a plugin. */
class ExtServerTab(

    val id: String,
    val title: String,
    val sub: String = "",
    val icon: ImageVector = LpIcons.grid,
    /** The group in which the sidebar lists the tab. */
    val group: String = ExtGroup.EXTRAS,
    /** Order within the group. */
    val order: Int = 100,
    /** Whether the tab is shown for a server. */
    val visibleFor: (EditionServer) -> Boolean = { true },
    /** Contributed [ExtAction] ids shown with the tab — the tab twin of
     * [ExtCard.actions]; each is checked with [checkId]. */
    val actions: List<String> = emptyList(),

    val content: @Composable ColumnScope.(EditionServer, EditionContext) -> Unit,
) {
    init {
        checkId("server tab", id)
        // Same rule as ExtCard.actions: one id that fails checkId rejects the whole tab at
        // construction, and an empty list passes.
        actions.forEach { checkId("action", it) }
    }
}
