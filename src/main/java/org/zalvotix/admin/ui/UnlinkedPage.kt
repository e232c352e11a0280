/*
 * Shows everything not yet tied to a server (domains, costs and devices) and lets the user pick a
 * server for each, or choose "Not on a server" to leave it alone. The lists come from the
 * Controller, and each pick goes back to it through that section's own link call, or through
 * leaveAlone with a key that starts with "domain:", "cost:" or "device:". When all three lists are
 * empty, one success card is shown and nothing else. The file also has a small date formatter used
 * for domain renewals.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.costs.Costs
import org.zalvotix.admin.model.ServerScope
import org.zalvotix.admin.model.plural

// ── Unlinked ─────────────────────────────────────────────────────────────────

/** "1 Jun 2027" from an ISO date ("2027-06-01T…"). */
internal fun niceDate(iso: String): String {
    // The first ten characters are split on dashes, so "2027-06-01T10:00" becomes
    // ["2027","06","01"], and toIntOrNull turns "06" into 6 and "01" into 1, giving "1 Jun 2027";
    // a bad or out-of-range part, such as month 13, returns the input unchanged.
    val p = iso.take(10).split('-')
    val mon = p.getOrNull(1)?.toIntOrNull() ?: return iso
    val m = listOf("Jan", "Feb", "Mar", "Apr", "May", "Jun",
        "Jul", "Aug", "Sep", "Oct", "Nov", "Dec").getOrNull(mon - 1) ?: return iso
    val day = p.getOrNull(2)?.toIntOrNull() ?: return iso
    return "$day $m ${p[0]}"
}

@Composable
fun UnlinkedPage(c: Controller) {
    // Keyed on Unit, so this runs once each time the page enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { c.domains.refresh(force = false) }
    c.secretsRev                 // read so the page recomposes when it changes
    c.settings                   // read so the page recomposes when it changes
    val servers = ServerScope.managed(c.servers)
    val domains = c.unlinkedDomains()
    val costs = c.unlinkedCosts()
    val devices = c.unlinkedDevices()
    // This sum chooses between the success card and the warning card and sets the count in the
    // warning title.
    val total = domains.size + costs.size + devices.size

    // Server picker; the empty "Not on a server" choice is passed on as null.
    @Composable
    fun picker(options: List<PickOption<String>>, title: String, onPick: (String?) -> Unit) {
        // Both null and "" reach onPick as null, so the "Not on a server" option, whose id is "",
        // is handled as "leave alone".
        OptionPicker(title, options, "?", { s -> onPick(if (s.isNullOrEmpty()) null else s) },
            placeholder = "Pick server")
    }

    // The early return skips all the cards below.
    if (total == 0) {
        StatusCard(Tone.GOOD, "Everything is linked",
            "Each domain, cost and device is on a server’s page", LpIcons.checkCircle)
        return
    }
    StatusCard(Tone.WARN, NeedsCount.needWords(total),
        if (servers.isEmpty()) "Add a server first"
        else "Pick the server each one belongs to", LpIcons.folder)

    // The server list is built once and shared by the domain and cost rows; device rows build
    // their own list from ready candidates.
    val serverOptions: List<PickOption<String>> =
        servers.map { PickOption(it.id, it.name, LpIcons.server) } +
            PickOption("", "Not on a server", LpIcons.x)

    if (domains.isNotEmpty()) {
        LpCard {
            CardTitle(LpIcons.globe, "Domains", NeedsCount.needWords(domains.size))
            domains.forEachIndexed { i, d ->
                SRow(LpIcons.globe, d.name,
                    d.expires?.let { "Renews ${niceDate(it)}" }, i == 0) {
                    picker(serverOptions, d.name) { sid ->
                        if (sid == null) c.leaveAlone("domain:${d.name}")
                        else c.domains.link(d.name, sid)
                    }
                }
            }
        }
    }

    if (costs.isNotEmpty()) {
        LpCard {
            CardTitle(LpIcons.calendar, "Costs", NeedsCount.needWords(costs.size),
                trail = {
                    Icon(LpIcons.chevronUp, null, Modifier.size(14.dp), tint = Lp.faint)
                })
            costs.forEachIndexed { i, line ->
                val amt = line.amount?.let {
                    "${Costs.money(it, line.currency)} " + when (line.period) {
                        "month" -> "a month"; "year" -> "a year"; else -> "once"
                    }
                }
                SRow(LpIcons.calendar, line.label, amt, i == 0) {
                    picker(serverOptions, line.label) { sid ->
                        if (sid == null) c.leaveAlone("cost:${line.key}")
                        else c.costs.link(line.key, sid)
                    }
                }
            }
        }
    }

    if (devices.isNotEmpty()) {
        LpCard {
            CardTitle(LpIcons.phone, "Devices",
                "${plural(devices.size, "device")} on no server")
            // These candidates only fill the row options; the pick handler fetches them again, so
            // the chosen server is checked against the list as it is at that moment.
            val candidates = c.devices.candidates()
            val ready = candidates.filter { it.ok }
            devices.forEachIndexed { i, dv ->
                // Per-row message, reset when the device id changes.
                val key = dv.id
                // Keyed on the device id, so a message stays with its own device and is not shown
                // on another row.
                val err = remember(key) { mutableStateOf("") }
                val opts = ready.map { PickOption(it.server.id, it.server.name, LpIcons.server) } +
                    PickOption("", "Not on a server", LpIcons.x)
                // The subtitle shows the row's error first, then the notice that no server is
                // ready, and otherwise nothing.
                SRow(LpIcons.phone, dv.name,
                    if (err.value.isNotBlank()) err.value
                    else if (ready.isEmpty()) "No server can take a device right now" else null,
                    i == 0) {
                    picker(opts, dv.name) { serverId ->
                        if (serverId == null) c.leaveAlone("device:${dv.id}")
                        val cand = c.devices.candidates().find { it.ok && it.server.id == serverId }
                        if (cand != null) {
                            // The old message is cleared before the call, and the callback then
                            // sets the new message, or "" when it gets null.
                            err.value = ""
                            // The hub answers null when the device went on, else what went wrong.
                            c.devices.addServer(dv, cand.server.id) { e -> err.value = e.orEmpty() }
                        }
                    }
                }
            }
        }
    }
}
