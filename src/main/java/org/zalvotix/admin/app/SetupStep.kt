package org.zalvotix.admin.app

/**
 * A setup walk-through step.
 *
 * [state] is the step's current state; [auto], when present, runs the step
 * automatically and returns a result message.
 */
class SetupStep(
    val id: String,
    val title: String,
    val detail: String,
    val state: StepState,
    val actions: List<CheckAction> = emptyList(),
    val canSkip: Boolean = true,
    val risky: Boolean = false,
    val auto: (suspend () -> String?)? = null,
)
