package org.zalvotix.admin.ui

/** The dashboard's block order and the column each block sits in (anything
 *  missing is column 0), with the edits that rearrange them. */
class DashPlan(
    val order: List<String>,
    val cols: Map<String, Int>,
) {
    fun column(col: Int): List<String> = order.filter { (cols[it] ?: 0) == col }

    /** Swaps [key] with the block [delta] places away — counted within its own
     *  column when [wide], else in the whole order. Out of range leaves the plan
     *  as it is. */
    fun step(key: String, delta: Int, wide: Boolean): DashPlan {
        val lane = if (wide) column(cols[key] ?: 0) else order
        val mine = lane.indexOf(key)
        val peer = lane.getOrNull(mine + delta)?.takeIf { mine + delta >= 0 }
            ?: return this
        // The swap runs on the whole order. For example, order [a,b,c] with b in column 1, a wide
        // step of a by 1 gives [c,b,a], and b keeps its place.
        val next = order.toMutableList()
        val a = next.indexOf(key)
        val b = next.indexOf(peer)
        next[a] = peer
        next[b] = key
        return DashPlan(next, cols)
    }

    /** Moves [key] to just before (or, with [after], just after) [target]; when
     *  [wide], it also takes [target]'s column. */
    fun moveOnto(key: String, target: String, after: Boolean, wide: Boolean): DashPlan {
        if (key == target) return this
        val next = order.toMutableList()
        next.remove(key)
        // The index is taken after the removal, so it stays right whether key sat before or after
        // target.
        next.add(next.indexOf(target) + if (after) 1 else 0, key)
        // Narrow moves keep every column as it was.
        val crossed = if (wide) cols + (key to (cols[target] ?: 0)) else cols
        return DashPlan(next, crossed)
    }

    /** Moves [key] to the other of the two columns. */
    fun otherColumn(key: String): DashPlan =
        DashPlan(order, cols + (key to (1 - (cols[key] ?: 0))))
}
