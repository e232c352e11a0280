package org.zalvotix.admin.install

/**
 * One part of setting a server up.
 */
interface InstallStep {

    /**
     * Implementations use this as the key when storing choices and in a server's madeHere.
     */
    val id: String

    val title: String

    /** The title to show it under, which may depend on what the machine is for. */
    fun titleFor(x: StepCtx, st: StepStatus): String = title

    /** What skipping it leaves as it is, or null when there is nothing to say. */
    fun skipNote(x: StepCtx): String? = null

    /** The part's current state, found without acting. */
    fun detect(x: StepCtx): StepStatus

    /** Whether the part may be skipped. */
    fun optional(x: StepCtx): Boolean

    /** Whether it counts toward what is left to do; by default only required parts do. */
    fun counts(x: StepCtx): Boolean = !optional(x)

    /** Whether it is needed on this server at all, given the setup path and what is already known. */
    fun applies(x: StepCtx): Boolean

    /** The wording shown when offering this part. */
    fun explain(x: StepCtx): Explain

    /** Things to do by hand, one per entry. */
    fun manual(x: StepCtx): List<String> = emptyList()

    /** A choice to carry out without asking, or null. */
    fun autoFix(x: StepCtx, st: StepStatus): StepChoice? = null

    /** Carries it out, reporting progress as it goes. */
    suspend fun act(x: StepCtx, choice: StepChoice, progress: (String) -> Unit = {}): ActResult

    /** Checks the result after acting. */
    suspend fun verify(x: StepCtx): Verified
}
