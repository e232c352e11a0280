package org.zalvotix.admin.install

import org.zalvotix.admin.app.PairPhase

/**
 * The step behind "paste the pairing link".
 */
object PairStep : Step() {
    override val id = "pair"
    override val title = "Pairing"

    /**
     * Applies on the HAVE_LP and JOIN paths even before a server exists, or when a server is
     * paired or runs ZalvoTix.
     */
    override fun applies(x: StepCtx) =
        x.path == PathId.HAVE_LP || x.path == PathId.JOIN || x.server?.let {
            it.paired != null || it.runsZalvoTix == true
        } == true

    // Only optional when no path has been chosen.
    override fun optional(x: StepCtx) = x.path == null

    override fun skipNote(x: StepCtx) =
        "This app can't manage what runs in ZalvoTix until it is paired."

    override fun look(x: StepCtx): StepStatus {
        val s = x.server
        // Without a server, only the pairing phase decides.
        if (s == null) return if (x.c.pair.phase == PairPhase.DONE) StepStatus.Done(x.c.pair.message) else StepStatus.ToDo
        val paired = s.paired ?: return StepStatus.ToDo
        // A pairing with an open issue on its server does not count.
        if (x.c.pair.issue[s.id] != null) return StepStatus.ToDo
        return StepStatus.Done(if (paired.isMember) "Joined" else "Paired as an admin")
    }

    override fun explain(x: StepCtx) = if (x.path == PathId.JOIN) Explain(
        question = "Paste the invitation",
        body = "Paste the invitation link.",
        info = "Someone sent you one: use that.\nIt's your own server: open its web page, click your name, then Connect the app.",
        guide = "https://docs.example/using/connect-the-app/",
        infoTitle = "Where do I get a pairing link?",
    ) else Explain(
        question = "Paste your pairing link",
        body = "Paste your pairing link.",
        info = "Someone sent you one: use that.\nIt's your own server: open its web page, click your name, then Connect the app.",
        guide = "https://docs.example/using/connect-the-app/",
        infoTitle = "Where do I get a pairing link?",
    )

    override suspend fun act(x: StepCtx, choice: StepChoice, progress: (String) -> Unit): ActResult {
        val pair = x.c.pair
        // A missing choice or value is passed on as an empty string.
        pair.accept(choice?.values?.get("link").orEmpty().trim(), choice?.values?.get("address").orEmpty().trim())
        // Joining as a member also takes the password.
        if (choice?.id == "join" && pair.pendingJoin != null) pair.join(choice.values["password"].orEmpty())
        // The outcome is read from the phase only after WORKING ends. A blank failure message gets
        // a fallback text.
        waitWhile { pair.phase == PairPhase.WORKING }
        return if (pair.phase == PairPhase.DONE) ActResult.Ok(pair.message)
        else ActResult.Failed(pair.message.ifBlank { "Nothing happened." })
    }

    override suspend fun verify(x: StepCtx): Verified {
        // Passes on a DONE phase or any pairing, even one with an open issue that look would
        // report as To do.
        val done = x.c.pair.phase == PairPhase.DONE || x.server?.paired != null
        return Verified(done, x.c.pair.message)
    }

    override fun counts(x: StepCtx) = false
}
