package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * The shared body of a [PageRow]: the lead slot, a title + faint second line,
 * the tag chips (unless [beside] is set), and a trailing [chip].
 */
@Composable
internal fun PageRowBody(
    lead: (@Composable () -> Unit)?,
    icon: ImageVector,
    tone: TileTone,
    title: String,
    line: String?,
    tags: List<Pair<String, Color>>,
    beside: Boolean,
    chip: @Composable () -> Unit
) {
    RowLayout(
        false,
        true,
        { PageRowBodyLead(lead, icon, tone) },
        { PageRowBodyColumn(title, line, tags, beside) },
        chip
    )
}

/** The caller's slot, else a [TileIcon]. */
@Composable
private fun PageRowBodyLead(
    lead: (@Composable () -> Unit)?,
    icon: ImageVector,
    tone: TileTone
) {
    // A non-null lead replaces the tile icon entirely, so icon and tone are then ignored; they
    // stay required so the fallback always has something to draw.
    if (lead != null) lead() else TileIcon(icon, tone)
}
