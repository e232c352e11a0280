package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * One module's block on the dashboard: its key, icon, title and status chips,
 * plus the optional reason, mark, actions and live content it brings along.
 */
class DashBlock(
    /** The module's key on the dashboard. */
    val key: String,
    val icon: ImageVector,
    val title: String,
    val chips: List<StatusChip>,
    /** Plain summary line. */
    val summary: String = "",
    /** The reason given by [problem]; null falls back to the first troubled
     *  chip's text, then to [summary]. */
    val why: String? = null,
    /** A mark for the block beyond what its chip colours say. */
    val mark: StatusLine.Mark = StatusLine.Mark.NONE,
    /** Opens the module's screen; null → not tappable. */
    val open: (() -> Unit)? = null,
    /** The action for a tapped chip, or null when that chip does nothing. */
    val tap: (StatusChip) -> (() -> Unit)? = { null },
    /** Extra live content drawn with the block, or null. */
    val extra: (@Composable () -> Unit)? = null,
    /** Further click targets for the block. */
    val tail: List<ChipTarget> = emptyList(),
) {
    /** The block's problem line, or null when nothing needs attention. There is
     *  a problem when a chip ranks 1 or lower, or the mark is BAD or LOOK; the
     *  line is [why], else that chip's text, else [summary], if not blank. */
    fun problem(): String? {
        // The first chip, in byChipColour's order, whose rank is 1 or lower; that chip's text is
        // the fallback line.
        val chip = chips.byChipColour { it.tint }
            .firstOrNull { chipRank(it.tint) <= 1 }
        if (chip != null || mark == StatusLine.Mark.BAD || mark == StatusLine.Mark.LOOK) {
            // Only null passes to the next choice, so a blank why hides the chip text and summary.
            val line = why ?: chip?.text ?: summary
            // A block with a problem but only blank text still returns null, so it shows no
            // problem line.
            if (line.isNotBlank()) return line
        }
        return null
    }

    /** True for a BAD mark or any chip of rank 0. */
    fun urgent(): Boolean =
        mark == StatusLine.Mark.BAD ||
            chips.any { chipRank(it.tint) == 0 }
}
