package org.zalvotix.admin.health

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

/**
 * The health document parsed into the bits the cards and the
 * sub-screens need — empty / zero defaults for anything missing, so one
 * odd field never sinks the whole parse. [takenAt] is the time of the
 * fetch.
 */
class HealthDoc(
    val generatedMs: Long?,
    val name: String?,
    val hostname: String?,
    val uptimeSec: Long?,
    val apps: List<HealthApp>,
    val services: List<HealthService>,
    val disks: List<HealthDisk>,
    val memUsedPct: Double?,
    val load1: Double?,
    val cpus: Int?,
    val encrypted: Boolean?,
    val certs: List<HealthCert>,
    val coreUpdate: Boolean,
    val coreLatest: String?,
    val appUpdates: List<AppUpdate>,
    val footprintUpdate: Boolean,
    val backupsAvailable: Boolean,
    val backups: List<HealthBackup>,
    /** Time of the fetch. */
    val takenAt: Long = 0L,

    // ── Basic-mode fields ─────────────────────────────────────────────
    //
    // The basic doc carries OS state instead of the app/certificate/
    // backup fields above.

    /** True for the slim OS-only doc. */
    val basic: Boolean = false,

    /** Failed systemd unit names. Empty on a full doc. */
    val failedUnits: List<String> = emptyList(),

    /** A reboot is pending after an OS patch landed. */
    val rebootRequired: Boolean = false,

    /** Total OS packages with an update pending; null on a full doc. */
    val osUpdates: Int? = null,

    /** Security subset of [osUpdates]; null on a full doc. */
    val osSecurityUpdates: Int? = null,
) {
    /** Extra rows, set after parsing. */
    var extra: List<HealthRow> = emptyList()
    /** The attention items. */
    var attention: List<AttentionItem> = emptyList()
    /**
     * Null when the doc has no `activity` object.
     */
    var activity: HealthActivity? = null
    /** Held ids are left out of [down]. */
    var quiet: Quiet = Quiet.NONE
    /** Ids of newly seen apps. */
    var newApps: Set<String> = emptySet()

    /** The most-full disk. */
    val worstDisk: HealthDisk? get() = disks.maxByOrNull { it.usedPct }

    /**
     * With duplicate ids, the first entry wins.
     */
    fun app(id: String): HealthApp? = apps.firstOrNull { it.id == id }
    fun service(id: String): HealthService? = services.firstOrNull { it.id == id }

    /**
     * Down services + apps the server said are down, distilled to ids —
     * a held-down stays silent and an installed service outranks a
     * docker "down". Failed systemd units follow under a disjoint
     * "unit:" id namespace so a unit can never shadow a same-named app.
     */
    fun down(): List<String> =
        (services.filter { it.down && it.id !in quiet.held }.map { it.id } +
                apps.filter { it.down && it.id !in quiet.held && service(it.id)?.installed != true }.map { it.id } +
                failedUnits.map { "unit:$it" }).distinct()

    /** Pending updates: OS packages on the basic plan, else the core
     *  update plus the app updates. */
    val updatesWaiting: Int
        get() = if (basic) (osUpdates ?: 0) else (if (coreUpdate) 1 else 0) + appUpdates.size

    companion object {
        /**
         * Only JSON strings count. A number, boolean or null in a string field gives null, so a
         * row keyed on that field is dropped.
         */
        private fun str(e: JsonElement?): String? =
            (e as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull
        /**
         * Like dbl and bool, this reads the primitive's content, so a quoted "42" still parses. A
         * fractional 12.5 gives null.
         */
        private fun num(e: JsonElement?): Long? = (e as? JsonPrimitive)?.longOrNull
        private fun dbl(e: JsonElement?): Double? = (e as? JsonPrimitive)?.doubleOrNull
        private fun bool(e: JsonElement?): Boolean? = (e as? JsonPrimitive)?.booleanOrNull
        private fun obj(e: JsonElement?): JsonObject? = e as? JsonObject
        /**
         * A missing or non-array field gives an empty list, and non-object elements are skipped.
         */
        private fun arr(e: JsonElement?): List<JsonObject> =
            (e as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }

        /**
         * Lenient time: a number is epoch seconds (≥1e11 ⇒ ms), a
         * string goes through [Iso.parse].
         */
        private fun time(e: JsonElement?): Long? {
            val p = e as? JsonPrimitive ?: return null
            // A number below 1e11 is taken as epoch seconds and scaled to ms, so 1_700_000_000
            // becomes 1_700_000_000_000. Anything at or above it is already ms and passes through
            // unchanged.
            p.longOrNull?.let { return if (it < 100_000_000_000L) it * 1000 else it }
            // Any primitive that isn't a whole number lands here, including a fractional number
            // like 1.5, which reaches Iso.parse as its text.
            return p.contentOrNull?.let { Iso.parse(it) }
        }

        /**
         * Activity rows, lenient across the daemon's possible shapes: a
         * bare string, an object with `app`, or one listing `apps` —
         * `kind`/`label` from whichever spelling arrived. A row this
         * can't read is dropped, never the whole list.
         */
        private fun parseActivityItems(e: JsonElement?): List<ActivityItem> =
            (e as? JsonArray).orEmpty().mapNotNull {
                // A JSON null is a JsonPrimitive with null content, so it is dropped here. A bare
                // string becomes both kind and label.
                when (it) {
                    is JsonPrimitive -> it.contentOrNull?.let { s -> ActivityItem(s, s, emptySet(), null) }
                    is JsonObject -> {
                        // The kind spelling is taken in this order, and the first string present
                        // wins.
                        val kind = str(it["kind"]) ?: str(it["task"]) ?: str(it["type"]) ?: str(it["name"]) ?: ""
                        val label = str(it["label"]) ?: str(it["title"]) ?: ""
                        val apps = listOfNotNull(str(it["app"])) +
                            (it["apps"] as? JsonArray).orEmpty().mapNotNull { a -> (a as? JsonPrimitive)?.contentOrNull }
                        // Finish time under whichever spelling the daemon
                        // ships — null when none of them is present.
                        val finishedAt = time(it["finished_at"]) ?: time(it["finishedAt"])
                            ?: time(it["finished"]) ?: time(it["ended"]) ?: time(it["end"]) ?: time(it["at"])
                        // The set merges `app` and `apps`, so an app named in both counts once.
                        ActivityItem(kind, label, apps.toSet(), finishedAt)
                    }
                    else -> null
                }
            }

        fun parse(o: JsonObject, takenAt: Long): HealthDoc {
            // Activity (may be absent): the "now" rows, the finished
            // "recent" rows, and whether an update window is going.
            val activity = obj(o["activity"])?.let { a ->
                val now = parseActivityItems(a["now"])
                // This reads object rows only, so a bare-string "update…" row in `now` never marks
                // an update.
                val updating = arr(a["now"]).any { row ->
                    val kind = str(row["kind"]) ?: str(row["task"]) ?: str(row["type"]) ?: ""
                    kind.lowercase().startsWith("update")
                }
                // Running when any of the flat lock flags is set, or when
                // an `update` object is present and doesn't say
                // `running: false`.
                val running = (bool(a["updating"]) == true)
                    || (bool(a["update_lock"]) == true)
                    || (bool(a["updateLock"]) == true)
                    || (obj(a["update"])?.let { bool(it["running"]) ?: true } == true)
                val recent = parseActivityItems(a["recent"])
                // The live window's start + target, from the update row in
                // "now" or else from the `update` object.
                val updating2 = updating || running
                // If an update row exists but carries none of to/version/target, the elvis below
                // still falls back to the `update` object.
                val windowVersion = arr(a["now"]).firstOrNull { row ->
                    val kind = str(row["kind"]) ?: str(row["task"]) ?: str(row["type"]) ?: ""
                    kind.lowercase().startsWith("update")
                }?.let { row -> str(row["to"]) ?: str(row["version"]) ?: str(row["target"]) }
                    ?: obj(a["update"])?.let { u -> str(u["to"]) ?: str(u["version"]) }
                // The fallback works the same way for the start time: an update row without a
                // start field defers to `update`.
                val windowStarted = arr(a["now"]).firstOrNull { row ->
                    val kind = str(row["kind"]) ?: str(row["task"]) ?: str(row["type"]) ?: ""
                    kind.lowercase().startsWith("update")
                }?.let { row ->
                    time(row["startedAt"]) ?: time(row["started"]) ?: time(row["since"]) ?: time(row["started_at"])
                } ?: obj(a["update"])?.let { u -> time(u["started"]) ?: time(u["since"]) }
                HealthActivity(
                    now = now, recent = recent, updating = updating2,
                    updateTo = windowVersion, updateStarted = windowStarted,
                )
            }

            // A missing section leaves its fields null or empty instead of failing the parse.
            val server = obj(o["server"])
            val system = obj(o["system"])
            val updates = obj(o["updates"])
            val backupsRoot = obj(o["backups"])

            // Constructor arguments run in order, so a missing or non-string id returns before the
            // row is built and skips that app only.
            val apps = arr(o["apps"]).mapNotNull { a ->
                val c = obj(a["containers"])
                HealthApp(
                    id = str(a["id"]) ?: return@mapNotNull null,
                    state = str(a["state"]) ?: "unknown",
                    health = str(a["health"]) ?: "none",
                    total = num(c?.get("total"))?.toInt() ?: 0,
                    running = num(c?.get("running"))?.toInt() ?: 0,
                    unhealthy = num(c?.get("unhealthy"))?.toInt() ?: 0,
                    reason = str(a["reason"])?.ifBlank { null },
                    restartHelps = bool(a["restart_helps"]),
                    waitingFor = str(a["waiting_for"])?.ifBlank { null },
                    since = time(a["since"]),
                )
            }

            val services = arr(o["services"]).mapNotNull { s ->
                val d = obj(s["detail"])
                HealthService(
                    id = str(s["id"]) ?: return@mapNotNull null,
                    name = str(s["name"]) ?: (str(s["id"]) ?: ""),
                    installed = bool(s["installed"]) ?: false,
                    state = str(s["state"]) ?: "unknown",
                    bans = num(d?.get("bans"))?.toInt(),
                    alerts24h = num(d?.get("alerts_24h"))?.toInt(),
                )
            }

            // A disk needs both a mount and used_percent; without either it is dropped rather than
            // shown at 0%. worstDisk ranks on used_percent.
            val disks = arr(system?.get("disks")).mapNotNull { d ->
                HealthDisk(
                    mount = str(d["mount"]) ?: return@mapNotNull null,
                    usedPct = dbl(d["used_percent"]) ?: return@mapNotNull null,
                    totalBytes = num(d["total_bytes"]) ?: 0,
                    freeBytes = num(d["free_bytes"]) ?: 0,
                )
            }

            val memo = obj(system?.get("memory"))
            val load = obj(system?.get("load"))
            val encryption = obj(system?.get("disk_encryption"))

            // A cert without days_left is dropped, so an unknown expiry never reads as zero days.
            val certs = arr(o["certificates"]).mapNotNull { c ->
                HealthCert(
                    domain = str(c["domain"]) ?: return@mapNotNull null,
                    source = str(c["source"]) ?: "",
                    daysLeft = (num(c["days_left"]) ?: return@mapNotNull null).toInt(),
                )
            }

            val coreUpd = obj(updates?.get("core"))
            val appUpdates = arr(updates?.get("apps")).mapNotNull { u ->
                AppUpdate(
                    app = str(u["app"]) ?: return@mapNotNull null,
                    current = str(u["current"]),
                    available = str(u["available"]),
                )
            }

            val backups = arr(backupsRoot?.get("apps")).mapNotNull { b ->
                HealthBackup(
                    app = str(b["app"]) ?: return@mapNotNull null,
                    newest = str(b["newest"]),
                    verify = str(b["verify"]),
                    schedule = str(b["schedule"]),
                )
            }

            val attention = arr(o["attention"]).mapNotNull { a ->
                AttentionItem(
                    id = str(a["id"]) ?: return@mapNotNull null,
                    app = str(a["app"]) ?: "",
                    name = str(a["name"]) ?: (str(a["app"]) ?: ""),
                    severity = str(a["severity"]) ?: "warn",
                    reason = str(a["reason"]) ?: "",
                    appsWaiting = (a["apps_waiting"] as? JsonArray).orEmpty()
                        .mapNotNull { w -> (w as? JsonPrimitive)?.contentOrNull },
                    action = parseAction(obj(a["action"])),
                )
            }

            // `generated` is read only as an ISO string, not through time(), so a numeric value
            // reaches Iso.parse as null. The basic-mode fields keep their constructor defaults
            // here.
            val doc = HealthDoc(
                generatedMs = Iso.parse(str(o["generated"])),
                name = str(server?.get("name")),
                hostname = str(server?.get("hostname")),
                uptimeSec = num(server?.get("uptime_seconds")),
                apps = apps,
                services = services,
                disks = disks,
                memUsedPct = dbl(memo?.get("used_percent")),
                load1 = dbl(load?.get("one")),
                cpus = num(load?.get("cpus"))?.toInt(),
                encrypted = bool(encryption?.get("encrypted")),
                certs = certs,
                coreUpdate = bool(coreUpd?.get("available")) ?: false,
                coreLatest = str(coreUpd?.get("latest")),
                appUpdates = appUpdates,
                footprintUpdate = bool(updates?.get("footprint_update_needed")) ?: false,
                backupsAvailable = bool(backupsRoot?.get("available")) ?: false,
                backups = backups,
                takenAt = takenAt,
            )
            // These are vars outside the constructor, so they are set after it. extra, quiet and
            // newApps keep their defaults.
            doc.attention = attention
            doc.activity = activity
            return doc
        }

        /**
         * The attention action, recursive through `then`, following at
         * most two nested levels.
         */
        private fun parseAction(o: JsonObject?, depth: Int = 0): AttentionAction? {
            // An action without a string kind is dropped, and its whole `then` chain goes with it.
            if (o == null) return null
            // The chain holds at most three actions: the root at depth 0 plus `then` at depths 1
            // and 2. A `then` at depth 2 is ignored.
            val kind = str(o["kind"]) ?: return null
            return AttentionAction(
                kind = kind,
                label = str(o["label"]) ?: "",
                app = str(o["app"]),
                tool = str(o["tool"]),
                key = str(o["key"]),
                url = str(o["url"]),
                then = if (depth < 2) parseAction(obj(o["then"]), depth + 1) else null,
            )
        }
    }
}
