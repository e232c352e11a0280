/*
 * Turns the multi-section text output of a backup server command into a BsDoc, and renders its
 * parts as short display strings. sections splits the output at "@@" header lines. doc then reads
 * JSON from the named sections through LpCli.json, checks schema prefixes, joins each source with
 * its drill record and assembles sources, devices, people, keyring and notices. action reduces a
 * command's exit code and JSON reply to an error message, or null for success. The formatting
 * functions from size to light each read one BsSource or BsDrill and share no state.
 */
package org.zalvotix.admin.health

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull
import org.zalvotix.admin.app.StandbyRead
import org.zalvotix.admin.model.plural
import org.zalvotix.admin.oneapp.NoticeItem
import org.zalvotix.admin.status.Fmt

object BackupServerRead {

    /**
     * Lines before the first header are dropped because current is still null. A repeated header
     * starts a new builder under the same key, so the later block wins. Example: "x\n@@ a\n1\n@@
     * b\n2" gives {a="1\n", b="2\n"}.
     */
    fun sections(out: String): Map<String, String> {
        val result = linkedMapOf<String, StringBuilder>()
        var current: StringBuilder? = null
        out.lineSequence().forEach { line ->
            if (line.startsWith("@@")) {
                current = StringBuilder()
                result[line.substring(2).trim()] = current!!
            } else current?.append(line)?.append('\n')
        }
        return result.mapValues { it.value.toString() }
    }

    /**
     * Only quoted JSON strings count here; a number or JSON null yields null. The number readers
     * below do not check isString.
     */
    private fun stringOrNull(e: JsonElement?): String? = (e as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull
    private fun longOrNull(e: JsonElement?): Long? = (e as? JsonPrimitive)?.longOrNull
    private fun doubleOrNull(e: JsonElement?): Double? = (e as? JsonPrimitive)?.doubleOrNull
    private fun booleanOrNull(e: JsonElement?): Boolean? = (e as? JsonPrimitive)?.booleanOrNull
    private fun objectOrNull(e: JsonElement?): JsonObject? = e as? JsonObject
    /**
     * A missing or non-array element gives an empty list, and non-object entries are skipped
     * rather than failing.
     */
    private fun arrayOfObjects(e: JsonElement?): List<JsonObject> =
        (e as? JsonArray)?.filterIsInstance<JsonObject>().orEmpty()

    /**
     * Alerts from the global section keep their own source field, and absent text fields become
     * empty strings.
     */
    private fun alerts(root: JsonObject?): List<BsAlert> =
        arrayOfObjects(root?.get("alerts")).map {
            BsAlert(stringOrNull(it["source"]) ?: "", stringOrNull(it["kind"]) ?: "",
                Iso.parse(stringOrNull(it["at"])), stringOrNull(it["text"]) ?: "") }

    /**
     * A record without a result reads as "failed", so drillShort, drillLine and light treat it as
     * a failed drill. Missing counts read as 0.
     */
    private fun drill(x: JsonObject?): BsDrill? {
        if (x == null) return null
        return BsDrill(Iso.parse(stringOrNull(x["at"])), stringOrNull(x["result"]) ?: "failed",
            longOrNull(x["snapshots"])?.toInt() ?: 0, longOrNull(x["tested"])?.toInt() ?: 0,
            longOrNull(x["files"]) ?: 0, longOrNull(x["bytes"]) ?: 0,
            longOrNull(x["seconds"])?.toInt() ?: 0, stringOrNull(x["error"]))
    }

    /**
     * Returns null only when the sources section is absent, unparsable or carries the wrong schema
     * prefix; every other section is optional. now is stored as takenAt and not used otherwise.
     */
    fun doc(out: String, now: Long): BsDoc? {
        val sec = sections(out)
        val sources = LpCli.json(sec["sources"] ?: "") ?: return null
        if (!LpCli.schemaOf(sources).startsWith("librebackup.sources/")) return null

        // Drill entries without a name share the null key, and the last one wins; no source looks
        // it up, because unnamed sources are dropped below.
        val drillByName = mutableMapOf<String?, JsonObject>()
        for (d in arrayOfObjects(LpCli.json(sec["drills"] ?: "")?.get("sources")))
            drillByName[stringOrNull(d["name"])] = d

        val globalAlerts = alerts(LpCli.json(sec["alerts"] ?: ""))
        val version = LpCli.json(sec["version"] ?: "")

        // Sources without a string name are skipped.
        val list = arrayOfObjects(sources["sources"]).mapNotNull { s ->
            val name = stringOrNull(s["name"]) ?: return@mapNotNull null
            val quota = objectOrNull(s["quota"])
            val sched = objectOrNull(s["schedule"])
            val rt = objectOrNull(s["restore_test"])
            // Each drill field prefers the separate drills section and falls back to the source's
            // own restore_test, field by field. So "last" may come from one place and "running"
            // from the other.
            val dj = drillByName[name]
            BsSource(
                name = name,
                state = stringOrNull(s["state"]) ?: "UNKNOWN",
                ok = booleanOrNull(s["ok"]) ?: false,
                lastBackupMs = Iso.parse(stringOrNull(s["last_backup"])),
                ageHours = doubleOrNull(s["age_hours"]),
                sizeBytes = longOrNull(s["size_bytes"]),
                quota = quota?.let { BsQuota(longOrNull(it["limit_bytes"]), longOrNull(it["used_bytes"]),
                    stringOrNull(it["state"]) ?: "ok", booleanOrNull(it["held"]) ?: false) },
                scheduleEnabled = booleanOrNull(sched?.get("enabled")) ?: true,
                scheduleTime = stringOrNull(sched?.get("time")),
                nextMs = Iso.parse(stringOrNull(sched?.get("next"))),
                paused = booleanOrNull(s["paused"]) ?: false,
                running = booleanOrNull(s["running"]) ?: false,
                queued = booleanOrNull(s["queued"]) ?: false,
                drill = drill(objectOrNull(dj?.get("last")) ?: objectOrNull(rt?.get("last"))),
                drillRunning = booleanOrNull(dj?.get("running")) ?: (booleanOrNull(rt?.get("running")) ?: false),
                drillRequested = booleanOrNull(dj?.get("requested")) ?: (booleanOrNull(rt?.get("requested")) ?: false),
                address = stringOrNull(s["address"]),
                lpVersion = stringOrNull(s["zalvotix_version"]),
                note = stringOrNull(s["note"]),
                pendingApproval = booleanOrNull(s["pending_approval"]) ?: false,
                alerts = arrayOfObjects(s["alerts"]).map {
                    // Per-source alerts are tagged with the source's name, unlike the global
                    // alerts.
                    BsAlert(name, stringOrNull(it["kind"]) ?: "", Iso.parse(stringOrNull(it["at"])),
                        stringOrNull(it["text"]) ?: "") },
                serverId = stringOrNull(s["server_id"]) ?: stringOrNull(s["install_id"]),
                movedTo = stringOrNull(objectOrNull(s["retired"])?.get("moved_to"))?.takeIf { it.isNotBlank() },
            )
        }

        // The devices section is ignored unless its schema prefix matches, which leaves both the
        // device list and the map empty.
        val devicesJson = LpCli.json(sec["devices"] ?: "")
            ?.takeIf { LpCli.schemaOf(it).startsWith("librebackup.app-devices/") }
        val devices = arrayOfObjects(devicesJson?.get("devices")).mapNotNull { d ->
            val id = stringOrNull(d["id"]) ?: return@mapNotNull null
            BsDevice(
                id = id,
                name = stringOrNull(d["name"]).orEmpty(),
                sshFp = stringOrNull(d["ssh_fp"]),
                unlockKey = booleanOrNull(d["unlockKey"]),
                platform = stringOrNull(d["platform"])?.takeIf { it.isNotBlank() },
                personId = stringOrNull(objectOrNull(d["person"])?.get("id"))?.takeIf { it.isNotBlank() } ?: "owner",
            )
        }
        // Only an unlockKey of exactly true maps to true; null and false both map to false. With a
        // duplicate id, the last device wins.
        val deviceMap = devices.associate { it.id to (it.unlockKey == true) }

        // The installed version from the version section takes precedence over the version field
        // in sources.
        return BsDoc(
            version = stringOrNull(version?.get("installed")) ?: stringOrNull(sources["version"]),
            updateAvailable = booleanOrNull(version?.get("update_available")) ?: false,
            latest = stringOrNull(version?.get("latest")),
            sources = list,
            alerts = globalAlerts,
            takenAt = now,
            devices = deviceMap,
            // The first non-empty line without spaces, with surrounding quotes stripped.
            publicEndpoint = sec["endpoint"]?.lineSequence()?.map { it.trim().trim('"', '\'') }
                ?.firstOrNull { it.isNotEmpty() && !it.contains(' ') },
            deviceList = devices,
            // The off-server vault copy rows, when a vaultcopy section was fetched.
            vaultCopies = sec["vaultcopy"]?.let { StandbyRead.rows(it) },
            // The vault server details, when a vaultserver section was fetched.
            vaultServer = sec["vaultserver"]?.let { VaultServerInfo.parse(it) },
            id = sec["id"]?.let { LpCli.json(it) }
                ?.let { stringOrNull(it["id"]) }?.trim()?.lowercase()
                ?.takeIf { Regex("[0-9a-f]{16}").matches(it) },
            // People and the keyring.
            people = sec["people"]?.let { LpCli.json(it) }
                ?.takeIf { LpCli.schemaOf(it).startsWith("librebackup.people/") }
                ?.let { p ->
                    arrayOfObjects(p["people"]).mapNotNull { o ->
                        val id = stringOrNull(o["id"]) ?: return@mapNotNull null
                        // A person without a name shows the id, and a missing role defaults to
                        // "admin".
                        BsPerson(id, stringOrNull(o["name"]) ?: id,
                            stringOrNull(o["role"]) ?: "admin",
                            longOrNull(o["deviceCount"])?.toInt() ?: 0)
                    }
                },
            keyring = sec["status"]?.let { LpCli.json(it) }
                ?.let { objectOrNull(it["keyring"]) }?.let {
                    // JSON null already yields no content; a literal "null" string is also treated
                    // as no timestamp.
                    BsKeyring(
                        kept = booleanOrNull(it["kept"]) ?: false,
                        at = (it["at"] as? JsonPrimitive)?.contentOrNull
                            ?.takeIf { s -> s != "null" },
                    )
                },
            // Notices, newest first; an empty section reads as no inbox, not as an error.
            notices = notices(sec["notices"] ?: ""),
        )
    }

    // Each text field is stripped of control characters, trimmed and capped in length.
    fun notices(out: String): List<NoticeItem> {
        // Unparsable or empty output gives an empty list. Only the first 100 entries are examined,
        // before any are filtered out.
        val json = LpCli.json(out) ?: return emptyList()
        return arrayOfObjects(json["notifications"]).take(100).mapNotNull { o ->
            val id = stringOrNull(o["id"]) ?: return@mapNotNull null
            // The id must be 1 to 64 characters drawn from letters, digits, underscore, dot and
            // hyphen; other entries are dropped.
            if (!Regex("[A-Za-z0-9_.-]{1,64}").matches(id)) return@mapNotNull null
            val title = clean(stringOrNull(o["title"]), 160)
            // An entry whose title is empty after cleaning is dropped. The descending sort
            // compares atIso as text, and entries without a timestamp sort last.
            if (title.isEmpty()) return@mapNotNull null
            NoticeItem(
                id = id,
                atIso = stringOrNull(o["at"]).orEmpty(),
                event = clean(stringOrNull(o["event"]), 24),
                appName = "",
                high = stringOrNull(o["level"]) == "high",
                title = title,
                body = clean(stringOrNull(o["body"]), 500),
                null,
                read = booleanOrNull(o["read"]) ?: false,
            )
        }.sortedByDescending { it.atIso }
    }

    private fun clean(s: String?, max: Int): String =
        s.orEmpty().filter { it >= ' ' }.trim().take(max)

    /** null = success. The daemon's envelope is the truth; refusals live in it. */
    fun action(exit: Int, out: String): String? {
        val json = LpCli.json(out)
        return when {
            json == null -> if (exit != 0) "The LibreBackup did not answer." else null
            LpCli.schemaOf(json).startsWith("librebackup.error/") ->
                objectOrNull(json["error"])?.let { stringOrNull(it["message"]) }
                    ?: "The LibreBackup refused."
            booleanOrNull(json["ok"]) == false -> stringOrNull(json["message"])
                ?: "The LibreBackup refused."
            else -> null
        }
    }

    /**
     * Units are decimal. Example: 1_500_000_000 is at least 1e9, so 1.5 is formatted with one
     * decimal and "GB" is appended. MB and KB use no decimals.
     */
    fun size(bytes: Long?): String {
        if (bytes == null) return "?"
        return when {
            bytes >= 1_000_000_000_000L -> "${Fmt.fixed(bytes / 1e12, 1)} TB"
            bytes >= 1_000_000_000L -> "${Fmt.fixed(bytes / 1e9, 1)} GB"
            bytes >= 1_000_000L -> "${Fmt.fixed(bytes / 1e6, 0)} MB"
            bytes >= 1_000L -> "${Fmt.fixed(bytes / 1e3, 0)} KB"
            else -> "$bytes B"
        }
    }

    /**
     * A known last-backup time takes precedence over the server's ageHours. Example: 90 minutes
     * ago gives 1.5 hours, which Fmt.span receives as 5400. Anything under an hour, including a
     * timestamp in the future, reads "just now".
     */
    fun age(s: BsSource, now: Long): String {
        val hours = s.lastBackupMs?.let { (now - it) / 3_600_000.0 } ?: s.ageHours
            ?: return "No backup yet"
        if (hours < 1) return "just now"
        return "${Fmt.span((hours * 3600).toLong())} ago"
    }

    /**
     * Without a quota or without a limit, only the plain size is shown. Used bytes fall back to
     * the source's size.
     */
    fun quota(s: BsSource): String {
        val q = s.quota ?: return size(s.sizeBytes)
        if (q.limitBytes == null) return size(s.sizeBytes)
        val held = if (q.held) " · held" else ""
        return "${size(q.usedBytes ?: s.sizeBytes)} of ${size(q.limitBytes)}$held"
    }

    /**
     * Paused takes precedence over a disabled schedule.
     */
    fun schedule(s: BsSource): String {
        if (s.paused) return "Paused"
        if (!s.scheduleEnabled) return "No schedule"
        val time = s.scheduleTime
        if (time != null) return "Nightly at $time"
        return "Scheduled"
    }

    /**
     * A missing drill time is measured as today, because it counts from now to now. Any result
     * other than "ok" or "partial" reads as failed.
     */
    fun drillShort(d: BsDrill?, now: Long): String {
        if (d == null) return "Not yet"
        val atMs = d.atMs
        val days = Iso.daysBetween(atMs ?: now, now)
        val when_ = when {
            days <= 0 -> "today"
            days == 1 -> "yesterday"
            else -> "$days days ago"
        }
        return when (d.result) {
            "ok" -> when_.replaceFirstChar { it.uppercase() }
            "partial" -> "Partly, $when_"
            else -> "Failed $when_"
        }
    }

    /**
     * The " · held" suffix is cut off, and ".0 " is removed. Example: "2.0 GB of 5.0 GB" becomes
     * "2 GB of 5 GB" and then "2 of 5 GB". Mixed units such as "800 MB of 1.5 GB", and plain sizes
     * without "of", are returned unchanged.
     */
    fun quotaShort(s: BsSource): String {
        val dot = quota(s).indexOf(" · ")
        val base = if (dot >= 0) quota(s).substring(0, dot) else quota(s)
        val trimmed = base.replace(".0 ", " ")
        val parts = Regex("""^(\S+) (\S+) of (\S+) (\S+)$""").find(trimmed) ?: return trimmed
        val (usedNum, usedUnit, limitNum, limitUnit) = parts.destructured
        return if (usedUnit == limitUnit) "$usedNum of $limitNum $limitUnit" else trimmed
    }

    /**
     * Same day wording as drillShort. A failed drill appends at most 80 characters of its error.
     */
    fun drillLine(d: BsDrill?, now: Long): String {
        if (d == null) return "No restore drill yet"
        val atMs = d.atMs
        val days = Iso.daysBetween(atMs ?: now, now)
        val when_ = when {
            days <= 0 -> "today"
            days == 1 -> "yesterday"
            else -> "$days days ago"
        }
        return when (d.result) {
            "ok" -> "Restore drill passed $when_ (${plural(d.tested, "snapshot")} tested)"
            "partial" -> "Restore drill partly passed $when_"
            else -> "Restore drill failed $when_" +
                (d.error?.let { ": ${it.take(80)}" } ?: "")
        }
    }

    /**
     * Branch order matters. Moved, pending and paused sources are INFO whatever their health. A
     * healthy source is WARN if it has alerts, a full quota or a partial drill. An unhealthy STALE
     * source without alerts is WARN. Everything else is DOWN, including ok sources whose last
     * drill failed.
     */
    fun light(s: BsSource): Light = when {
        s.movedTo != null || s.pendingApproval || s.paused -> Light.INFO
        s.ok && s.drill?.result != "failed" ->
            if (s.alerts.isNotEmpty() || s.quota?.state == "full" || s.drill?.result == "partial") Light.WARN
            else Light.OK
        s.state == "STALE" && s.alerts.isEmpty() -> Light.WARN
        else -> Light.DOWN
    }
}
