package org.zalvotix.admin.app

/** A titled group of steps with its progress. */
class GroupView(
    val title: String,
    val steps: List<StepView>,
) {
    val done: Int get() = steps.count { it.state == ProcState.DONE }

    /**
     * Null when every step is done or there are none.
     */
    val current: StepView? get() = steps.firstOrNull { it.state != ProcState.DONE }
}
