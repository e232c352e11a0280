/*
 * Checks the DNS records a server needs and adds the missing ones, working from the per-server
 * rows held in dnsWanted. The "check" choice asks DNS and "apply" writes records through the
 * domain's DNS host. look ranks the rows into one status in this order: Wrong, To do, UNKNOWN,
 * Found, and then Done. autoFix offers check while no rows are stored, nothing while any row is
 * UNKNOWN, and apply only when records are editable. manual turns the same To do and Wrong rows
 * into steps to follow by hand.
 */
package org.zalvotix.admin.install

import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.domains.CheckState
import org.zalvotix.admin.model.plural

// The DNS names this server needs: check them against live DNS, and add what is
// missing through the domain's DNS host.
object DnsRecordsStep : Step() {
    override val id = "dnsrecords"
    override val title = "DNS records"
    /**
     * The step is false when there is no server, and true only for an admin whose server has at
     * least one wanted domain.
     */
    override fun applies(x: StepCtx) = admin(x) && x.server?.let { x.c.dnsWanted.domainsOf(it).isNotEmpty() } == true
    override fun optional(x: StepCtx) = true
    override fun skipNote(x: StepCtx) =
        "Names that are missing or wrong stop apps or mail from being reached."

    override fun look(x: StepCtx): StepStatus {
        val srv = x.server ?: return StepStatus.ToDo
        val rows = x.c.dnsWanted.rows[srv.id] ?: return StepStatus.ToDo
        if (rows.isEmpty()) return StepStatus.Found("${srv.name} has no public address to point names at.", listOf(KEEP_IT))
        // A changed record is worth saying before anything else.
        rows.firstOrNull { it.status == "Wrong" }?.let { return StepStatus.Wrong("${it.fqdn} ${it.edit.type} changed: it shows ${it.found}.") }
        // Records still to add.
        if (rows.any { it.status == "To do" }) return StepStatus.ToDo
        // A row still UNKNOWN was not proven either way, so this is not done yet.
        if (rows.any { it.state == CheckState.UNKNOWN }) return StepStatus.ToDo
        // Done needs every row to be none of Wrong, To do, UNKNOWN or Found. For example, five
        // rows with one "Found" give Found with plural(1, "record"), while five rows free of those
        // give Done with plural(5, "record").
        val exist = rows.count { it.status == "Found" }
        if (exist > 0) return StepStatus.Found("${plural(exist, "record")} set another way; left as it is.", listOf(KEEP_IT))
        return StepStatus.Done("${plural(rows.size, "record")} in place")
    }

    override fun explain(x: StepCtx) = Explain(
        "DNS records", "The names this server needs, checked against live DNS.",
        listOf(
            StepChoice("check", "Check now", default = true),
            StepChoice("apply", "Set up what is missing", "Through the domain's DNS host, with a backup first."),
        ),
        "Missing records are added beside what is there. A record ${Brand.name} made that has changed is put back. A record someone set another way is left alone.",
    )

    override fun autoFix(x: StepCtx, st: StepStatus): StepChoice? {
        val srv = x.server ?: return null
        // Nothing read from DNS yet: check first.
        if (x.c.dnsWanted.rows[srv.id] == null) return StepChoice("check", "Check now")
        // A row not confirmed either way: offer nothing, never write on an unread zone.
        if (x.c.dnsWanted.rows[srv.id]?.any { it.state == CheckState.UNKNOWN } == true) return null
        // Found statuses never get apply here, so records that were set another way are not
        // written over automatically.
        return if ((st is StepStatus.ToDo || st is StepStatus.Wrong) && x.c.dnsWanted.editable(srv).isNotEmpty())
            StepChoice("apply", "Set up what is missing") else null
    }

    override fun manual(x: StepCtx): List<String> {
        val srv = x.server ?: return emptyList()
        // A server with no stored rows counts as an empty list, which leads to the Check now hint.
        val rows = x.c.dnsWanted.rows[srv.id].orEmpty().filter { it.status == "To do" || it.status == "Wrong" }
        if (rows.isEmpty()) return listOf("Press Check now; the records to add are listed here.")
        // Each line gives the place to edit from whereTo for the row's domain, then the record's
        // name, type and value.
        return rows.map { r -> "In ${x.c.dnsWanted.whereTo(r.domain)}: ${r.edit.name} ${r.edit.type} ${r.value}" } +
            listOf("Press Check again: each turns Done once DNS shows it.")
    }

    override suspend fun act(x: StepCtx, choice: StepChoice, progress: (String) -> Unit): ActResult {
        val srv = x.server ?: return ActResult.Failed("There is no server yet.")
        // Any choice id other than keep and apply, "check" included, runs the DNS check; apply and
        // check both return error text, or null on success.
        return when (choice.id) {
            "keep" -> { x.choose(id, "keep"); ActResult.Ok("Left as it is.") }
            "apply" -> { progress("Writing the records"); x.c.dnsWanted.apply(srv)?.let { ActResult.Failed(it) } ?: ActResult.Ok(x.c.dnsWanted.note ?: "Set up.") }
            else -> { progress("Asking DNS"); x.c.dnsWanted.check(srv)?.let { ActResult.Failed(it) } ?: ActResult.Ok("Checked.") }
        }
    }

    override suspend fun verify(x: StepCtx): Verified = Verified(detect(x) is StepStatus.Done)
}
