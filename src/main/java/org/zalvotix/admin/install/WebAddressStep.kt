package org.zalvotix.admin.install

import org.zalvotix.admin.app.Screen
import org.zalvotix.admin.app.ServerSection
import org.zalvotix.admin.brand.Brand

/**
 * Web address: the website as a whole. What each card checks lives in
 * WebAddresses, so this step and the address's own screen share one answer.
 *
 * Act only walks to the domains section; the step is optional.
 */
object WebAddressStep : Step() {
    override val id = "webaddress"
    override val title = "Web address"

    override fun applies(x: StepCtx): Boolean = DomainStep.applies(x)

    override fun skipNote(x: StepCtx) = "The server stays reachable by its address."

    /** The state of every domain this server holds. */
    fun all(x: StepCtx): List<WebAddressState> =
        DomainStep.domainsOf(x).map { WebAddresses.of(x, it) }

    override fun look(x: StepCtx): StepStatus {
        val all = all(x)
        val sites = all.filter { !it.parked }
        // Must come before the parked check: with no domains, sites is empty too and would read as
        // Done with "0 addresses, none in use".
        if (all.isEmpty()) return StepStatus.ToDo
        if (sites.isEmpty()) return StepStatus.Done(
            if (all.size == 1) all.first().domain + " \u00b7 parked"
            else all.size.toString() + " addresses, none in use")
        // One unchecked address keeps the whole step open rather than calling it.
        if (sites.any { it.unchecked }) return StepStatus.ToDo
        val bad = sites.firstOrNull { st ->
            !st.records.isNullOrEmpty() && !st.points
        }
        // Only the first failing address is named, even when several fail.
        if (bad != null) return StepStatus.Wrong(
            bad.domain + " doesn't point at this server yet.")
        // Pointing alone is not enough: anything left to improve, or a
        // missing record list, keeps the step open.
        if (sites.any { it.toImprove > 0 || it.records == null }) return StepStatus.ToDo
        return StepStatus.Done(
            if (sites.size == 1) sites.first().domain + " \u00b7 works"
            else sites.size.toString() + " addresses, all working")
    }

    override suspend fun verify(x: StepCtx): Verified = Verified(detect(x) is StepStatus.Done)

    override fun optional(x: StepCtx) = true

    override fun explain(x: StepCtx) = Explain(
        question = "Web address",
        body = "The name this server answers to, and the DNS records that point it here.",
        info = "You own the name where you bought it. Its DNS is a separate list " +
            "that says where the name points. With the DNS company linked, " +
            Brand.name + " adds and fixes the records by itself.")

    override suspend fun act(x: StepCtx, choice: StepChoice, progress: (String) -> Unit): ActResult {
        // Opens the domains section on the home screen.
        x.c.section = ServerSection.DOMAINS
        x.c.screen = Screen.Home
        // Always Ok: this step changes no DNS itself, it only opens the section.
        return ActResult.Ok()
    }
}
