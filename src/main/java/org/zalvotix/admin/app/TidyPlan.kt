package org.zalvotix.admin.app

/**
 * For example, copies 10 and after 3 give removes 7.
 */
class TidyPlan(
    val copies: Int,
    val after: Int,
    val freesBytes: Long,
    val keptFrom: Long,
    val estimate: Boolean,
) {
    /** Copies the plan removes, never below 0. */
    val removes: Int get() = (copies - after).coerceAtLeast(0)
}
