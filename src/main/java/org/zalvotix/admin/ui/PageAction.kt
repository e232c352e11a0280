package org.zalvotix.admin.ui

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * A page-level action: label, icon and click handler, plus an optional
 * secondary link.
 */
class PageAction(
    val label: String,
    val icon: ImageVector?,
    val enabled: Boolean = true,
    /** An optional muted link printed under the label. */
    val second: Pair<String, () -> Unit>? = null,
    val onClick: () -> Unit,
) {
    /** True for the seconds that are drawn small. */
    val smallSecond get() = when (second?.first) {
        "Finish this later", "Not now", "Paste codes instead" -> true
        else -> false
    }
}
