package org.zalvotix.admin.domains

/**
 * Warnings and unchanged entries never affect canApply; only blockers and changes do.
 */
class Plan(
    val domain: String,
    val changes: List<Change>,
    val blockers: List<String>,
    val warnings: List<String>,
    val unchanged: List<String>,
    val basedOn: List<RRset>,
) {
    /** True when nothing blocks the plan and there is at least one change. */
    val canApply: Boolean get() = blockers.isEmpty() && changes.isNotEmpty()
}
