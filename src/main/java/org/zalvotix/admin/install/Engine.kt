package org.zalvotix.admin.install

import org.zalvotix.admin.model.Reach

object Engine {
    /**
     * The automatic choice for a step in AUTO mode that is to do or wrong;
     * null otherwise.
     */
    fun autoFor(step: InstallStep, x: StepCtx, st: StepStatus = step.detect(x)): StepChoice? {
        // Only AUTO mode gets an automatic choice, whatever the status.
        if (x.mode(step.id) != StepMode.AUTO) return null
        return if (st is StepStatus.ToDo || st is StepStatus.Wrong) {
            step.autoFix(x, st)
        } else {
            null
        }
    }

    /**
     * Whether the step may be skipped: never when done; otherwise when it is
     * optional, when something was found, or when it is skipped and optional.
     */
    fun canSkip(step: InstallStep, x: StepCtx): Boolean {
        // A done step can never be skipped, even when optional.
        if (step.detect(x) is StepStatus.Done) return false
        return step.optional(x) || step.detect(x).let {
            it is StepStatus.Found || (it is StepStatus.Skipped && step.optional(x))
        }
    }

    /**
     * Records the skip when the step is optional and to do, or when something
     * was found. Returns whether it was skipped.
     */
    fun skip(step: InstallStep, x: StepCtx): Boolean {
        val status = step.detect(x)
        val allowed = (step.optional(x) && status is StepStatus.ToDo) ||
            status is StepStatus.Found
        if (allowed) x.skip(step.id)
        return allowed
    }

    /** The steps that apply, in setup order, each with its detected status. */
    fun listFor(x: StepCtx): List<Pair<InstallStep, StepStatus>> =
        Steps.setupOrder.filter { it.applies(x) }.map { step -> step to step.detect(x) }

    /** How many applying steps, outside [except], are still unfinished and settled. */
    fun left(x: StepCtx, except: Set<String> = emptySet()) =
        listFor(x).count { (s, st) ->
            s.id !in except &&
                (
                    (st is StepStatus.ToDo && s.counts(x)) ||
                    st is StepStatus.Wrong
                ) &&
                settled(x, s.id)
        }

    /** Whether the step's check counts; always true without a server. */
    fun settled(x: StepCtx, stepId: String): Boolean {
        // Without a server there is nothing to check, so every step counts as settled.
        val server = x.server ?: return true
        return StepCheck.counts(x.c, server, stepId)
    }

    /** Whether any applying step of the server is being checked right now. */
    fun anyChecking(x: StepCtx): Boolean {
        val server = x.server ?: return false
        // Covers only steps that apply; detect runs for each, but only the check phase matters.
        return listFor(x).any { (step, _) ->
            StepCheck.phase(x.c, server, step.id) == CheckPhase.CHECKING
        }
    }

    /**
     * Whether the server's state is known: not for a paired member; yes for
     * an unpaired server without host or ssh alias; otherwise when it has
     * answered, is waiting to be unlocked, or is known to be unreachable.
     */
    fun known(x: StepCtx): Boolean {
        val s = x.server ?: return false
        if (s.paired?.isMember == true) return false
        // Nothing to contact, so there is no state to wait for.
        if (s.paired == null && s.host.isBlank() && s.sshAlias.isNullOrBlank()) return true
        val reach = x.c.reach[s.id]
        // Any other reach, including none recorded yet, means the state is not known.
        return reach == Reach.ONLINE ||
            reach == Reach.WAITING_UNLOCK ||
            reach == Reach.UNREACHABLE
    }
}
