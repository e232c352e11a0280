package org.zalvotix.admin.app

/**
 * The grouped checklist: the steps split by state ("open", "done", "skipped"),
 * the number left to do, and the badge. When [known] is false no badge is shown.
 */
class SetupView(
    val steps: List<SetupStep>,
    val known: Boolean,
) {
    val open: List<SetupStep> get() = steps.filter { it.state == StepState.OPEN }
    /**
     * Refiltered on every read; three open steps give 3.
     */
    val left: Int get() = open.size

    val done: List<SetupStep> get() = steps.filter { it.state == StepState.DONE }
    val skipped: List<SetupStep> get() = steps.filter { it.state == StepState.SKIPPED }

    /**
     * No badge while unknown; otherwise the count of open steps, or done when
     * nothing is left.
     */
    val badge: Badge
        get() = when {
            // Checked first, so while unknown no badge shows even when steps are open.
            !known -> Badge.None
            left > 0 -> Badge.Left(left)
            else -> Badge.Done
        }
}
