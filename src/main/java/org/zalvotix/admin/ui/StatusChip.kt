package org.zalvotix.admin.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import org.zalvotix.admin.app.ServerSection

/**
 * One chip under a status line: an optional icon and a short text, with
 * optional places it opens, a target, or a value to copy.
 */
class StatusChip(
    val text: String,
    val icon: ImageVector?,
    val tint: Color,
    val toUptime: Boolean = false,
    val opens: ServerSection? = null,
    val target: ChipTarget? = null,
    val copy: String? = null,
    val quiet: Boolean = false,
    val label: String? = null,
    val value: String? = null,
    val toServer: String? = null,
    /** Drawn as an outline rather than filled. */
    val unfilled: Boolean = false,
)
