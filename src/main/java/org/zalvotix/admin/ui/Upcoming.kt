/*
 * Holds one upcoming item for display: its time, server, icon and tint, three text forms, and an
 * action.
 */
package org.zalvotix.admin.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import org.zalvotix.admin.model.Server

class Upcoming(
    val at: Long,
    val server: Server,
    val icon: ImageVector,
    val tint: Color,
    val title: String,
    val line: String,
    val short: String,
    val go: () -> Unit,
)
