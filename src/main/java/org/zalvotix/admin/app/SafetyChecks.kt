package org.zalvotix.admin.app

import org.zalvotix.admin.install.HardenStep
import org.zalvotix.admin.install.InstallStep
import org.zalvotix.admin.install.RootLogin
import org.zalvotix.admin.install.ServerChecks
import org.zalvotix.admin.install.StepChoice
import org.zalvotix.admin.install.StepCtx
import org.zalvotix.admin.install.StepMode
import org.zalvotix.admin.install.StepStatus
import org.zalvotix.admin.model.Server

/** The logic behind a server's safety list. */
object SafetyChecks {

    /** Checks that can never be allowed (marked accepted). */
    private val riskIds = setOf("unlocksaved", "lpready")

    fun whatItChecks(id: String): String = when (id) {
        "vpnsaved" -> "That each device's private network settings are kept on this device, so a device can be set up again."
        "unlocksaved" -> "That the disk password is kept in LibreVault, so the server can be unlocked after a restart."
        "keyhygiene" -> "Which keys can log in to this server, and that each one is known."
        "dnsrecords" -> "That the server's web addresses point at it and their records are right."
        "lpready" -> "That ZalvoTix is installed on this server and paired with this app."
        else -> "Part of how this server is kept safe."
    }

    /**
     * A finding reported by the check takes precedence over the default text.
     */
    fun whatIsWrong(r: SafetyRow): String = r.finding ?: when (r.step.id) {
        "vpnsaved" -> "Some devices' settings aren't kept on this device yet."
        "unlocksaved" -> "The disk password isn't kept in LibreVault yet."
        "keyhygiene" -> "This device has no key of its own on the server yet."
        "dnsrecords" -> "Some records the server needs are missing."
        "lpready" -> "ZalvoTix isn't set up on this server yet."
        else -> "It isn't set up yet."
    }

    fun whatFixDoes(id: String): String = when (id) {
        "vpnsaved" -> "Opens the devices list, where each device's settings are kept on this device."
        "unlocksaved" -> "Asks for the disk password once, checks it against the server without restarting it, and hands it to LibreVault."
        "keyhygiene" -> "Gives this device its own key and lists the keys nobody knows. Nothing is removed without your yes."
        "dnsrecords" -> "Opens the web address page, where the missing records are added through your DNS company."
        "lpready" -> "Opens Setup on this server at the step that is still to do (and pairs this app first, if it isn't paired yet)."
        else -> "Opens the step that sets it up."
    }

    /** false when the answer hasn't been brought up to date on this server yet */
    fun checked(x: StepCtx, step: InstallStep): Boolean {
        // With no server, every check counts as unchecked.
        val server = x.server ?: return false
        return when (step.id) {
            "vpnsaved" -> true
            "unlocksaved" -> x.c.secretsAvailable
            "keyhygiene" -> x.c.bank.findings(server) != null
            "dnsrecords" -> x.c.dnsWanted.rows[server.id] != null
            else -> true
        }
    }

    /** Only a Found or Wrong answer on a check outside [riskIds] can be allowed. */
    fun canAllow(step: InstallStep, st: StepStatus) =
        step.id !in riskIds && (st is StepStatus.Found || st is StepStatus.Wrong)

    /** What an allow was recorded against, so it lapses when the finding changes. */
    private fun sig(st: StepStatus): String = when (st) {
        is StepStatus.Wrong -> st.what
        is StepStatus.Found -> st.what
        else -> ""
    }

    /**
     * For example, "keyhygiene" is stored under "allow:keyhygiene".
     */
    private fun key(id: String) = "allow:$id"

    fun allowedAt(x: StepCtx, step: InstallStep, st: StepStatus): Long? {
        val v = x.chosen(key(step.id)) ?: return null
        val at = v.substringBefore('|').toLongOrNull() ?: return null
        // An allow counts only while the stored finding text still matches. An empty signature
        // never matches, so only Found or Wrong answers can be allowed. Example: "123|two keys
        // unknown" gives 123 until the finding text changes.
        return if (v.substringAfter('|') == sig(st) && sig(st).isNotEmpty()) at else null
    }

    fun allow(x: StepCtx, step: InstallStep, st: StepStatus) {
        // Risk checks, and answers other than Found or Wrong, are never recorded.
        if (!canAllow(step, st)) return
        // Stored as "time|finding". The time is read back up to the first '|', and everything
        // after that '|' is the finding.
        x.choose(key(step.id), "${x.c.p.now()}|${sig(st)}")
    }

    /**
     * This removes the recorded allow whatever finding it was made against.
     */
    fun undo(x: StepCtx, step: InstallStep) = x.forgetChoice(key(step.id))

    fun of(c: Controller, s: Server): SafetySummary {
        val ctx = c.installer.ctxFor(s)
        return SafetySummary(ServerChecks.listFor(ctx).map { (step, st) ->
            SafetyRow(step, st, checked(ctx, step), allowedAt(ctx, step, st), step.counts(ctx))
        })
    }

    /**
     * Runs the checks that can run on their own for each one this server hasn't answered yet.
     * Failures are ignored.
     */
    suspend fun runPending(c: Controller, s: Server) {
        val ctx = c.installer.ctxFor(s)
        // Sign in first when the hardening step runs on its own.
        if (ctx.mode(HardenStep.id) == StepMode.AUTO) try { RootLogin.work(ctx) } catch (_: Exception) {}
        for ((step, _) in ServerChecks.listFor(ctx)) {
            // Checks already answered are skipped, so calling this again doesn't rescan them.
            if (checked(ctx, step)) continue
            // Only these checks are run here; anything else waits for the user.
            val pick = when (step.id) {
                "keyhygiene" -> StepChoice("scan", "Check now")
                "dnsrecords" -> StepChoice("check", "Check now")
                else -> null
            } ?: continue
            // Progress updates are ignored here.
            try { step.act(ctx, pick) {} } catch (_: Exception) {}   // a step failing just stays unchecked
        }
    }
}
