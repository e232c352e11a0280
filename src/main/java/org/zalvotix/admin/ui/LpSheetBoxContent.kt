/*
 * Picks the sheet's layout from the width its BoxWithConstraints parent allows, then hands every
 * argument on to LpSheetBody. The box scope itself goes along as box, and narrow is the negation
 * of the width test, so the body can place itself against the same constraints. All arguments are
 * held unchanged from construction and read again on every recomposition.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

/**
 * Carries the sheet's arguments into the BoxWithConstraints content, where the available width is
 * known.
 */
internal class LpSheetBoxContent(
    private val onBack: () -> Unit,
    private val footer: @Composable () -> Unit,
    private val lead: @Composable () -> Unit,
    private val icon: ImageVector,
    private val actions: @Composable RowScope.() -> Unit,
    private val onClose: () -> Unit,
    private val title: String,
    private val sub: String,
    private val content: @Composable ColumnScope.() -> Unit,
) {
    /**
     * Must run with a BoxWithConstraintsScope receiver, since maxWidth is read from it.
     */
    @Composable
    operator fun BoxWithConstraintsScope.invoke() {
        // Below 600dp only the top corners are rounded (24dp); wider, the
        // sheet is a card rounded on all four corners (20dp).
        val wide = maxWidth >= 600.dp
        // The boundary is inclusive: a maxWidth of 600dp counts as wide, while 599dp counts as
        // narrow.
        val shape = if (wide) RoundedCornerShape(20.dp)
        else RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp)
        // One scroll state for the whole sheet body.
        val scroll = rememberScrollState()
        // Children default to the sheet's ink color rather than whatever
        // content color the host provided.
        CompositionLocalProvider(
            LocalContentColor provides Lp.ink,
        ) {
            // Here this@invoke is the BoxWithConstraintsScope receiver, not the
            // CompositionLocalProvider lambda.
            LpSheetBody(
                box = this@invoke,
                narrow = !wide,
                shape = shape,
                onBack = onBack,
                footer = footer,
                lead = lead,
                icon = icon,
                actions = actions,
                onClose = onClose,
                title = title,
                sub = sub,
                scroll = scroll,
                content = content,
            )
        }
    }
}
