package org.zalvotix.admin.api

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector

import org.zalvotix.admin.ui.LpIcons

/** A page in the main menu, contributed by a plugin. */
class ExtPage(

    /** Unique id of the page. */
    val id: String,
    val title: String,
    val icon: ImageVector = LpIcons.grid,
    /** Which nav group the entry lands under. One of [ExtGroup.TOP],
     * [ExtGroup.SETTINGS], [ExtGroup.EXTRAS]. */
    val group: String = ExtGroup.TOP,
    /** Order within the group (low first). */
    val order: Int = 100,
    /** Small line under the title. */
    val sub: String = "",

    val content: @Composable ColumnScope.(EditionContext) -> Unit,
) {
    /**
     * Only the id is checked. A group outside the three ExtGroup constants, or a blank title,
     * still constructs.
     */
    init { checkId("page", id) }
}
