package org.zalvotix.admin.install

/**
 * A step whose status comes from [look]. A to-do on an optional step,
 * or a found status, reads as skipped once the user skipped the step.
 */
abstract class Step : InstallStep {
    override fun detect(x: StepCtx): StepStatus = look(x).let {
        if ((it is StepStatus.ToDo && optional(x) || it is StepStatus.Found) && x.skipped(id)) StepStatus.Skipped
        else it
    }
    /** What the machine says right now, before skips are applied. */
    abstract fun look(x: StepCtx): StepStatus
    /** Whether a to-do on this step may be skipped. */
    override fun optional(x: StepCtx) = false
}
