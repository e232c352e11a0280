package org.zalvotix.admin.app

/** A process broken into groups, each holding its steps in order. */
class ProcessView(val groups: List<GroupView>, val paused: Boolean) {

    val all: List<StepView> get() = groups.flatMap { it.steps }
    val total get() = all.size

    /** The first step not yet done, or null when every step is done. */
    val current: StepView? get() = all.firstOrNull { it.state != ProcState.DONE }

    /** The current step's number, or the total when every step is done. */
    val position: Int get() = current?.number ?: total
}
