package org.zalvotix.admin.api

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector

import org.zalvotix.admin.ui.LpIcons

/**
 * A section in Settings, contributed by a plugin: own card with title
 * and content. Distinct from [ExtPage]: that's a page in the main menu,
 * this a card inside Settings.
 */
class ExtSettingsSection(

    val id: String,
    val title: String,
    val icon: ImageVector = LpIcons.gear,
    /** Nav group like [ExtPage]. */
    val group: String = ExtGroup.EXTRAS,
    /** Order within the group. */
    val order: Int = 100,
    /** Optional status line shown beside the section header — null when
     * there's nothing to show. */
    val statusLine: (EditionContext) -> String? = { null },

    val content: @Composable ColumnScope.(EditionContext) -> Unit,
) {
    // Only the id is checked. statusLine may return null for no status; the default always returns
    // null.
    init { checkId("settings section", id) }
}
