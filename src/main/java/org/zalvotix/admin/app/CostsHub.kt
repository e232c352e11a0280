package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.zalvotix.admin.costs.CostEntry
import org.zalvotix.admin.costs.CostLine
import org.zalvotix.admin.costs.Costs
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.newId
import org.zalvotix.admin.status.AlertKind

/**
 * Your recurring costs: the ones this app finds on its own (OVHcloud servers and domains), the ones
 * you add by hand, and the reminder when one is about to renew or lapse.
 *
 * It reads [Controller.settings] and asks for new settings through [Controller.updateSettings].
 */
class CostsHub(private val c: Controller) {
    /** The cost open in the editor, or null when the editor is closed. */
    var editing by mutableStateOf<CostEntry?>(null)

    /** When the renewal reminders last ran, so the hourly tick does not fire more than once an hour. */
    var lastTick = 0L

    /** Costs found on their own: OVHcloud servers, and domains whose expiry is known. */
    fun found(): List<CostLine> {
        val out = mutableListOf<CostLine>()
        // The key "server:ovh:<serviceName>" must stay stable, because saved overrides and links
        // in settings are matched to it.
        for ((serviceName, r) in c.ovh.remote) {
            out += CostLine(
                "server:ovh:$serviceName", r.name.takeIf { it.isNotBlank() } ?: serviceName, "server",
                r.price?.let { p ->
                    // A figure billed over several months (other than a year) is the total for that
                    // whole stretch, so take the monthly rate.
                    val months = r.priceMonths ?: 1
                    // A 3-month price of 30 becomes 10 a month. A 12-month price stays whole, and
                    // the period below becomes "year" instead.
                    if (months == 1 || months == 12) p else p / months
                },
                r.currency ?: "EUR", if (r.price != null && r.priceMonths == 12) "year" else "month",
                r.expires?.take(10), r.expires?.let { c.domains.daysUntil(it) },
                r.autoRenew, true, "", c.servers.firstOrNull { it.provider.serviceName == serviceName }?.id,
                "OVHcloud",
            )
        }
        for (row in c.domains.rows()) {
            // Domains with no known expiry are left out. Listed ones have no price, so their
            // amount is null.
            val exp = row.expires ?: continue
            out += CostLine(
                "domain:${row.name}", row.name, "domain",
                null, "EUR", "year",
                exp.take(10), row.daysLeft, row.autoRenew, true, "",
                row.home?.id,
            )
        }
        return out
    }

    /** Every line, found ones and your own together, for the screen and the totals. */
    fun lines(): List<CostLine> {
        // Read so the lines follow changes to the secrets.
        c.secretsRev
        // Found lines and saved entries are joined by key, and the days left are worked out from
        // each renewal date.
        return Costs.merge(found(), c.settings.costs) { c.domains.daysUntil(it) }
    }

    /** The costs that belong to one server. */
    fun linesFor(s: Server): List<CostLine> = lines().filter { it.serverId == s.id }

    /** Costs not yet tied to a server, so you can attach them in one pass. */
    fun unlinked(): List<CostLine> = lines().filter { it.serverId == null }

    /** Put a cost against a server (or take it off: null). Found ones get saved too, so they keep
     *  their link later. */
    fun link(key: String, serverId: String?) {
        // An unknown key does nothing.
        val line = lines().firstOrNull { it.key == key } ?: return
        // A saved entry keeps its own edits. A found line with none is copied into a new entry, so
        // the link is stored.
        val entry = c.settings.costs.firstOrNull { it.key == key }
            ?: CostEntry(key, line.label, line.kind, line.amount, line.currency, line.period, line.renews, line.autoRenew, line.note)
        save(entry.copy(serverId = serverId))
    }

    /** Save a cost (yours or an override of a found one) and close the editor. */
    fun save(e: CostEntry) {
        val s = c.settings
        // Dropping the old entry first keeps one entry per key, with the newest one last.
        c.updateSettings(s.copy(costs = s.costs.filter { it.key != e.key } + e))
        editing = null
    }

    /** Remove one of yours from the list. */
    fun remove(key: String) {
        val s = c.settings
        c.updateSettings(s.copy(costs = s.costs.filter { it.key != key }))
        editing = null
    }

    /** A fresh line of your own to open the editor on. */
    fun newEntry(serverId: String? = null): CostEntry =
        CostEntry(key = "manual:" + newId(), serverId = serverId)

    /** Throttle the renewal reminder to once an hour. */
    fun tick() {
        val now = c.p.now()
        // 3,600,000 ms is one hour. Because lastTick starts at 0, the first tick always runs.
        if (now - lastTick < 3_600_000) return
        lastTick = now
        remind()
    }

    /** Notify about costs whose renewal is close (which ones are due is decided by [Costs.due]). */
    fun remind() {
        // When reminders are off, nothing is sent and nothing is marked as reminded.
        if (!c.settings.notifications || AlertKind.RENEWAL.key in c.settings.notifyOff) return
        val seen = c.settings.costReminded.toSet()
        val due = Costs.due(lines(), seen)
        if (due.isEmpty()) return
        // At most three notifications go out per run. Every due id is still recorded below, so the
        // rest are not shown later.
        for (d in due.take(3)) {
            val when_ = when {
                d.days < 0 -> "has ended"
                d.days == 0 -> "ends today"
                d.days == 1 -> "ends tomorrow"
                else -> "renews or ends in ${d.days} days"
            }
            // When it is unknown whether the cost renews by itself (null), the message says
            // nothing about it.
            val how = when (d.auto) {
                true -> " It renews by itself."
                false -> " It will NOT renew by itself."
                else -> ""
            }
            c.p.notifier.notify(
                "${d.label} $when_",
                "Open its Costs to see what is coming up.$how",
                "Open",
            ) {
                c.bringToFront?.invoke()
                val sid = d.serverId
                // If the linked server no longer exists, this falls back to the unlinked costs in
                // settings.
                if (sid != null) {
                    c.servers.firstOrNull { it.id == sid }?.let { c.openSection(it, ServerSection.COSTS) }
                        ?: c.openSettings("unlinked")
                } else {
                    c.openSettings("unlinked")
                }
            }
        }
        // Remember the reminded costs, keeping only the latest 200.
        c.updateSettings(c.settings.copy(costReminded = (c.settings.costReminded + due.map { it.id }).takeLast(200)))
    }
}
