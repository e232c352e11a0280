package org.zalvotix.admin.install

import org.zalvotix.admin.app.WantedRow
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.domains.CheckState
import org.zalvotix.admin.domains.DnsCompany
import org.zalvotix.admin.model.plural
import org.zalvotix.admin.provider.ProviderCatalogue
import org.zalvotix.admin.ui.sellerName

/** The state of one web address in the install step, and the words and record groups shown for it. */
object WebAddresses {
    /** What one domain needs, read from the controller: its domain row, the records wanted for this server, who answers its DNS and whether that company can be edited. */
    fun of(x: StepCtx, domain: String): WebAddressState {
        val c = x.c
        val merged = c.domains.row(domain)
        val server = x.server
        // With no server chosen, records stay null, so answer() shows "Checking…" and groups()
        // returns nothing.
        val wanted = if (server != null) c.dnsWanted.rows[server.id]?.filter { it.domain == domain } else null
        val dnsHost = merged?.answeredBy
        val provider = dnsHost?.let { DnsCompany.providerId(it) }
        val holdsIt = c.domains.canEdit(domain)
        val refusal = c.domains.refusalFor(provider, domain)
        val catalogued = if (provider != null) {
            // Picks the linked host whose base id matches the company answering DNS; stays null
            // when that company isn't linked.
            c.domains.hostIds().firstOrNull { ProviderCatalogue.baseId(it) == provider }
        } else null
        // A linked DNS company that can't edit yet: its zone is either still being read or doesn't hold the domain
        val body = if (catalogued != null && !holdsIt && refusal == null) {
            // An inventory entry means the zone has been read, so a missing edit right means the
            // domain isn't in it.
            if (c.domains.inventory[catalogued] != null) "missing" else "reading"
        } else null
        return WebAddressState(
            domain,
            merged?.registrar,
            dnsHost,
            provider,
            holdsIt,
            wanted,
            refusal,
            c.dnsWanted.purposeOf(domain),
            body,
        )
    }

    /** The wanted records of a domain split into groups: the ones pointing at the server, mail, CAA and the rest. */
    fun groups(w: WebAddressState): List<RecordGroup> {
        val records = w.records ?: return emptyList()
        val reach = records.filter { it.edit.type in WebAddressState.POINT }
        // A DIFFERENT value on a record the domain doesn't own counts as fine, the same as OK.
        fun fine(rows: List<WantedRow>): Boolean = rows.all {
            it.state == CheckState.OK || (it.state == CheckState.DIFFERENT && !it.owned)
        }
        // True when every row that isn't fine has been accepted
        fun skipped(rows: List<WantedRow>): Boolean = !fine(rows) && rows
            .filter { it.state != CheckState.OK && (it.state != CheckState.DIFFERENT || it.owned) }
            .all { it.accepted }
        fun group(rows: List<WantedRow>, key: String, title: String, ok: String, bad: String, hint: String? = null) =
            RecordGroup(title, if (fine(rows)) ok else bad, fine(rows), info = hint, key = key,
                accepted = skipped(rows))
        val out = mutableListOf<RecordGroup>()
        // A pointing record DNS didn't answer for leaves the whole group unchecked
        if (reach.any { it.state == CheckState.UNKNOWN && !it.accepted }) {
            out.add(RecordGroup("Couldn't check the records", "DNS didn't answer just now, " +
                "so nothing was changed", false, null, false))
        } else if (reach.isNotEmpty()) {
            // App names beside the domain itself, wildcards left out
            val points = reach.map { it.fqdn }.distinct()
            val apps = points.count { it != w.domain && !it.startsWith("*.") }
            val gaps = reach.count { !fine(listOf(it)) }
            out.add(if (fine(reach)) group(reach, "points", "Points to your server",
                w.domain + (if (apps > 0) " and ${plural(apps, "app name")}" else ""), "")
                else group(reach, "points", "Not all names point here", "",
                    plural(gaps, "name") + " still to point at your server"))
        }
        val mail = records.filter { it.edit.type in WebAddressState.MAIL }
        if (mail.isNotEmpty()) {
            val settings = mail.count { !fine(listOf(it)) }
            out.add(group(mail, "mail", "Mail", "Delivery and signatures in place",
                plural(settings, "mail record") + " missing, so mail may not arrive"))
        }
        val caa = records.filter { it.edit.type == "CAA" }
        if (caa.isNotEmpty()) {
            out.add(group(caa, "caa", "Padlock protection",
                "Only Let's Encrypt can issue", "1 small safety setting to add",
                "The padlock in the browser comes from Let's Encrypt. This setting tells every other certificate company to refuse padlocks for your address, so nobody can get one to pretend to be your site. Your site works without it; it's an extra lock."))
        }
        // Records outside the three groups above
        val optional = records - reach.toSet() - mail.toSet() - caa.toSet()
        if (optional.isNotEmpty()) {
            val extraOk = "${plural(optional.size, "record")} in place"
            val extraBad = plural(optional.count { !fine(listOf(it)) }, "record") + " to fix"
            out.add(group(optional, "other", "Other records", extraOk, extraBad))
        }
        return out
    }

    /** The one-line verdict shown for a domain. */
    fun answer(w: WebAddressState): String = when {
        // Branch order matters: parked wins over everything, and email-only is only reported once
        // records exist and were checked.
        w.parked -> "Parked"
        w.emailOnly && w.records != null && !w.unchecked -> "Email only · ${
            if (w.toImprove > 0) "${plural(w.toImprove, "thing")} to improve" else "works"}"
        // Null records must be caught before isEmpty() and the checks that rely on records being
        // present.
        w.records == null -> "Checking…"
        w.records.isEmpty() -> if (w.toImprove > 0) "${plural(w.toImprove, "thing")} to improve" else
            "Nothing to point yet"
        w.unchecked -> "Couldn't check the records just now"
        !w.points -> "Not reaching your server yet"
        w.toImprove > 0 -> "Works · ${plural(w.toImprove, "thing")} to improve"
        else -> "Works"
    }

    /** Who sold the domain and who answers its DNS, or null when neither is known. */
    fun where(w: WebAddressState): String? {
        val registrar = w.seller?.let(::sellerName)
        return when {
            // Says "also at" when the DNS host matches the seller name, ignoring case.
            registrar != null && w.dnsHost != null -> "Bought from $registrar. Its DNS is ${
                if (w.dnsHost.equals(registrar, ignoreCase = true)) "also at" else "at"} ${w.dnsHost}."
            registrar != null -> "Bought from $registrar."
            w.dnsHost != null -> "Its DNS is at ${w.dnsHost}."
            else -> null
        }
    }

    /** What the domain still needs, in one line beside its name. */
    fun need(w: WebAddressState): String = when {
        // A refusal is reported before an unchecked state or missing pointing.
        w.parked -> "${w.domain} · parked, nothing is wanted yet"
        w.refusal != null -> "${w.domain} · ${w.refusal.company} is linked but refused this connection"
        w.unchecked -> "${w.domain} · couldn't check its records just now"
        // Applies only when records are present and non-empty; null falls through to "checking".
        w.records?.isNotEmpty() == true && !w.points -> "${w.domain} · ${
            if (w.canLink) "link ${w.dnsHost} so ${Brand.name} can point it at this server" else "not pointing at this server yet"}"
        w.canLink -> "${w.domain} · link ${w.dnsHost} so ${Brand.name} can fix its records"
        w.bad > 0 -> "${w.domain} · ${plural(w.bad, "record")} to fix"
        w.records == null -> "${w.domain} · checking its records"
        else -> "${w.domain} · works"
    }
}
