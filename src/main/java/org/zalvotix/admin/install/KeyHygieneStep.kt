package org.zalvotix.admin.install

import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.model.plural

/** Which device keys can log in to this server, and where they live. Optional.
 *  Findings are reported; cleaning up goes through a preview first. */
object KeyHygieneStep : Step() {
    override val id = "keyhygiene"
    override val title = "SSH keys"
    override fun optional(x: StepCtx) = true
    override fun skipNote(x: StepCtx) = "Keys nobody knows stay able to log in."

    override fun applies(x: StepCtx) =
        admin(x) && reachable(x) && x.c.p.device.canRunSsh

    override fun look(x: StepCtx): StepStatus {
        val s = x.server ?: return StepStatus.ToDo
        val device = DeviceKeyStep.look(x)
        if (device is StepStatus.ToDo) return device
        val findings = x.c.bank.findings(s) ?: return StepStatus.ToDo
        // The stale-old finding is left out of this step's status.
        val actionable = findings.filter { it.id != "stale-old" }
        val bad = actionable.firstOrNull { it.bad }
        // With three bad findings this shows the first one's text plus " And 2 more."
        if (bad != null) return StepStatus.Wrong(bad.text + (if (actionable.count { it.bad } > 1) " And ${actionable.count { it.bad } - 1} more." else ""))
        // Reached only when no finding is bad; a single finding shows just its text.
        if (actionable.isNotEmpty()) return StepStatus.Found(actionable.first().text + (if (actionable.size > 1) " And ${actionable.size - 1} more." else ""),
            listOf(KEEP_IT,
                StepChoice("review", "Review and clean up", "A preview first; nothing is removed without your yes.")))
        // Number of distinct keys last collected for this server.
        val known = x.c.settings.keyFacts[s.id]?.keys?.values?.flatten()?.distinct()?.size ?: 0
        return StepStatus.Done("${known.plural("key")} · all yours")
    }

    override fun explain(x: StepCtx) = Explain(
        "SSH keys", "Which keys can log in to this server, and where each one lives.",
        choices = listOf(StepChoice("scan", "Check now", "", true), StepChoice("review", "Review and clean up")),
        info = "Each device gets its own key on the server; private keys never move between devices. " +
            "Weak key types, keys nobody knows, old ${Brand.name} keys, password login and root login are " +
            "reported. The key the app logs in with is never removed.",
        false, null, "SSH keys", "All keys are yours")

    override fun autoFix(x: StepCtx, st: StepStatus) =
        if (st !is StepStatus.ToDo) null else
            (DeviceKeyStep.autoFix(x, st) ?: StepChoice("scan", "Check now"))

    override fun manual(x: StepCtx) = listOf(
        "Log in to the server.",
        "Read ~/.ssh/authorized_keys and /root/.ssh/authorized_keys.",
        "Remove lines nobody uses; keep the line ending in libreadmin-key.",
        "Set PasswordAuthentication no in /etc/ssh/sshd_config.")

    override suspend fun act(x: StepCtx, c: StepChoice, progress: (String) -> Unit): ActResult {
        val s = x.server ?: return ActResult.Failed("There is no server yet.")
        return when (c.id) {
            "enrol" -> DeviceKeyStep.act(x, c, progress)
            "regenerate" -> DeviceKeyStep.act(x, c, progress)
            "review" -> {
                // scan returns an error text or null; a failed scan ends the call before any
                // preview.
                if (x.c.bank.findings(s) == null) x.c.bank.scan(s)?.let { return ActResult.Failed(it) }
                x.c.bank.previewCleanup(s)
                ActResult.Ok("Preview shown.")
            }
            "keep" -> { x.choose(id, "keep"); ActResult.Ok("Left as it is.") }
            else -> {
                // Covers "scan" and any other unmatched id.
                progress("Reading the logins")
                val err = x.c.bank.scan(s)
                if (err != null) ActResult.Failed(err) else ActResult.Ok("Checked.")
            }
        }
    }

    /**
     * Passes once findings are stored, whether or not they are clean.
     */
    override suspend fun verify(x: StepCtx): Verified =
        Verified(x.server?.let { x.c.bank.findings(it) } != null)
}
