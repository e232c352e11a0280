/*
 * Reports and records which hosting account a server is linked to. applies needs an unpaired
 * server that either already has a linked account or is marked linkable in the hosting lookup.
 * look is Done for a linked account, or for an OVH server whose account id matches one of the
 * known accounts. act stores the user's choice through x.choose before anything else, and verify
 * runs detect again.
 */
package org.zalvotix.admin.install

import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.model.ProviderType

/**
 * Links the server to the company that hosts it, found from its public address.
 */
object HostingCompanyStep : Step() {

    override val id = "hostco"
    override val title = "Hosting company"

    override fun skipNote(x: StepCtx) = "Nothing changes. You can link it later from Setup."

    override fun optional(x: StepCtx) = true

    override fun applies(x: StepCtx): Boolean {
        val s = x.server ?: return false
        return s.paired?.isMember != true &&
            (linkedAccount(x, id) != null || x.c.companies.hosting[s.id]?.linkable == true)
    }

    override fun look(x: StepCtx): StepStatus {
        val account = linkedAccount(x, id)
        if (account != null) {
            return StepStatus.Done(x.c.providers.displayName(account))
        }
        val server = x.server
        // An OVH server counts as linked without a chosen account, as long as its provider account
        // id matches an entry in x.c.accounts; a null account id never matches.
        if (server != null && server.provider.type == ProviderType.OVH &&
            server.provider.accountId != null &&
            x.c.accounts.any { it.id == server.provider.accountId }
        ) {
            return StepStatus.Done(x.c.providers.displayName("ovh"))
        }
        return StepStatus.ToDo
    }

    override fun explain(x: StepCtx): Explain =
        Explain(
            question = "Link its hosting company",
            body = "Found by its address.",
            info = Brand.name + " finds who hosts this server from its public address, with no " +
                "login. Linking it to your login there lets the app ask that company about the " +
                "server.",
            infoTitle = "Hosting company",
        )

    override suspend fun verify(x: StepCtx): Verified = Verified(detect(x) is StepStatus.Done)

    override suspend fun act(x: StepCtx, choice: StepChoice, progress: (String) -> Unit): ActResult {
        // keep records "keep" under the step id and reports success without contacting any
        // provider.
        if (choice.id == "keep") {
            x.choose(id, "keep")
            return ActResult.Ok("Left as it is.")
        }
        x.choose(id, choice.id)
        // The choice is already kept; recording the provider is best effort.
        runCatching { recordProvider(x, choice.id, progress) }
        return ActResult.Ok("Linked.")
    }
}
