package org.zalvotix.admin.app

/**
 * Order matters: current takes the first WORKING step and the last DONE one.
 */
class TidyRun(
    val steps: List<Pair<String, TidyStepState>>,
    val finished: Boolean = false,
    val freed: Long = 0,
    val kept: String = "",
    val failure: String? = null,
) {
    /** The step being worked on, else the last one done, else "Starting". */
    val current: String
        get() = steps.firstOrNull { it.second == TidyStepState.WORKING }?.first
            ?: steps.lastOrNull { it.second == TidyStepState.DONE }?.first
            ?: "Starting"
}
