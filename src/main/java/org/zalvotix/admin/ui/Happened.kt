package org.zalvotix.admin.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * The constructor is private, so only code inside this class creates instances.
 */
class Happened private constructor(
    val at: Long,
    val icon: ImageVector,
    val tint: Color,
    val title: String,
    val line: String,
)
