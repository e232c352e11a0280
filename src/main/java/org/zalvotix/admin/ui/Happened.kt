package org.zalvotix.admin.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * One thing that happened, for the board's recent list.
 */
class Happened(
    val at: Long,
    val icon: ImageVector,
    val tint: Color,
    val title: String,
    val line: String,
)
