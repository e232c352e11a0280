package org.zalvotix.admin.ui

import androidx.compose.ui.graphics.vector.ImageVector
import kotlinx.coroutines.launch
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.hostingOf
import org.zalvotix.admin.app.ServerSection
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.plural
import org.zalvotix.admin.status.SshMode

/** The read-failure reason given while sign-in waits on LibreVault; shown as its own "Reading" chip. */
const val WAITING_VAULT = "waiting for LibreVault"

/** Chips that a backup server routes to its Backups section instead. */
private val BACKUP_PEOPLE_CHIPS = setOf(ChipTarget.PEOPLE, ChipTarget.INVITE, ChipTarget.ADD_DEVICE)

/** Why we *aren't* showing live facts, or null when there is nothing to report
 *  (still checking, not yet checked, or no SSH read to fail). */
fun readFailure(c: Controller, s: Server): String? {
    // The order decides which reason wins. Nothing is reported until the first fact run has
    // finished, and an unreachable server is reported before the SSH check, so it shows "not
    // answering" even without SSH.
    if (c.firstRun.holding(s) || c.factRunsOf(s.id) < 1) return null        // still / not yet checked
    if (c.reach[s.id] == Reach.UNREACHABLE) return "not answering"
    if (!c.hasSsh(s)) return null                                       // no SSH — nothing to read
    val paired = s.paired
    if (paired != null && paired.isMember) return null
    if (c.backIn.expectedRefusal(s)) return null    // the refusal is expected, not a failure
    // This check comes before the SSH mode, so a sign-in waiting on LibreVault shows as waiting
    // even if the mode already holds an error.
    if (c.signInWaitsVault(s.id)) return WAITING_VAULT
    return readFailureWords(c.sshMode[s.id])
}

/** The words for an established read failure, or null for modes that aren't one. */
fun readFailureWords(m: SshMode?): String? = when (m) {
    SshMode.ERROR -> "no answer over SSH"
    SshMode.AUTH_FAILED -> "sign-in refused"
    SshMode.HOSTKEY -> "identity not confirmed"
    SshMode.KEY_LOCKED -> "key locked"
    else -> null
}

/** Whether the People chip is shown: never on a backup server or for a member; otherwise
 *  when paired, when the box runs ZalvoTix, or over SSH unless it is known not to run it. */
fun peopleShown(
    backupServer: Boolean,
    member: Boolean,
    paired: Boolean,
    runsZalvoTix: Boolean?,
    ssh: Boolean,
): Boolean =
    !backupServer && !member && (paired || runsZalvoTix == true || (ssh && runsZalvoTix != false))

/** The faint "checking…" placeholder while a fact loads. */
private fun checking(label: String, target: ChipTarget? = null, icon: ImageVector? = null) =
    StatusChip("$label · checking…", icon, Lp.faint, target = target,
        label = label, value = "Checking…")

/** The faint "not known" placeholder for a fact that couldn't be read. */
private fun notKnown(label: String, target: ChipTarget? = null, icon: ImageVector? = null) =
    StatusChip("$label · not known", icon, Lp.faint, target = target,
        label = label, value = "Not known")

/** One row of the server's dashboard: its chips, and the target its title opens. */
class ThisRow(
    val key: String,
    val icon: ImageVector,
    val title: String,
    val chips: List<StatusChip>,
    val opens: ChipTarget?,
)

/** What the overview knows of one server, read from the hubs; a null count is not read yet. */
class ThisServerFacts(
    val failedWhy: String?,
    val backupServer: Boolean,
    val appsApplicable: Boolean,
    val appsCount: Int?,
    /** Reading the apps gave up. */
    val unknown: Boolean,
    val bsPeople: Int?,
    val dashboards: Int?,
    val peopleApplicable: Boolean,
    val peopleCount: Int?,
    val peopleUnknown: Boolean,
    val loginsApplicable: Boolean,
    val loginsCount: Int?,
    val loginsUnknown: Boolean,
    val address: String?,
    val paidUntil: String?,
    val renews: Boolean?,
    val hostingCompany: String?,
    val links: Int,
    val hasNote: Boolean,
) {
    companion object {
        fun of(c: Controller, s: Server): ThisServerFacts {
            val backup = c.backupServers.isBackupServer(s)
            val member = s.paired?.isMember == true
            val ssh = c.hasSsh(s)
            val remote = c.ovh.remote[s.provider.serviceName]
            return ThisServerFacts(
                failedWhy = readFailure(c, s),
                backupServer = backup,
                appsApplicable = !member && (s.paired != null || s.runsZalvoTix == true),
                appsCount = if (backup) c.backupServers.doc(s)?.sources?.size else c.health.doc(s)?.apps?.size,
                unknown = c.appsGaveUp[s.id] == true,
                bsPeople = if (backup) c.backupServers.doc(s)?.let { c.backupServers.people(s).size } else null,
                dashboards = c.pair.dashboards[s.id]?.size?.takeIf { it > 0 },
                peopleApplicable = peopleShown(backup, member, s.paired != null, s.runsZalvoTix, ssh),
                peopleCount = c.peopleHub.people[s.id]?.count { !it.disabled },
                peopleUnknown = c.peopleHub.errors[s.id] != null || c.peopleHub.noSignIn[s.id] == true,
                loginsApplicable = ssh && !member && !backup,
                loginsCount = c.users.users(s)?.size,
                loginsUnknown = c.users.errors[s.id] != null,
                address = s.webUrl?.takeIf { it.isNotBlank() },
                paidUntil = remote?.expires,
                renews = remote?.autoRenew,
                hostingCompany = c.hostingOf(s).company?.name,
                links = s.links.size,
                hasNote = s.notes.isNotBlank(),
            )
        }
    }
}

/** Builds the chip rows for one server from its facts. Navigation lives in [routeChip]. */
fun thisServerRows(f: ThisServerFacts): List<ThisRow> {
    val rows = mutableListOf<ThisRow>()

    // Regular chip groups (in this order). A read failure adds one line in front; the
    // resource chips still appear when their value is set.
    val chips = mutableListOf<StatusChip>()
    val why = f.failedWhy
    // The match is on the text itself, so readFailureWords must never return the same words as
    // WAITING_VAULT, or a real failure would show as waiting.
    if (why == WAITING_VAULT) {
        chips += StatusChip("Waiting for LibreVault", LpIcons.clock, Lp.faint,
            opens = ServerSection.KEYS, label = "Reading", value = "Waiting for LibreVault")
    } else if (why != null) {
        // The accessible value has its first letter capitalised, so "sign-in refused" is read as
        // "Sign-in refused".
        val w = "Couldn't read · $why"
        chips += StatusChip(
            w, LpIcons.warn, Lp.amber,
            opens = ServerSection.KEYS,
            label = "Couldn't read", value = why.replaceFirstChar { it.uppercase() },
        )
    }
    if (f.backupServer) {
        val apps = f.appsCount
        chips += if (apps != null) {
            StatusChip(
                plural(apps, "source"), LpIcons.drive, Lp.green,
                label = "Backups",
                value = "$apps",
                target = ChipTarget.BACKUPS,
            )
        } else if (f.unknown) {
            notKnown("Backups")
        } else {
            checking("Backups")
        }
        f.bsPeople?.let { n ->
            chips += StatusChip(
                plural(n, "user"), LpIcons.users, Lp.green,
                label = "Users",
                value = "$n",
                target = ChipTarget.PEOPLE,
            )
        }
    } else if (f.appsApplicable) {
        // A zero count shows no Apps chip; an unread count shows a placeholder unless reading failed.
        val apps = f.appsCount
        if (apps == null) {
            // A known failure already adds the "Couldn't read" line, so no placeholder is added
            // here. The Backups branch above adds its placeholders even on a failure.
            if (why == null) {
                chips += if (f.unknown) notKnown("Apps", ChipTarget.APPS, LpIcons.grid)
                         else checking("Apps", ChipTarget.APPS, LpIcons.grid)
            }
        } else if (apps > 0) {
            chips += StatusChip(
                plural(apps, "app"), LpIcons.grid, Lp.green,
                label = "Apps",
                value = "$apps",
                target = ChipTarget.APPS,
            )
        }
    }
    f.dashboards?.let { n ->
        chips += StatusChip(
            plural(n, "dashboard"), LpIcons.home, Lp.green,
            label = "Dashboards",
            value = "$n",
            target = ChipTarget.DASHBOARDS,
        )
    }
    if (f.peopleApplicable) {
        f.peopleCount?.let { n ->
            chips += StatusChip(
                plural(n, "user"), LpIcons.users, Lp.green,
                label = "Users",
                value = "$n",
                target = ChipTarget.PEOPLE,
            )
        } ?: run {
            if (why == null) {
                chips += if (f.peopleUnknown) notKnown("Users", ChipTarget.PEOPLE, LpIcons.users)
                         else checking("Users", ChipTarget.PEOPLE, LpIcons.users)
            }
        }
    }
    // Server logins: same fallback as Users — "checking…" while the read runs, "not known"
    // when it can't be read.
    if (f.loginsApplicable) {
        f.loginsCount?.let { n ->
            chips += StatusChip(
                plural(n, "server login"), LpIcons.key, Lp.green,
                label = "Logins",
                value = "$n",
                target = ChipTarget.LOGINS,
            )
        } ?: run {
            if (why == null) {
                chips += if (f.loginsUnknown) notKnown("Server logins", ChipTarget.LOGINS, LpIcons.key)
                         else checking("Server logins", ChipTarget.LOGINS, LpIcons.key)
            }
        }
    }
    // The row's target is whichever of apps/backups/people is present (apps wins),
    // derived from the built chips.
    val row = when {
        // Apps wins over Backups, and Backups over People. The Backups placeholders carry no
        // target, so a backup server with no source count falls through to People (from the backup
        // users) or to null.
        chips.any { it.target == ChipTarget.APPS } -> ChipTarget.APPS
        chips.any { it.target == ChipTarget.BACKUPS } -> ChipTarget.BACKUPS
        chips.any { it.target == ChipTarget.PEOPLE } -> ChipTarget.PEOPLE
        else -> null
    }
    // The first row is dropped when it has no chips, for example zero apps with no users chip.
    // Details and Links & Notes are always added, so the result holds two or three rows.
    if (chips.isNotEmpty()) {
        rows += ThisRow(
            "apps",
            if (f.backupServer) LpIcons.drive else LpIcons.grid,
            if (f.backupServer) "Backups & Users" else "Apps & Users", chips, row,
        )
    }

    // Details: address → system info → hosting.
    val details = mutableListOf<StatusChip>()
    f.address?.let { a ->
        details += StatusChip(
            a.substringAfter("://"), LpIcons.globe, Lp.green,
            target = ChipTarget.ADDRESS, copy = a, label = "ZalvoTix address",
        )
    }
    details += StatusChip("System information", LpIcons.infoCircle, Lp.green,
        target = ChipTarget.SYSTEM, label = "System")
    val paidUntil = f.paidUntil
    val hostingCompany = f.hostingCompany
    // A paid-until date takes precedence, so a server shows at most one hosting chip.
    if (paidUntil != null) {
        val renews = f.renews
        // For example, a date with renews false gives "Paid until <date> · Won't renew" in amber.
        // When renews is null there is no suffix.
        val suffix = when (renews) { true -> " · Renews"; false -> " · Won't renew"; null -> "" }
        details += StatusChip(
            "Paid until $paidUntil$suffix", LpIcons.calendar,
            if (f.renews == false) Lp.amber else Lp.green,
            label = "Paid until",
            value = "$paidUntil$suffix",
            target = ChipTarget.HOSTING,
        )
    } else if (hostingCompany != null) {
        details += StatusChip(hostingCompany, LpIcons.cloud, Lp.green,
            target = ChipTarget.HOSTING, label = "Hosting company")
    }
    rows += ThisRow("details", LpIcons.server, "Server Details", details, ChipTarget.SYSTEM)

    // Links & Notes: an "Add" chip when there is none yet.
    val lnNotes = mutableListOf<StatusChip>()
    if (f.links == 0) lnNotes += StatusChip("Add a link", null, Lp.cyan, target = ChipTarget.LINKS,
        quiet = true)
    else lnNotes += StatusChip(plural(f.links, "link"), LpIcons.link, Lp.green,
        label = "Links", value = "${f.links}", target = ChipTarget.LINKS)
    // Only the presence of a note is known here, so the count is always shown as "1 note".
    if (!f.hasNote) lnNotes += StatusChip("Add a note", null, Lp.cyan,
        target = ChipTarget.NOTES, quiet = true)
    else lnNotes += StatusChip("1 note", LpIcons.notes, Lp.green,
        label = "Notes", value = "1", target = ChipTarget.NOTES)
    rows += ThisRow("links", LpIcons.link, "Links & Notes", lnNotes, null)

    return rows
}

/** The one place that decides where a tapped status chip goes. Sections open directly;
 *  drill-downs the host shows are returned in the [ChipRoute]. */
fun routeChip(c: Controller, s: Server, t: ChipTarget, address: String?): ChipRoute {
    // On a backup server the People, Invite and Add-device chips go to the Backups section.
    if (c.backupServers.isBackupServer(s) && t in BACKUP_PEOPLE_CHIPS) return routeBackupChip(c, s, t)
    // Targets that return a ChipRoute leave the drill-down to the host. All others act here and
    // fall through to the empty route at the end.
    when (t) {
        ChipTarget.APPS -> return ChipRoute(openApps = true)
        ChipTarget.PEOPLE -> c.openSection(s, ServerSection.PEOPLE)
        ChipTarget.LOGINS -> {
            // The users panel is opened with no user selected before the load starts. The load is
            // launched, so routing returns without waiting for it.
            c.users.open = s.id
            c.users.openUser = null
            c.scope.launch { c.users.load(s) }
        }
        ChipTarget.ADDRESS -> c.openPanel(s, address = address)
        ChipTarget.SYSTEM -> return ChipRoute(openSystem = true)
        ChipTarget.HOSTING -> c.openSection(s, ServerSection.HOSTING)
        ChipTarget.BACKUPS -> c.openSection(s, ServerSection.BACKUPS)
        ChipTarget.DASHBOARDS -> c.openSection(s, ServerSection.DASHBOARDS)
        ChipTarget.LINKS -> return ChipRoute(openLinks = true)
        ChipTarget.NOTES -> return ChipRoute(openNotes = true)
        ChipTarget.INVITE -> c.inviteWizard.start(s)
        ChipTarget.ADD_DEVICE -> return ChipRoute(openInvite = true)
        ChipTarget.BLOCKED -> {
            c.blocks.show(s)
            c.scope.launch { c.blocks.load(s) }
        }
        // A server that neither runs ZalvoTix nor is paired opens the Health section instead.
        ChipTarget.DISK -> {
            // A server opens the disk view when it runs ZalvoTix or is paired. Otherwise it
            // opens Health.
            if (s.runsZalvoTix == true || s.paired != null) {
                c.disk.open(s)
            } else {
                c.openSection(s, ServerSection.HEALTH)
            }
        }
    }
    return ChipRoute()
}

/** Backup-server routing: always opens the Backups section; Invite also opens the add-admin
 *  sheet, Add device makes a device link and says it. */
private fun routeBackupChip(c: Controller, s: Server, t: ChipTarget): ChipRoute {
    // The add-admin sheet is set before the Backups section is opened.
    if (t == ChipTarget.INVITE) c.backupServers.sheet[s.id] = "addadmin"
    c.openSection(s, ServerSection.BACKUPS)
    if (t == ChipTarget.ADD_DEVICE) {
        c.scope.launch {
            val url = c.backupServers.makeDeviceLink(s)
            // When no link is made, nothing is said.
            if (url != null) c.say(url, true)
        }
    }
    return ChipRoute()
}
