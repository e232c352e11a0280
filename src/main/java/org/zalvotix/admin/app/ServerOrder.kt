package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server

/**
 * Pure math behind drag-to-reorder: where a lifted card lands and
 * how the cards under it make room. Indices are positions in the
 * visible order; heights is every card's measured height, and both
 * are assumed to describe the same cards in the same order.
 */
object ServerOrder {

    /**
     * Where a card held at [from] should land after being dragged
     * [dy] from where it started. Cards are counted by which half
     * they cover, ignoring the one being dragged, which keeps the
     * target steady while it passes over other cards and makes it
     * jump exactly as each boundary is crossed.
     */
    fun targetIndex(heights: List<Int>, gap: Float, from: Int, dy: Float): Int {
        if (from !in heights.indices) return from
        var top = 0f
        // Centers run down the stacked cards, each gap added after the card; heights [40, 60] with
        // gap 8 give centers 20 and 78.
        val centers = heights.map { h -> (top + h / 2f).also { top += h + gap } }
        val held = centers[from] + dy
        var target = 0
        // The target is the count of other cards whose center lies above the held point; card 0
        // dragged by 60 sits at 80, past 78, so it lands at 1.
        heights.indices.forEach { i ->
            if (i != from && centers[i] < held) target++
        }
        return target
    }

    /**
     * How far card [i] should slide while a drag runs, in the same
     * units as the heights. Cards step over the lifted card's full
     * slot, its height plus a gap, toward the space it left.
     */
    fun shift(heights: List<Int>, gap: Float, from: Int, to: Int, i: Int): Float {
        if (i == from || from !in heights.indices) return 0f
        val slot = heights[from] + gap
        return when {
            // Moving down, the cards from just below the origin through the target slide up one
            // slot; moving up, the cards from the target down to just above the origin slide down.
            from < to && i in (from + 1)..to -> -slot
            from > to && i in to until from -> slot
            else -> 0f
        }
    }

    /**
     * The whole list with the card named [id] moved to [to] among
     * the visible ones, without disturbing anyone hidden by a label
     * filter. Those keep their own slots, so the visible cards take
     * whatever is left over and flow into them, the same set of
     * slots occupied either way.
     */
    fun move(all: List<Server>, visible: List<String>, id: String, to: Int): List<Server> {
        if (id !in visible) return all
        val reordered = visible.filter { it != id }.toMutableList()
            .apply { add(to.coerceIn(0, size), id) }
        val byId = all.associateBy { it.id }
        var seen = 0
        // Each visible slot, in order, takes the next reordered id; getValue throws if a visible
        // id has no server in all.
        return all.map { s -> if (s.id in visible) byId.getValue(reordered[seen++]) else s }
    }
}
