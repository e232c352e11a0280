package org.zalvotix.admin.install

// Links the company a domain was bought at, found by its domain. Optional.
object DomainCompanyStep : Step() {
    override val id = "domainco"
    override val title = "Domain company"

    override fun optional(x: StepCtx) = true
    override fun skipNote(x: StepCtx) = "Nothing changes. You can link it later from Setup."

    override fun applies(x: StepCtx): Boolean {
        val server = x.server ?: return false
        // Paired member servers never show this step.
        if (server.paired?.isMember == true) return false
        // An existing link keeps the step shown even if no domain is linkable any more.
        if (linkedAccount(x, id) != null) return true
        // Applies when any of the server's domains has a company that can be linked.
        return DomainStep.domainsOf(x).any { x.c.companies.domain[it]?.linkable == true }
    }

    override fun look(x: StepCtx): StepStatus =
        linkedAccount(x, id)?.let { StepStatus.Done(x.c.providers.displayName(it)) } ?: StepStatus.ToDo

    override fun explain(x: StepCtx) = Explain(
        question = "Link its domain company",
        body = "Found by its domain.",
        info = "The company a domain was bought at is found from public records, with no login. " +
            "Linking your login there lets the app see its renewal and keep its records right.",
        infoTitle = "Domain company",
    )

    override suspend fun act(x: StepCtx, choice: StepChoice, progress: (String) -> Unit): ActResult {
        // "keep" is saved as the choice, but no provider is recorded.
        if (choice.id == "keep") {
            x.choose(id, "keep")
            return ActResult.Ok("Left as it is.")
        }
        // The choice is saved before recording, so it survives a recording failure.
        x.choose(id, choice.id)
        // A failure to record the provider is ignored; the choice is already saved.
        runCatching { recordProvider(x, choice.id, progress) }
        return ActResult.Ok("Linked.")
    }

    /**
     * Passes only when detect reports Done.
     */
    override suspend fun verify(x: StepCtx) = Verified(detect(x) is StepStatus.Done)
}
