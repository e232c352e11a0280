package org.zalvotix.admin.app

import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server

/** Runs the planned repair steps for one server in turn, showing each
 *  step's state. If every step answered, the hub probes the server
 *  again until it is online or the retry budget runs out, instead of
 *  marking the repair done on the steps alone. */
internal suspend fun GetBackInHub.fixServer(plan: List<FixKind>, srv: Server) {
    // The finally block runs on every return, failure and cancellation. Steps and failure are
    // kept, so the result stays on screen.
    try {
        var i = 0
        for (plannedFix in plan) {
            val stepIndex = i
            i = i + 1
            val serverId: String = srv.id
            // Earlier steps show their done label as OK. This step and later ones still show their
            // doing label.
            val stepLabels: List<FixStep> = plan.mapIndexed { k, f ->
                FixStep(if (k < stepIndex) f.done else f.doing, if (k < stepIndex) {
                    LineState.OK
                } else {
                    LineState.WAIT
                })
            } + FixStep("Checking you can sign in", LineState.WAIT)
            steps[serverId] = stepLabels
            // Leaves room for the sign-in line: with 3 steps, step 1 shows 1*100/4+5 = 30 percent.
            percent[serverId] = stepIndex * 100 / (plan.size + 1) + 5
            // Runs on c.scope, not this coroutine, so the timeout below does not stop it by
            // itself.
            val actionStep = c.scope.async(c.p.io) {
                fixWork(this@fixServer, srv, plannedFix)
            }
            /** NET_SILENT steps get three times the step limit. */
            val budget = if (plannedFix == FixKind.NET_SILENT) stepLimitMs * 3 else stepLimitMs
            // A null here means the step finished without error, or time ran out; isCompleted
            // tells them apart. A returned string is the step's own failure message.
            val outcome = withTimeoutOrNull(budget) { actionStep.await() }
                ?: if (actionStep.isCompleted) null else {
                    /** Time ran out while the step was still running: stop it. */ actionStep.cancel()
                    "${srv.name} didn't answer in time. The step was stopped. " + "Pair again with a code."
                }
            c.p.log("backin fix ${plannedFix.name} -> ${if (outcome == null) "ok" else "stopped"}")
            if (outcome != null) {
                failure[srv.id] = outcome
                percent[srv.id] = 100
                // The failing step is BAD, and the sign-in line is never checked.
                steps[srv.id] = plan.mapIndexed { k, f ->
                    FixStep(if (k < stepIndex) f.done else f.doing, if (k < stepIndex) {
                        LineState.OK
                    } else if (k == stepIndex) {
                        LineState.BAD
                    } else {
                        LineState.WAIT
                    })
                } + FixStep("Checking you can sign in", LineState.WAIT)
                /** Engine and network-off steps don't ask for a new code. */
                if (plannedFix != FixKind.ENGINE_BLOCKED && plannedFix != FixKind.ENGINE_ALLOW && plannedFix != FixKind.NET_OFF) askCode[srv.id] =
                    true
                return
            }
        }
        /** Every step answered; the sign-in check is still pending. */
        run {
            val serverId: String = srv.id
            val stepLabels: List<FixStep> =
                plan.map { f -> FixStep(f.done, LineState.OK) } + FixStep("Checking you can sign in", LineState.WAIT)
            steps[serverId] = stepLabels
            percent[serverId] = 90
        }
        /** Probe the server until it is online, waiting two seconds between tries. */ var elapsed = 0
        // elapsed grows by 2,000 per round whatever the probe actually took, so there are at most
        // 13 probes.
        while (elapsed <= 24_000) {
            val freshReach = withContext(c.p.io) { fixProbe(this@fixServer, srv) }
            if (freshReach == Reach.ONLINE) {
                c.reach[srv.id] = Reach.ONLINE
                run {
                    val serverId: String = srv.id
                    val stepLabels: List<FixStep> =
                        plan.map { f -> FixStep(f.done, LineState.OK) } + FixStep("Signed in", LineState.OK)
                    steps[serverId] = stepLabels
                    percent[serverId] = 100
                }
                c.pair.load(srv)
                return
            }
            /** Not online yet: wait two seconds before the next probe. */
            withContext(c.p.io) {
                waitBeforeProbe(this@fixServer)
            }
            elapsed += 2_000
        }
        /** Every step answered, but the server never came online. */
        val fixedLabels: List<FixStep> = plan.map { f -> FixStep(f.done, LineState.OK) } + FixStep("Checking you can sign in", LineState.BAD)
        steps[srv.id] = fixedLabels
        failure[srv.id] =
            "The private network is ready, but ${srv.name} hasn't answered yet. " + "Check again in a moment."
    } finally {
        fixing.remove(srv.id)
        percent.remove(srv.id)
        facts.remove(srv.id)
        /** Clear the fix state, then look at the server again and recheck it. */
        look(srv)
        c.checkOne(srv)
    }
}
