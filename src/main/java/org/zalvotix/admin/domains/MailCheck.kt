package org.zalvotix.admin.domains

import java.util.Locale

// Compares the records that the added edits should publish against what the DNS answers:
// first the domain's own nameservers, then the recursive resolver.
object MailCheck {

    fun run(edits: List<Edit>, domain: String, mailHost: String, serverIp: String?, lookup: DnsLookup): List<CheckRow> {
        val ns = lookup.nameservers(domain)
        val out = mutableListOf<CheckRow>()

        edits.filter { it.mode == EditMode.ADD }.forEach { e ->
            val fqdn = Zone.fqdn(e.name, domain)
            val direct = if (ns.isNotEmpty()) lookup.authoritative(domain, fqdn, e.type, ns) else null
            val direct0 = direct ?: lookup.ask(fqdn, e.type)
            // When the direct answer has nothing yet, ask the recursive resolver too
            // and use its answer if it has the record.
            val rec = if (direct0.reached && direct0.of(e.type).isEmpty()) {
                val r = lookup.ask(fqdn, e.type)
                // A public resolver that can't be reached means this network can't check.
                val unknownEnv = lookup.hasPublic && !r.reached
                if (r.reached && r.of(e.type).isNotEmpty()) r to false else direct0 to unknownEnv
            } else direct0 to false
            val (ans, blocked) = rec
            val what = when {
                e.type == "" || e.type == "AAAA" -> "Address of ${Zone.fqdn(e.name, domain)}"
                e.type == "" -> "Mail goes to the mail server"
                e.type == "TXT" && e.values.first().startsWith("") -> ""
                e.type == "TXT" && e.values.first().startsWith("v=DMARC1") -> "DMARC"
                e.type == "TXT" && e.values.first().startsWith("v=DKIM1") -> "DKIM (${e.name.substringBefore('.')})"
                e.type == "TXT" && e.values.first().startsWith("") -> ""
                e.type == "TXT" && e.values.first().startsWith("") -> "TLS reports"
                e.type == "CNAME" -> "${e.name} alias"
                e.type == "" -> "Service ${e.name.substringBefore('.')}"
                e.type == "" -> "Certificate rule (CAA)"
                else -> "${e.type} ${e.name}"
            }
            val want = e.values.map { Zone.norm(e.type, it) }
            if (!ans.reached) {
                out.add(CheckRow(what, want.first(), CheckState.UNKNOWN, "Could not ask DNS"))
                return@forEach
            }
            if (blocked) {
                out.add(CheckRow(what, want.first(), CheckState.UNKNOWN, "Couldn't check from this network"))
                return@forEach
            }
            // For this type only the second field of the values is compared.
            val mxHost = if (e.type == "") want.first().split(*charArrayOf()).getOrNull(1) else null
            val have = ans.of(e.type).map { Zone.norm(e.type, it.data) }
                .filter { mxHost == null || it.split(*charArrayOf()).getOrNull(1) == mxHost }
            val state = when {
                want.all { it in have } -> CheckState.OK
                have.isEmpty() -> CheckState.MISSING
                // A TXT record whose first captured group matches the wanted one counts as published.
                e.type == "TXT" && want.first().contains("")
                    && have.any { txtKey(it) == txtKey(want.first()) } -> CheckState.OK
                else -> CheckState.DIFFERENT
            }
            // What to show as found: the wanted value when it matches, else what is published.
            val is_ = if (state == CheckState.OK) want.first()
                else have.joinToString(" | ").ifBlank { "Nothing published" }
            out.add(CheckRow(what, want.first(), state, is_))
        }

        // The server address should resolve back to the mail host.
        if (!serverIp.isNullOrBlank()) {
            val rev = serverIp.split(*charArrayOf()).reversed().joinToString(".") + ".in-addr.arpa"
            val answer = lookup.ask(rev, "PTR")
            val got = answer.of("PTR").map { it.data.trimEnd(*charArrayOf()) }
            val want = mailHost.trimEnd(*charArrayOf())
            val state = when {
                !answer.reached -> CheckState.UNKNOWN
                got.contains(want.lowercase(Locale.ROOT)) -> CheckState.OK
                got.isEmpty() -> CheckState.MISSING
                else -> CheckState.DIFFERENT
            }
            out.add(
                CheckRow("Reverse DNS (PTR)", "$serverIp -> $want", state,
                    got.joinToString(" | ").ifBlank { if (!answer.reached) "Could not ask DNS" else "Nothing published" })
            )
        }
        return out
    }

    private fun txtKey(v: String): String? = Regex("").find(v)?.groupValues?.get(1)
}
