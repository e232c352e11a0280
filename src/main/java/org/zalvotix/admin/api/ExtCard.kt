package org.zalvotix.admin.api

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector

/** A card on a page, contributed by a plugin. */
class ExtCard(

    val id: String,
    val order: Int = 100,

    /** Which page the card sits on. */
    val where: ExtWhere = ExtWhere.HOME,
    /** Optional title of the card's own. */
    val title: String? = null,
    /** Optional icon on the card's own. */
    val icon: ImageVector? = null,
    /** Optional small line under the title. */
    val sub: String? = null,
    val visibleFor: (EditionServer?) -> Boolean = { true },

    /** Contributed [ExtAction] ids shown with the card; each is checked
     * with [checkId]. */
    val actions: List<String> = emptyList(),

    val content: @Composable ColumnScope.(EditionContext) -> Unit,
) {
    init {
        checkId("card", id)
        // An empty list passes. A single entry that fails checkId throws while the card is built,
        // so the whole card is rejected rather than that entry skipped.
        actions.forEach { checkId("action", it) }
    }
}
