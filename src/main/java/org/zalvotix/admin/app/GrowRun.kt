/*
 * Snapshot of a disk grow run: its steps, whether it finished, and its result or failure text.
 */
package org.zalvotix.admin.app

class GrowRun(
    val steps: List<GrowStep>,
    val finished: Boolean = false,
    val result: DiskGrowResult? = null,
    val failure: String? = null,
) {
    /**
     * Takes the first working step's label, else the last done step's label, else Starting.
     */
    val current: String
        get() = steps.firstOrNull { it.state == GrowStepState.WORKING }?.label
            ?: steps.lastOrNull { it.state == GrowStepState.DONE }?.label
            ?: "Starting"

    val ok: Boolean get() = finished && failure == null
}
