/*
 * Lays out a card header in one measure pass. Intrinsic sizes are probed first to decide whether
 * "lp-web" children stay on the title row. The chosen right-side children are measured, and the
 * title gets the width they leave. On narrow widths an equal-column row is added underneath, and
 * placement then walks leftwards from the right edge.
 */
package org.zalvotix.admin.ui

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp

/**
 * The first child is the title. Children tagged `"lp-info"` and `"lp-web"` sit at the
 * right end of the title row; `"lp-web"` ones are left out when they would make the
 * title need more lines. All other children sit left of those on wide layouts and
 * fill an equal-width row below the title when the width is under 600dp.
 */
internal object CardTitleMeasurePolicy : MeasurePolicy {
    /**
     * Requires at least one child, since the first one is taken as the title; the reported width
     * is always constraints.maxWidth.
     */
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints
    ): MeasureResult {
        // Every top-row child is charged its width plus one gapPx, including the leftmost, so the
        // title always keeps one gap before them.
        val gapPx = 8.dp.roundToPx()
        val actionGap = 10.dp.roundToPx()
        val bottomGap = 6.dp.roundToPx()
        val mobile = constraints.maxWidth < 600.dp.roundToPx()

        val titleMeasurable = measurables.first()
        val rest = measurables.drop(1)
        val actions = rest.filter { it.layoutId == "lp-web" }
        val icons = rest.filter { it.layoutId != "lp-info" && it.layoutId != "lp-web" }

        // Example on mobile: maxWidth 400 with one info child of 40 and one web child of 60 gives
        // title widths 400 - 48 = 352 and 352 - 68 = 284; if the title needs two lines at 284 but
        // one at 352, the web children are dropped.
        val yieldWeb = actions.isNotEmpty() && run {
            val infoW = rest.filter { it.layoutId == "lp-info" }.sumOf { it.maxIntrinsicWidth(Constraints.Infinity) + gapPx }
            val iconsW = if (mobile) 0 else icons.sumOf { it.maxIntrinsicWidth(Constraints.Infinity) + gapPx }
            val actionsW = actions.sumOf { it.maxIntrinsicWidth(Constraints.Infinity) + gapPx }
            val titleWithoutWeb = titleMeasurable.minIntrinsicHeight(
                (constraints.maxWidth - infoW - iconsW).coerceAtLeast(0)
            )
            val titleWithWeb = titleMeasurable.minIntrinsicHeight(
                (constraints.maxWidth - infoW - actionsW - iconsW).coerceAtLeast(0)
            )
            titleWithWeb > titleWithoutWeb
        }

        // Keeps the declared child order, so info and web children interleave as given.
        val rightCarriers = rest.filter { it.layoutId == "lp-info" || (it.layoutId == "lp-web" && !yieldWeb) }
        val rightUnbounded = rightCarriers.map {
            it.measure(Constraints(maxWidth = constraints.maxWidth))
        }
        val iconsUnbounded = if (mobile) emptyList() else icons.map {
            it.measure(Constraints(maxWidth = constraints.maxWidth))
        }
        val wString = (rightUnbounded + iconsUnbounded).sumOf { it.width + gapPx }
        val title = titleMeasurable.measure(
            Constraints(maxWidth = (constraints.maxWidth - wString).coerceAtLeast(0))
        )
        val leftH = title.height
        val rightH = (rightUnbounded + iconsUnbounded).maxOfOrNull { it.height } ?: 0

        val icRow = if (mobile && icons.isNotEmpty()) {
            // Integer division: width 360 with three icons and 8px gaps gives (360 - 16) / 3 = 114
            // per column, and any remainder is left unused at the right.
            val col = ((constraints.maxWidth - gapPx * (icons.size - 1)) / icons.size).coerceAtLeast(0)
            icons.map { it.measure(Constraints(minWidth = col, maxWidth = col)) }
        } else emptyList()
        val lowerH = if (icRow.isEmpty()) 0 else icRow.maxOf { it.height } + actionGap

        // The top row is as tall as its tallest member; the icon row, when present, adds its own
        // height plus actionGap.
        val height = leftH.coerceAtLeast(rightH) + lowerH + bottomGap
        return layout(constraints.maxWidth, height) {
            title.placeRelative(0, (leftH.coerceAtLeast(rightH) - title.height) / 2)

            var right = constraints.maxWidth
            // Walks each list backwards from the right edge so children keep their declared
            // left-to-right order; the icon loop continues from where the right-side children
            // stopped.
            for (p in rightUnbounded.reversed()) {
                right -= p.width
                p.placeRelative(right, (leftH.coerceAtLeast(rightH) - p.height) / 2)
                right -= gapPx
            }
            for (p in iconsUnbounded.reversed()) {
                right -= p.width
                p.placeRelative(right, (leftH.coerceAtLeast(rightH) - p.height) / 2)
                right -= gapPx
            }
            var x = 0
            for (p in icRow) {
                p.placeRelative(x, leftH.coerceAtLeast(rightH) + actionGap)
                x += p.width + gapPx
            }
        }
    }
}
