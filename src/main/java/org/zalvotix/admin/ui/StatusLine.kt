package org.zalvotix.admin.ui

import androidx.compose.ui.graphics.vector.ImageVector
import org.zalvotix.admin.app.ServerSection

/**
 * One status line: title, icon, summary and mark, with an optional reason
 * and the chips that go with it.
 */
class StatusLine(
    val title: String,
    val icon: ImageVector,
    val summary: String,
    val mark: Mark,
    val section: ServerSection,
    val why: String? = null,
    val chips: List<StatusChip> = emptyList(),
) {
    /** NONE means the line carries no judgment of its own. */
    enum class Mark { NONE, GOOD, LOOK, BAD }
}
