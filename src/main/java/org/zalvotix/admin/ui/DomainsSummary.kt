/*
 * Turns a list of address states into the words and colours shown on the Domains page: a headline
 * with its colour, a last-checked line, a line saying who uses an address, and the chips on each
 * address card. A null records list means the records have not been read yet, and each function
 * gives that case its own pending wording. The astray check is shared by answer and tags, so an
 * address with pointing records but points false is flagged in both places. No state is kept
 * between calls.
 */
package org.zalvotix.admin.ui

import androidx.compose.ui.graphics.Color
import org.zalvotix.admin.install.WebAddressState
import org.zalvotix.admin.install.WebAddresses
import org.zalvotix.admin.model.plural
import org.zalvotix.admin.status.Fmt

/** Pure decisions behind the Domains page, kept apart from drawing. */
object DomainsSummary {

    /** Whether this address's records point it somewhere other than this server. */
    private fun astray(w: WebAddressState): Boolean {
        val r = w.records
        return !r.isNullOrEmpty() && r.any { it.edit.type in WebAddressState.POINT } && !w.points
    }

    /** Headline and colour for a list of addresses. */
    fun answer(l: List<WebAddressState>): Pair<String, Color> {
        val total = l.size
        // Only addresses whose records are loaded can count; for example, with three addresses
        // where one has toImprove 2, one is astray and one is fine, needing is 2 and the headline
        // reads "2 of 3 need a look".
        val needing = l.count { s -> s.records != null && (s.toImprove > 0 || astray(s)) }
        return when {
            l.isEmpty() -> "Parked" to Lp.faint
            l.all { it.parked } -> "Parked" to Lp.faint
            needing == 0 -> when {
                // An unread, unparked address keeps the headline at checking rather than reporting
                // everything as working.
                l.any { it.records == null && !it.parked } -> "Checking " + plural(total, "address", "addresses") + "\u2026" to Lp.cyan
                total == 1 -> "1 address, working" to Lp.green
                else -> "$total addresses, all working" to Lp.green
            }
            // A single astray address gets a plain sentence instead of the count wording.
            l.any { astray(it) } -> (if (total == 1) "Not reaching this server yet" else "$needing of $total need a look") to Lp.amber
            total == 1 -> "1 address \u00b7 ${plural(l[0].toImprove, "thing")} to improve" to Lp.amber
            else -> "$needing of $total need a look" to Lp.amber
        }
    }

    /** When the records were last checked, or that they are still being read. */
    fun line(l: List<WebAddressState>, checkedAt: Long?, now: Long): String? = when {
        // A null or zero checkedAt counts as never checked.
        checkedAt != null && checkedAt > 0L -> "Records checked " + Fmt.ago(checkedAt, now)
        l.any { it.records == null } -> "Reading each address's records"
        else -> null
    }

    /** Who relies on this address. */
    fun uses(w: WebAddressState): String? {
        val r = w.records ?: return null
        // Distinct names, without the bare domain or wildcards, so www and shop records give 2
        // apps.
        val apps = r.filter { it.edit.type in WebAddressState.POINT }.map { it.fqdn }.distinct()
            .count { it != w.domain && !it.startsWith("*.") }
        val mail = r.any { it.edit.type == "MX" }
        return when {
            apps > 0 -> if (apps == 1) "1 app uses it" else "$apps apps use it"
            r.any { it.edit.type in WebAddressState.POINT } -> if (mail) "The server and its mail" else "The server itself"
            mail -> "Mail only"
            else -> null
        }
    }

    /** The state chips on the address card. */
    fun tags(w: WebAddressState): List<Pair<String, Color>> {
        // Parked wins even before the records are read.
        if (w.parked) return listOf("Parked" to Lp.faint)
        val r = w.records ?: return listOf("Checking" to Lp.muted)
        val out = mutableListOf<Pair<String, Color>>()
        // At most one health chip is added, tried in the order astray, then bad, then working; an
        // empty loaded list gets none.
        if (astray(w)) out += "Not pointing here" to Lp.amber
        else if (w.bad > 0) out += NeedsCount.needWords(w.bad) to Lp.amber
        else if (r.isNotEmpty()) out += (if (w.emailOnly) "Email only" else "Working") to Lp.green
        if (WebAddresses.groups(w).any { it.accepted }) out += "Accepted" to Lp.faint
        if (w.canLink) out += "Link " + w.dnsHost to Lp.orange
        else if (w.refusal != null) out += w.refusal!!.company + " refused" to Lp.amber
        // The padlock chip needs both a CAA record and a passing group with this title.
        if (r.any { it.edit.type == "CAA" }) {
            WebAddresses.groups(w).firstOrNull { it.title == "Padlock protection" }
                ?.let { if (it.ok) out += "Padlock" to Lp.green }
        }
        return out
    }
}
