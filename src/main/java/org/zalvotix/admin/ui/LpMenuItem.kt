package org.zalvotix.admin.ui

import androidx.compose.ui.graphics.vector.ImageVector

/** One menu entry, with an optional icon and hint. [enabled] is false for an
 *  entry that cannot be used yet. */
class LpMenuItem(
    val label: String,
    val icon: ImageVector? = null,
    val hint: String = "",
    val enabled: Boolean = true,
    val onClick: () -> Unit = {},
)
