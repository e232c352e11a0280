package org.zalvotix.admin.app

import org.zalvotix.admin.install.ActResult
import org.zalvotix.admin.install.Explain
import org.zalvotix.admin.install.InstallStep
import org.zalvotix.admin.install.StepChoice
import org.zalvotix.admin.install.StepCtx
import org.zalvotix.admin.install.StepStatus
import org.zalvotix.admin.install.Verified
import org.zalvotix.admin.model.ServerMove

/**
 * A move step with a handle on the hub that holds the moves - the same catalog types installer
 * steps are, so the shared outline has one vocabulary for both.
 */
abstract class MoveStep(
    protected val hub: ServerMoveHub,
    override val id: String,
    override val title: String,
    val group: String,
) : InstallStep {
    open val oneWay: Boolean = true
    open val destructive: Boolean = false
    open val rerunnable: Boolean = false
    open val erases: Boolean = false
    open val observes: Boolean = false
    open val asksFirst: Boolean = false
    open val endsStage: Int? = null
    open val doing: String? = null

    /** Whether the step applies to this move. */
    open fun applies(m: ServerMove): Boolean = true

    /**
     * The context must be a ProcessCtx whose pid names a move the hub holds; otherwise this
     * throws.
     */
    protected fun mv(x: StepCtx): ServerMove = hub.get((x as ProcessCtx).pid) ?: error("no such move")

    /**
     * Unlike mv, a move the hub no longer holds makes the step not apply instead of throwing.
     */
    override fun applies(x: StepCtx): Boolean = hub.get((x as ProcessCtx).pid)?.let { applies(it) } ?: false

    /** Confirms the step took; by default, whether [done] reads true. */
    open suspend fun check(m: ServerMove): Verified = Verified(done(m))

    /** Whether the move's state shows this step finished. */
    abstract fun done(m: ServerMove): Boolean
    open fun resultLine(m: ServerMove): String = ""

    open fun unfinished(m: ServerMove): Boolean = false

    abstract val does: String
    open fun confirmText(m: ServerMove): String? = null
    open fun manualCmd(m: ServerMove): ManualCmd? = null

    abstract suspend fun run(m: ServerMove): ServerMove

    /** Marks the step as done without running it; by default the move is left as it is. */
    open suspend fun markDone(m: ServerMove): ServerMove = m

    /**
     * Status comes only from done; resultLine is shown only once the step is done.
     */
    override fun detect(x: StepCtx): StepStatus {
        val m = mv(x)
        return if (done(m)) StepStatus.Done(resultLine(m)) else StepStatus.ToDo
    }

    override fun explain(x: StepCtx) = Explain(title, does)

    /** A command a person can run by hand, if the step has one. */
    override fun manual(x: StepCtx): List<String> = manualCmd(mv(x))?.let { listOf(it.command) } ?: emptyList()

    /**
     * By default check just rereads done on the current move.
     */
    override suspend fun verify(x: StepCtx): Verified = check(mv(x))

    /**
     * Only ServerMoveHub.Stop becomes a failed result; any other exception, including a missing
     * move, propagates. The result line is read from the move that run returns.
     */
    override suspend fun act(x: StepCtx, choice: StepChoice, progress: (String) -> Unit): ActResult = try {
        ActResult.Ok(resultLine(run(mv(x))))
    } catch (stop: ServerMoveHub.Stop) {
        ActResult.Failed(stop.text)
    }

    /** Move steps are never optional. */
    override fun optional(x: StepCtx): Boolean = false
}
