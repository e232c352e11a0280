package org.zalvotix.admin.api

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import org.zalvotix.admin.ui.CardTitle
import org.zalvotix.admin.ui.LpCard
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.NavRow
import org.zalvotix.admin.ui.SRow
import org.zalvotix.admin.ui.Tag
import org.zalvotix.admin.ui.extToneColor

// ═══════════════════════════════════════════════════════════════════
// EditionKit — the Compose components an edition builds its UI from.
// Edition-facing, so names don't start with "Lp"; the handful of LP
// primitives reused are imported.
// ═══════════════════════════════════════════════════════════════════

/** A titled card an edition groups content in — optionally with a header line. */
@Composable
fun EditionCard(
    title: String? = null,
    icon: ImageVector = LpIcons.grid,
    sub: String? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    LpCard {
        // The header is drawn only when a title is given, so icon and sub are ignored without one.
        if (title != null) CardTitle(icon = icon, title = title, sub = sub)
        content()
    }
}

/** A row with an icon, title and optional caption; tappable when [onClick] is given. */
@Composable
fun EditionRow(icon: ImageVector, title: String, sub: String? = null, first: Boolean = false, onClick: (() -> Unit)? = null) {
    // Passing onClick is what makes the row tappable; without it the same fields render as a plain
    // row.
    if (onClick != null) NavRow(icon, title, sub, onClick, highlighted = first)
    else SRow(icon, title, sub, first)   // display-only row
}

/** A small tone pill for status an edition shows. */
@Composable
fun EditionTag(text: String, tone: ExtTone = ExtTone.INFO) {
    // The tone is turned into a colour here, so editions pass only ExtTone and never a raw colour.
    Tag(text, extToneColor(tone))
}
