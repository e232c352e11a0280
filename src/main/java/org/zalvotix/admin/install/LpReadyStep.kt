package org.zalvotix.admin.install

/**
 * The ZalvoTix card. Done means the server is installed, paired and has nothing
 * left to do; what is still open is listed in it.
 */
object LpReadyStep : Step() {
    override val id = "lpready"
    override val title = "ZalvoTix"

    /**
     * Applies only to an admin, only once it is known whether ZalvoTix runs on the server, and
     * never on a backup server.
     */
    override fun applies(x: StepCtx) =
        admin(x) && x.server?.runsZalvoTix != null && x.server?.let { x.c.backupServers.isBackupServer(it) } != true

    override fun look(x: StepCtx): StepStatus {
        val s = x.server ?: return StepStatus.ToDo
        if (s.runsZalvoTix == false) return StepStatus.ToDo
        // Any issue code recorded for this server wins over the checks below; only the two
        // sign-out codes get their own wording, and every other code reads as another server
        // answering.
        x.c.pair.issue[s.id]?.let { code ->
            val named = when (code) {
                "device_revoked", "no_key" -> "This device was signed out of it."
                else -> "It answered as another server."
            }
            return StepStatus.Wrong(named)
        }
        if (s.paired == null) return StepStatus.Found(
            "ZalvoTix is installed but this app is not paired with it.",
            listOf(KEEP_IT, StepChoice("enrol", "Pair this device", "Over the SSH login.")),
        )

        val todo = Steps.setupOrder
            .filter { it.id != id && it.applies(x) && it.counts(x) }
            .filter { it.detect(x) is StepStatus.ToDo }
            .map { it.title }
            .plus(x.c.pair.setupItems[s.id].orEmpty().filter { it.state == "todo" }.map { it.title })
            .distinct()
        if (todo.isNotEmpty()) {
            // Names at most two items: four open items A, B, C and D read "A and B and 2 more".
            val more = todo.take(2).joinToString(" and ") +
                if (todo.size > 2) " and ${todo.size - 2} more" else ""
            return StepStatus.Found("Installed and paired. Still to do: $more.", listOf(KEEP_IT))
        }
        return StepStatus.Done("Installed and set up")
    }

    override fun optional(x: StepCtx) = true

    override fun skipNote(x: StepCtx) = "Setup items stay open until you finish them."

    override fun autoFix(x: StepCtx, st: StepStatus): Nothing? = null

    override fun counts(x: StepCtx) = false

    override fun explain(x: StepCtx) = Explain(
        question = "ZalvoTix",
        body = "Installed, paired with this app and set up.",
        info = "Pairing gives this device its own key for the server's app routes. " +
            "The rest of Setup lists what is still open.",
    )

    override fun manual(x: StepCtx) = listOf(
        "Open Setup on this server.",
        "Do each step marked To do.",
        "On the server, open ZalvoTix's own setup list and finish it.",
    )

    override suspend fun act(x: StepCtx, choice: StepChoice, progress: (String) -> Unit): ActResult {
        val s = x.server ?: return ActResult.Failed("There is no server yet.")
        // Keep only records the choice and never starts pairing.
        if (choice?.id == "keep") { x.choose(id, "keep"); return ActResult.Ok("Left as it is.") }
        progress("Pairing over SSH")
        // enrolOne gives back an error message or null, so null means paired.
        return x.c.enroll.enrolOne(s)?.let { ActResult.Failed(it) } ?: ActResult.Ok("Paired.")
    }

    override suspend fun verify(x: StepCtx) = Verified(detect(x) is StepStatus.Done)
}
