package org.zalvotix.admin.install

import org.zalvotix.admin.app.Screen
import org.zalvotix.admin.app.ServerSection

// Pick the domain the server runs under. Any domain already known for it means done; acting
// opens the Domains section.
object DomainStep : Step() {
    override val id = "domain"
    override val title = "Domain"

    override fun applies(x: StepCtx): Boolean {
        val server = x.server ?: return false
        if (server.paired?.isMember == true) return false
        // A backup server shows this step only when runsZalvoTix is true; null counts as false.
        if (isBackupServer(x) && server.runsZalvoTix != true) return false
        return true
    }

    override fun optional(x: StepCtx) = true
    override fun skipNote(x: StepCtx) = "The server stays reachable by its address."

    // The domains this server is meant to run: wanted DNS domains and rows, those assigned in
    // domainServers, and its public address domains.
    fun domainsOf(x: StepCtx): List<String> {
        val server = x.server ?: return emptyList()
        // If dnsWanted.domainsOf throws, it adds nothing instead of failing the whole list.
        // distinct keeps the first occurrence, so order runs wanted, rows, domainServers, then
        // public addresses.
        return (runCatching { x.c.dnsWanted.domainsOf(server) }.getOrDefault(emptyList()) +
            (x.c.dnsWanted.rows[server.id] ?: emptyList()).map { it.domain } +
            x.c.settings.domainServers
                .filterValues { it == server.id }.keys +
            (server.paired?.publicAddresses?.domains ?: emptyList()))
            .distinct()
    }

    override fun look(x: StepCtx): StepStatus {
        val domains = domainsOf(x)
        // ["a.org", "b.org", "c.org"] shows "3 domains · a.org".
        return if (domains.isEmpty()) StepStatus.ToDo
        else StepStatus.Done(
            if (domains.size == 1) domains.first() else "${domains.size} domains · ${domains.first()}"
        )
    }

    override fun explain(x: StepCtx) = Explain(
        question = "Choose a domain",
        body = "The name this server answers to. DNS records use the shared DNS login.",
    )

    override suspend fun act(x: StepCtx, choice: StepChoice, progress: (String) -> Unit): ActResult {
        // Only opens the Domains section and adds no domain, so verify passes once one exists for
        // this server.
        x.c.section = ServerSection.DOMAINS
        x.c.screen = Screen.Home
        return ActResult.Ok()
    }

    override suspend fun verify(x: StepCtx) = Verified(detect(x) is StepStatus.Done)
}
