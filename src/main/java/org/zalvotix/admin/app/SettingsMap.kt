package org.zalvotix.admin.app

import org.zalvotix.admin.api.Extensions
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.install.ServerChecks
import org.zalvotix.admin.install.StepStatus
import org.zalvotix.admin.oneapp.Dashboards
import org.zalvotix.admin.platform.Permission
import org.zalvotix.admin.status.AlertKind
import org.zalvotix.admin.ui.AllDomainsWords
import org.zalvotix.admin.ui.Look
import org.zalvotix.admin.ui.NeedsCount

/**
 * The Settings page as a list of entries and a list of needs, built from live state.
 *
 * `flagged` on an entry: true good (OK), false wants attention, null neutral.
 */
object SettingsMap {
    /**
     * Group names. Entries pass the same words as literals, so both must be kept in step.
     */
    const val APP = "This app"
    const val MORE = "More"
    const val SERVERS = "Servers"

    /** The phone's SSH page, and the computer's SSH page when no terminal can open, both
     *  lead to the foundation page. */
    fun resolve(page: String, canTerminal: Boolean): String =
        if (page == "sshphone" || (page == "ssh" && !canTerminal)) "foundation" else page

    private fun addEntry(list: MutableList<SettingsEntry>, page: String, group: String, title: String, line: String, flagged: Boolean? = null) {
        list.add(SettingsEntry(page, group, title, line, flagged))
    }

    /** The checks line: off, or on with how often the checks run. */
    private fun checksLine(c: Controller): Pair<String, Boolean> {
        // Checks being off counts as wanting attention (false), not as neutral.
        if (!c.settings.statusChecks) return "Off · you won't see warnings" to false
        // Any interval other than 30 or 300 shows as every minute.
        val word = when (c.settings.statusInterval) {
            30 -> "Every 30 seconds"
            300 -> "Every 5 minutes"
            else -> "Every minute"
        }
        return word to true
    }

    /** How many of your own servers reachable over SSH have at least one check that went wrong. */
    fun serversToLookAt(c: Controller): Int =
        c.servers.filter { it.paired?.isMember != true && c.hasSsh(it) }
            .count { server -> ServerChecks.listFor(c.installer.ctxFor(server)).any { it.second is StepStatus.Wrong } }

    /**
     * Entries come in group order: Servers, This app, More, then extension sections.
     */
    fun entries(c: Controller): List<SettingsEntry> {
        val out = mutableListOf<SettingsEntry>()
        val membersMode = c.memberMode
        // Unused below. Keys are not shown on Android.
        val showKeysHere = c.p.device.kind != "android"
        // The Servers group is left out entirely in member mode.
        if (!membersMode) {
            // Counts both the providers with hosting keys and the linked company accounts.
            val linked = c.providers.connectedIds.size + c.accounts.size
            addEntry(out, "providers", "Servers", "Companies",
                when {
                    linked == 0 -> "None linked yet"
                    // A single provider with no accounts is named. A single account shows its own
                    // name instead.
                    c.providers.connectedIds.size == 1 && c.accounts.isEmpty() ->
                        "${c.providers.displayName(c.providers.connectedIds.first())} linked"
                    linked == 1 -> "${c.accounts.firstOrNull()?.name ?: "1 company"} linked"
                    else -> "$linked companies linked"
                })
            val webAddresses = c.domains.rows()
            if (webAddresses.isNotEmpty()) {
                // Good only when no web address still needs a server. Addresses hosted elsewhere
                // don't affect the flag.
                val needServer = c.domains.needServer(webAddresses).size
                val elsewhere = webAddresses.count { c.domains.isElsewhere(it) }
                addEntry(out, "webaddresses", "Servers", "Web addresses",
                    AllDomainsWords.rowLine(webAddresses.size, needServer, elsewhere),
                    flagged = needServer == 0)
            }
            if (c.unlinkedCount() > 0) {
                addEntry(out, "unlinked", "Servers", "Not linked to a server",
                    NeedsCount.needWords(c.unlinkedCount()), flagged = false)
            }
            val (words, watching) = checksLine(c)
            val needLook = serversToLookAt(c)
            val line = when {
                !watching -> words
                // "All good" needs at least one server with SSH, paired member ones included,
                // since needLook counts only your own. With none, the line stays at the interval
                // words.
                needLook == 0 && c.servers.any { c.hasSsh(it) } -> "$words · all good"
                needLook > 0 -> "$words · ${NeedsCount.needWords(needLook)}"
                else -> words
            }
            // Checks running over problems want attention; off or all clear keep their own flag.
            addEntry(out, "checks", "Servers", "Server checks", line,
                flagged = when {
                    // Checks that are on but finding problems want attention (false). Otherwise
                    // the flag follows the switch: on is good, off wants attention.
                    watching && needLook > 0 -> false
                    else -> watching
                })
            // Member-paired servers and servers without SSH don't count, matching serversToLookAt.
            val foundationAny = c.servers.any { it.paired?.isMember != true && c.hasSsh(it) }
            addEntry(out, "foundation", "Servers", "Servers and keys",
                when {
                    !foundationAny -> "Your way in to each server"
                    needLook == 0 -> "All good"
                    else -> NeedsCount.needWords(needLook)
                },
                flagged = if (!foundationAny) null else needLook == 0)
            if (c.p.networks.available) {
                addEntry(out, "networks", "Servers", "Private networks",
                    if (c.p.installer.available) "Managed with LibreVPN" else "Your servers' private networks")
            }
        }
        // Each switched-off key that names a known alert kind takes one kind away from the count.
        val shownKinds = AlertKind.values().size - c.settings.notifyOff.count { off -> AlertKind.values().any { it.key == off } }
        val totalKinds = AlertKind.values().size
        addEntry(out, "notifications", "This app", "Notifications",
            if (!c.settings.notifications) "Off · you won't hear about anything"
            else "On · ${if (shownKinds == totalKinds) "all $shownKinds" else "$shownKinds of $totalKinds"} kinds",
            flagged = if (c.settings.notifications) null else false)
        if (c.p.updates.available) {
            val u = c.p.updates.offer()
            addEntry(out, "updates", "This app", "App updates",
                when {
                    // Flag: an update waiting wants attention, a check with nothing new is good,
                    // and never checked is neutral.
                    u != null -> "0.41.61 · ${u.first} is ready"
                    c.p.updates.lastCheck > 0 -> "0.41.61 · up to date"
                    else -> "0.41.61 · not checked yet"
                },
                flagged = when {
                    u != null -> false
                    c.p.updates.lastCheck > 0 -> true
                    else -> null
                })
        }
        val allDash = c.pair.allDashboards()
        // Shown if there are dashboards or the start option is on. With no start choice, the line
        // says the app opens on Home.
        if (allDash.isNotEmpty() || c.pair.startShownOn()) {
            val start = if (c.pair.startShownOn()) Dashboards.startChoice(c.settings.startDashboard, allDash) else null
            val line = if (start == null) "The app opens on Home"
                else "Opens ${start.dash.name} when the app starts"
            addEntry(out, "dashboards", "This app", "Dashboards", line)
        }
        if (c.p.appLogins.available) {
            addEntry(out, "applogins", "This app", "Signed-in apps", "Apps that use this app's sign-in")
        }
        addEntry(out, "appearance", "More", "Appearance", Look.palette.name)
        if (c.p.permissions.available) {
            // Optional, battery and install permissions don't count as missing.
            val nm = c.permissionRows().count { !it.granted && !it.niceToHave }
            addEntry(out, "permissions", "More", "Permissions",
                if (nm == 0) "All allowed" else NeedsCount.needWords(nm),
                flagged = if (nm == 0) true else false)
        }
        if (c.p.files.available) addEntry(out, "backup", "More", "Export & import", "Move your list to another device")
        addEntry(out, "opens", "More", "Where things open", "Terminal, console, web pages and help")
        if (c.p.device.canTerminal) {
            addEntry(out, "ssh", "More", "SSH on this computer", "Where your keys come from")
        }
        addEntry(out, "about", "More", "About", "${Brand.name} App 0.41.61")
        // Sections handed in by extensions come after the built-in pages; a status line that
        // fails to load shows as empty.
        for (section in c.ext.settingsSectionsList()) {
            // The "ext:" prefix keeps extension page ids apart from the built-in ones. A status
            // line that throws or gives null becomes "".
            addEntry(
                out, "ext:${section.id}", section.group, section.title,
                runCatching { section.statusLine(c.ext.context(null)) }.getOrNull().orEmpty(),
            )
        }
        // A stock build keeps the built-in order; otherwise hidden pages drop out before ordering.
        if (!Extensions.isStock) {
            // Ordering is keyed on the page id, so hidden pages are removed first and take no
            // place in the order.
            return Extensions.ordered(out.filter { !Extensions.isHidden(it.page) }) { it.page }
        }
        return out
    }

    /** What wants you now on the Settings page, each with the page that deals with it. */
    fun needs(c: Controller): List<SettingsNeed> {
        val out = mutableListOf<SettingsNeed>()
        // Member mode raises no needs, matching the missing Servers group in entries.
        if (c.memberMode) return out
        if (c.p.permissions.available) {
            val nm = c.permissionRows().count { !it.granted && !it.niceToHave }
            // Singular and plural wording for counts of one and more.
            if (nm > 0) out.add(SettingsNeed(
                if (nm == 1) "1 permission is not allowed" else "$nm permissions are not allowed",
                "Allow", "permissions"))
        }
        if (c.p.updates.available) {
            val u = c.p.updates.offer()
            if (u != null) out.add(SettingsNeed("Version ${u.first} is ready", "Update", "updates"))
        }
        val twoStepAsk = c.pair.twoStep.companiesToCheck().size
        if (twoStepAsk > 0) out.add(SettingsNeed(
            if (twoStepAsk == 1) "1 company account: check two-step sign-in is on"
            else "$twoStepAsk company accounts: check two-step sign-in is on",
            "Check", "providers"))
        // Null when there is nothing to renew or it is more than 14 days away.
        val renewal = keyEnding(c)
        if (renewal != null) out.add(renewal)
        // Unlinked items go to the same "unlinked" page the entry opens.
        if (c.unlinkedCount() > 0) out.add(SettingsNeed(
            if (c.unlinkedCount() == 1) "1 thing is not linked to a server"
            else "${c.unlinkedCount()} things are not linked to a server",
            "Sort", "unlinked"))
        return out
    }
}

/** The alert kinds that are about a server. */
val SERVER_ALERTS = listOf(
    AlertKind.OFFLINE, AlertKind.BACK_ONLINE, AlertKind.WAITING_UNLOCK, AlertKind.DISK_FULL,
    AlertKind.RESTART_NEEDED, AlertKind.UNHEALTHY, AlertKind.KEY_LOCKED, AlertKind.BUSY,
    AlertKind.SERVICE_DOWN, AlertKind.TASK,
)

/** Permissions that do not count as missing: optional ones, the battery exemption and install. */
val Permission.niceToHave: Boolean get() = optional || id == "battery" || id == "install"

/** The renewal reminder for a company link, shown from 14 days before it ends. */
fun keyEndingNeed(company: String, days: Int): SettingsNeed? = when {
    // No reminder more than 14 days out. At 14 it reads "ends in 14 days", and below zero the link
    // has ended.
    days > 14 -> null
    days < 0 -> SettingsNeed("Your link with $company has ended", "Renew", "providers")
    days == 0 -> SettingsNeed("Your link with $company ends today", "Renew", "providers")
    days == 1 -> SettingsNeed("Your link with $company ends tomorrow", "Renew", "providers")
    else -> SettingsNeed("Your link with $company ends in $days days", "Renew", "providers")
}

private fun keyEnding(c: Controller): SettingsNeed? {
    // A missing expiration, or a failure reading it or counting the days, means no reminder
    // instead of an error.
    val ends = runCatching { c.ovh.info?.expiration }.getOrNull() ?: return null
    val days = runCatching { c.domains.daysUntil(ends) }.getOrNull() ?: return null
    // If the provider name can't be read, the reminder still shows, with a generic company word.
    val company = runCatching { c.providers.displayName("ovh") }.getOrDefault("your hosting company")
    return keyEndingNeed(company, days)
}
