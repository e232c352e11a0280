package org.zalvotix.admin.health

import org.zalvotix.admin.health.Light.DOWN
import org.zalvotix.admin.health.Light.INFO
import org.zalvotix.admin.health.Light.OK
import org.zalvotix.admin.health.Light.UNKNOWN
import org.zalvotix.admin.health.Light.WARN
import org.zalvotix.admin.model.plural
import org.zalvotix.admin.status.Fmt
import org.zalvotix.admin.ui.AppIcons
import org.zalvotix.admin.ui.AppNames

/**
 * Map the worker's probes (a [HealthDoc]) to the rows shown on the Health tab, and compute
 * the overall light. No clock of its own: the "days ago" strings take [now] as an argument.
 */
object HealthView {

    /** How many days old a scheduled backup may be before it earns an amber light. */
    const val STALE_DAYS = 3

    /** One row per installed service in [KEY], in that order. Empty in basic mode. */
    fun services(d: HealthDoc): List<HealthRow> {
        if (d.basic) return emptyList()

        val rows = ArrayList<HealthRow>(KEY.size)
        for (id in KEY) {
            val w = d.service(id)
            if (w == null || !w.installed) continue

            // "crons" always takes the readable name; the others use the worker's name when it has one.
            val title = when {
                id == "crons" -> pretty(id)
                w.name.isBlank() -> pretty(id)
                else -> w.name
            }

            if (id == "crowdsec") {
                val light = if (w.up) OK else DOWN
                val detail = if (w.up) {
                    listOfNotNull(w.bans?.let { "$it blocked" }, w.alerts24h?.let { "$it alerts in 24 hours" })
                        .joinToString("")
                        .ifBlank { "Watching" }
                } else "Stopped"
                rows.add(HealthRow(id, title, light, detail, true))
                continue
            }

            if (id == "crons") {
                val light = when (w.state) {
                    "running" -> OK
                    "unknown" -> UNKNOWN
                    else -> DOWN
                }
                val detail = when (w.state) {
                    "stopped" -> "Not set up"
                    "running" -> "Running"
                    "unknown" -> "Not known"
                    else -> "Not running on time"
                }
                rows.add(HealthRow(id, title, light, detail))
                continue
            }

            // Prefer the probe that knows WHY over the one that can only say it is down.
            val app = d.app(id)
            if (app != null) {
                rows.add(appRow(app, title, fixFor(d, id), d.quiet))
                continue
            }
            val light = if (w.up) OK else if (w.state == "unknown") UNKNOWN else DOWN
            rows.add(HealthRow(id, title, light, if (w.up) "Running" else "Stopped", true))
        }
        return rows
    }

    /**
     * Every app the worker reported that is not already a service row, sorted by id.
     * In basic mode, one row per systemd unit marked failed.
     */
    fun apps(d: HealthDoc): List<HealthRow> {
        // Basic mode: there is no verdict by app, only the units systemd has marked failed.
        if (d.basic)
            return d.failedUnits.sorted().map {
                val id = "unit:$it"
                HealthRow(id, pretty(id), DOWN, "Failed", true)
            }

        return d.apps
            .filter { it.id !in KEY }
            .sortedBy { it.id }
            .map { appRow(it, fix = fixFor(d, it.id), quiet = d.quiet) }
    }

    /** Turns one app's probe into a row. */
    private fun appRow(
        a: HealthApp,
        title: String = pretty(a.id),
        fix: AttentionAction? = null,
        quiet: Quiet = Quiet.NONE,
    ): HealthRow {
        // The app is down because a start or restart is in progress; say so instead of an outage.
        if (a.down && a.id in quiet.held) {
            val verb = if (quiet.running || quiet.updating) "Restarting" else "Starting up"
            return HealthRow(a.id, title, INFO, verb, restart = false)
        }

        // A restart is offered only when nothing is being waited for and the worker does not
        // say a restart won't help.
        val fixable = a.waitingFor == null && a.restartHelps != false && (a.restartHelps == true || a.reason == null)
        val detail = a.reason

        return when (a.state) {
            "running" -> HealthRow(a.id, title, OK, if (a.health == "starting") "Starting" else "Running", restart = true)

            "unhealthy" -> {
                val down = when {
                    a.waitingFor != null -> "Waiting for ${a.waitingFor}"
                    detail != null -> detail
                    a.total <= 1 -> "Not healthy"
                    else -> "${a.running}${a.total} parts running"
                }
                HealthRow(a.id, title, DOWN, down, fixable, fix, detail, a.waitingFor)
            }

            // Crash-looping: a restart is never offered here.
            "restarting" -> {
                val down = when {
                    a.waitingFor != null -> "Waiting for ${a.waitingFor}"
                    detail == null -> "Keeps restarting"
                    else -> "Restarting over and over: ${detail.trimEnd(*charArrayOf())}"
                }
                HealthRow(a.id, title, DOWN, down, false, fix, detail, a.waitingFor)
            }

            "stopped" -> {
                val down = when {
                    a.waitingFor != null -> "Waiting for ${a.waitingFor}"
                    detail != null -> detail
                    else -> "Stopped"
                }
                HealthRow(a.id, title, DOWN, down, fixable, fix, detail, a.waitingFor)
            }

            else -> HealthRow(a.id, title, UNKNOWN, "Not known", restart = true)
        }
    }

    /** A row's up time in words; a negative [sec] stands for not known. */
    fun relativeUptime(sec: Long): String = if (sec < 0) "Up time not known" else "Up ${Fmt.uptime(sec)}"

    /** What a row's containers use, or null when the doc gives nothing. */
    fun containerStats(r: HealthRow): ContainerStats? = r.stats

    /** The action the worker offers for an app, if any. */
    fun fixFor(d: HealthDoc, app: String): AttentionAction? = d.attention.firstOrNull { it.app == app }?.action

    /** The title a service or app row carries, or a readable name when there is no row. */
    fun titleOf(d: HealthDoc, id: String): String =
        (services(d) + apps(d)).firstOrNull { it.id == id }?.title ?: pretty(id)

    /** The fullest disk, if the worker saw one. */
    fun disk(d: HealthDoc): HealthRow? {
        val w = d.worstDisk ?: return null
        val light = when {
            w.usedPct >= 95 -> DOWN
            w.usedPct >= 85 -> WARN
            else -> OK
        }
        return HealthRow("disk", "Disk", light, "${w.mount}${Fmt.fixed(w.usedPct, 0)}${gb(w.freeBytes)} free")
    }

    fun memory(d: HealthDoc): HealthRow? {
        val m = d.memUsedPct ?: return null
        val light = when {
            m >= 95 -> DOWN
            m >= 85 -> WARN
            else -> OK
        }
        return HealthRow("memory", "Memory", light, "${Fmt.fixed(m, 0)}% in use")
    }

    fun certificate(d: HealthDoc): HealthRow? {
        // Judge the one closest to running out, but a trusted one outranks a self-signed
        // fallback. Fall back to self-signed ones only when that is all there is.
        val certs = d.certs.filter { it.source != "self-signed" }.ifEmpty { d.certs }
        val c = certs.minByOrNull { it.daysLeft } ?: return null
        val light = when {
            c.daysLeft <= 7 -> DOWN
            c.daysLeft <= 14 -> WARN
            else -> OK
        }
        val detail = when {
            c.daysLeft < 0 -> "${c.domain}${plural(-c.daysLeft, "day")}"
            c.daysLeft == 0 -> "${c.domain} runs out today"
            else -> "${c.domain} runs out in ${plural(c.daysLeft, "day")}"
        }
        return HealthRow("cert", "Certificate", light, detail)
    }

    /**
     * Backup row: a failed verify first, then the stalest scheduled backup, then an app with
     * no backup yet, then the newest backup.
     */
    fun backup(d: HealthDoc, now: Long): HealthRow? {
        // Nothing to report when the worker has no backup information.
        if (!d.backupsAvailable) return null

        // Judge only backups of apps the worker still reports.
        val live = d.apps.map { it.id }.toSet()
        val backups = if (live.isNotEmpty()) d.backups.filter { it.app in live } else d.backups
        if (backups.isEmpty()) return HealthRow("backup", "Backup", INFO, "No apps to back up")

        val verifyFailed = backups.firstOrNull { it.verify == "failed" }
        val schedule = backups
            .filter { it.schedule != "off" }
            .mapNotNull { b -> b.newestMs?.let { b to it } }
            .filter { (_, ms) -> Iso.daysBetween(ms, now) > STALE_DAYS }
            .minByOrNull { (_, ms) -> ms }
        // Newly installed apps are not yet expected to have a backup.
        val never = backups.firstOrNull { it.newestMs == null && it.schedule != "off" && it.app !in d.newApps }
        val newest = backups.mapNotNull { it.newestMs }.maxOrNull()

        val (light, detail) = when {
            verifyFailed != null -> WARN to "A backup of ${pretty(verifyFailed.app)} didn't check out"
            schedule != null -> WARN to "${pretty(schedule.first.app)} was last backed up ${agoDays(schedule.second, now)}"
            never != null -> WARN to "${pretty(never.app)} has no backup yet"
            newest != null -> OK to "Last backup ${agoDays(newest, now)}"
            else -> INFO to "Backups are off"
        }
        return HealthRow("backup", "Backup", light, detail)
    }

    /**
     * How many updates are waiting. Basic mode counts system packages; otherwise the row
     * names the ZalvoTix update and the number of apps with updates.
     */
    fun updates(d: HealthDoc): HealthRow? {
        if (d.basic) {
            val count = d.osUpdates ?: return HealthRow("updates", "Updates", UNKNOWN, "Not known")
            if (count == 0) return HealthRow("updates", "Updates", OK, "Up to date")

            val security = d.osSecurityUpdates?.takeIf { it > 0 }
            val note = security?.let { plural(it, "security update") }.orEmpty()
            return HealthRow("updates", "Updates", INFO, "${plural(count, "update")} waiting$note")
        }

        if (d.updatesWaiting == 0) return HealthRow("updates", "Updates", OK, "Up to date")

        val named = listOfNotNull(
            if (d.coreUpdate) "ZalvoTix" + (d.coreLatest?.let { " $it" } ?: "") else null,
            d.appUpdates.takeIf { it.isNotEmpty() }?.let { plural(it.size, "app") },
        ).joinToString(" and ")

        return HealthRow("updates", "Updates", INFO, "$named waiting")
    }

    /** Disk, memory, certificate, restart, backup and update rows, then any extra rows from the worker. */
    fun system(d: HealthDoc, now: Long): List<HealthRow> =
        listOfNotNull(disk(d), memory(d), certificate(d), reboot(d), backup(d, now), updates(d)) + d.extra

    /** Restart-required is a fact about the box, so it gets a row of its own; only reported in basic mode. */
    fun reboot(d: HealthDoc): HealthRow? {
        if (d.basic && d.rebootRequired)
            return HealthRow("reboot", "Restart", WARN, "The server needs a restart to finish an update")
        return null
    }

    /** The overall light: red if any row is down, amber if any warns, green otherwise. */
    fun overall(d: HealthDoc, now: Long): Light {
        val rows = services(d) + apps(d) + system(d, now)
        return when {
            rows.any { it.light == DOWN } -> DOWN
            rows.any { it.light == WARN } -> WARN
            else -> OK
        }
    }

    /** Title and detail of every red or amber row. */
    fun attention(d: HealthDoc, now: Long): List<String> =
        (services(d) + apps(d) + system(d, now))
            .filter { it.light == DOWN || it.light == WARN }
            .map { "${it.title}: ${it.detail}" }

    /** Bytes in decimal GB; whole numbers from 10 GB up, one decimal below. */
    private fun gb(bytes: Long): String =
        if (bytes >= 10_000_000_000L) (bytes / 1_000_000_000L).toString()
        else Fmt.fixed(bytes / 1_000_000_000.0, 1)

    /** Days between two instants, printed the way a person says it. */
    fun agoDays(ms: Long, now: Long): String {
        val d = Iso.daysBetween(ms, now)
        return when {
            d <= 0 -> "today"
            d == 1 -> "yesterday"
            else -> "$d"
        }
    }

    /** The services that get a row of their own, in display order. */
    val KEY: List<String> = listOf(
        "crowdsec",
        "traefik",
        "authelia",
        "vaultwarden",
        "stalwart",
        "zalvotix",
        "crons",
    )

    /**
     * A readable name for a service, app or systemd unit id: hand-written names first, then
     * [AppIcons.title], then a helper of a known app, then [AppNames.of].
     */
    fun pretty(id: String): String {
        if (id.startsWith("unit:"))
            return id.removePrefix("unit:").removeSuffix(".service").split(*charArrayOf())
                .filter { it.isNotEmpty() }
                .joinToString(" ") { w ->
                    if (w.isNotEmpty()) w.first().uppercase() + w.substring(1) else w
                }
        return KNOWN[id] ?: AppIcons.title(id) ?: helperOf(id) ?: AppNames.of(id)
    }

    /** For "app-helper" ids: the parent app's title followed by the helper's capitalised words. */
    private fun helperOf(id: String): String? {
        val head = id.substringBefore('-', "")
        if (head.isEmpty()) return null
        val app = AppIcons.title(head) ?: return null
        val rest = id.substringAfter('-')
            .split(*charArrayOf())
            .filter { it.isNotEmpty() }
            .joinToString(" ") { w ->
                if (w.isNotEmpty()) w.first().uppercase() + w.substring(1) else w
            }
        return if (rest.isEmpty()) null else "$app$rest"
    }

    /** Hand-written names that take precedence over [AppIcons.title]. */
    private val KNOWN = mapOf(
        "jellyfin-aiostreams" to "Jellyfin's stream finder",
        "jellyfin-stremthru" to "Jellyfin's streaming helper",
        "jellyfin-decypharr" to "Jellyfin's Real-Debrid link",
        "jellyfin-prowlarr" to "Jellyfin's search sites (Prowlarr)",
        "jellyfin-radarr" to "Jellyfin's films (Radarr)",
        "jellyfin-sonarr" to "Jellyfin's TV shows (Sonarr)",
        "jellyfin-bazarr" to "Jellyfin's subtitles (Bazarr)",
        "jellyfin-seerr" to "Jellyfin's requests (Seerr)",
        "weblibreportal" to "ZalvoTix website",
        "wikilibreportal" to "ZalvoTix wiki",
        "snappymail" to "SnappyMail",
        "adguard" to "AdGuard Home",
        "librepost" to "LibrePost",
        "libremoney" to "LibreMoney",
        "zalvotix" to "ZalvoTix WebUI",
        "zalvotix_ip" to "IP lookup",
        "zalvotix_catalog" to "App catalog",
        "crons" to "Background jobs",
        "stalwart" to "Mail (Stalwart)",
    )
}
