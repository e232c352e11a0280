package org.zalvotix.admin.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import org.zalvotix.admin.model.Server

/** One line on the home screen: something on one of your servers that wants a human hand.
 * [button] may be `null`. [count] is how many things the row stands for, 1 by default. */
class NeedRow(
    val server: Server,
    /** Identifies the row. */
    val key: String,
    val icon: ImageVector,
    /** The row's accent colour. */
    val tint: Color,
    val title: String,
    val button: String?,
    val detail: String? = null,
    val count: Int = 1,
    val go: () -> Unit,
)
