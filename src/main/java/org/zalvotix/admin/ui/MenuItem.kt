package org.zalvotix.admin.ui

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * One menu entry. [go] runs its action. Unless set, an item is enabled and not marked as danger.
 */
class MenuItem(
    val icon: ImageVector,
    val text: String,
    /** A short line under the text. */
    val line: String? = null,

    val danger: Boolean = false,
    /** Whether the item can be used. */
    val enabled: Boolean = true,
    val go: () -> Unit,
)
