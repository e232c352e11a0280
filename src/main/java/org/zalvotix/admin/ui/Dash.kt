/*
 * Works out which dashboard blocks appear, in what order and in which column, by layering user
 * settings over built-in defaults. fullOrder normalizes a stored order, plan narrows it to
 * applicable blocks, and merge writes a reordered subset back into the slots it held.
 */
package org.zalvotix.admin.ui

import org.zalvotix.admin.model.Settings

object Dash {
    const val BLOCKS = "blocks"
    const val CHIPS = "chips"

    val DEFAULT_ORDER = listOf("apps", "details", "resources", "security", "backups", "links")
    val DEFAULT_COL: Map<String, Int> = mapOf(
        "apps" to 0, "details" to 0, "backups" to 0,
        "resources" to 1, "security" to 1, "links" to 1,
    )

    /** Stored order (deduped, known blocks only) followed by every default block not yet seen. */
    fun fullOrder(stored: List<String>): List<String> {
        val known = stored.distinct().filter { it in DEFAULT_ORDER }
        // Stored ["links","apps"] gives
        // ["links","apps","details","resources","security","backups"].
        return known + DEFAULT_ORDER.filter { it !in stored }
    }

    fun plan(applicable: List<String>, st: Settings): DashPlan {
        // Applicable blocks missing from the defaults are appended after the known ones.
        val order = fullOrder(st.dashOrder).filter { it in applicable } +
            applicable.filter { it !in fullOrder(st.dashOrder) }
        // A column comes from the settings first, then the default map, and otherwise 0.
        val cols = order.associateWith { st.dashCols[it] ?: DEFAULT_COL[it] ?: 0 }
        return DashPlan(order, cols)
    }

    /** New (possibly partial, user-presented) order placed back into the stored slots. */
    fun merge(stored: List<String>, newOrder: List<String>): List<String> {
        val full = fullOrder(stored).toMutableList()
        val idx = full.indices.filter { full[it] in newOrder }
        val placed = newOrder.filter { it in full }
        // With full [apps,details,resources,…] and newOrder [resources,apps], slots 0 and 2
        // receive resources and apps, and details stays put.
        idx.forEachIndexed { k, i -> full[i] = placed[k] }
        return full
    }
}
