package org.zalvotix.admin.health

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

import org.zalvotix.admin.model.appJson
import org.zalvotix.admin.model.plural
import org.zalvotix.admin.oneapp.AppPerson

/**
 * People & Access: reads the `--json` output of the people, access, device and invite commands.
 *
 * Needs ZalvoTix >= 0.10.59. Output that is not in the expected dialect reads as "no data"
 * (null), so the screen can show an "update the server" note instead of a failure.
 */
object People {

    const val NEEDS = "0.10.59"
    /**
     * This repeats the version in NEEDS as text; the two are separate literals.
     */
    const val NEEDS_TEXT = "Needs ZalvoTix 0.10.59"

    class Person(
        val username: String,
        val name: String,
        val email: String?,
        val admin: Boolean,
        val disabled: Boolean,
        val groups: List<String>,
        /** App ids they may sign in to; empty until filled. */
        val apps: List<String> = emptyList(),
        /** Their devices; null until filled. */
        val devices: List<PersonDevice>? = null,
        /**
         * The portal owner, as opposed to another admin. Read from the people output, or set by
         * `withOwner()` for app owners missing from it.
         */
        val owner: Boolean = false,
    )

    /** A person's device line. */
    class PersonDevice(
        val name: String,
        /** The device id; for app devices, the app device's id. */
        val deviceId: String?,
        val address: String?,
        val platform: String?,
        val keyChangedAtMs: Long?,
        /** Last handshake (or, for app devices, last seen), in ms. */
        val lastHandshakeMs: Long?,
        val connected: Boolean,
        /** A signed-in app device: no address and no connection state. */
        val app: Boolean = false,
        /** The person's own name for the device; null means unnamed. */
        val note: String? = null,
    )

    /** A device row from the server's device table. */
    class ServerDevice(
        val name: String,
        val address: String?,
        val platform: String?,
        /** Owner's name; null when absent or blank. */
        val person: String?,
        val admin: Boolean,
        val connected: Boolean,
        val lastHandshakeMs: Long?,
        val note: String?,
    )

    class Invite(
        val id: String,
        val code: String,
        val link: String,
        val person: String,
        val deviceName: String,
        val expiresAtMs: Long?,
        /** null = not told by the CLI. */
        val mail: Boolean? = null,
        val emailed: Boolean? = null,
        val emailedTo: String? = null,
        /** "family" | "admin". */
        val role: String? = null,
        /** The window the invite is open for; null when the CLI reports only the expiry, where
         * [windowText] falls back to the expiry arithmetic. */
        val hours: Int? = null,
    ) {
        /**
         * A missing role reads as not admin.
         */
        val isAdmin: Boolean get() = role == "admin"
    }

    class OpenInvite(
        val id: String,
        val person: String,
        val deviceName: String,
        val expiresAtMs: Long?,
    )

    /** Whether the invite can be sent by mail; false when unknown. */
    fun canEmail(inv: Invite?): Boolean = inv?.mail == true

    /**
     * A string leaf of the dialect. Anything else reads as null:
     * `contentOrNull` alone would stringify `false` to "false".
     */
    private fun JsonElement?.stringContent(): String? =
        (this as? JsonPrimitive)?.let { if (it.isString) it.contentOrNull else null }

    /**
     * Unlike stringContent, numbers and booleans in the array are kept as their text; JSON nulls
     * and non-primitives are dropped.
     */
    private fun JsonElement?.stringList(): List<String> =
        (this as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.orEmpty()

    /**
     * A non-array reads as empty, and non-object entries are dropped without failing the rest.
     */
    private fun JsonElement?.objs(): List<JsonObject> =
        (this as? JsonArray)?.filterIsInstance<JsonObject>().orEmpty()

    /**
     * Did the server say, in the people dialect, that there is no Authelia to sign anyone into?
     *
     * That answer is an envelope with a `zalvotix.people/` schema and
     * `authelia_installed: false`. The schema pin means other people output never trips this.
     */
    fun signInOff(out: String): Boolean {
        val obj = LpCli.json(out) ?: return false
        if (!LpCli.schemaOf(obj).startsWith("zalvotix.people/")) return false
        // Only a real JSON false answers yes; an absent, null or non-boolean flag reads as sign-in
        // being available.
        return (obj["authelia_installed"] as? JsonPrimitive)?.booleanOrNull == false
    }

    /**
     * Owners first. Records without a username are skipped, not shown blank.
     */
    fun list(out: String): List<Person>? {
        val obj = LpCli.json(out) ?: return null
        // Schema pinned: an unrecognised dialect reads as "no readable answer", never as data —
        // a fork's `{"people":[{"username":"mallory",...}]}` must not name a household member.
        if (!LpCli.schemaOf(obj).startsWith("zalvotix.people/")) return null
        // sortedBy is stable and false sorts before true, so owners come first and the order
        // within each group is kept.
        return obj["people"].objs().mapNotNull { o ->
            // A row without a username is skipped, not crashed on.
            val username = o["username"].stringContent() ?: return@mapNotNull null
            Person(
                username = username,
                name = o["display_name"].stringContent() ?: username,
                email = o["email"].stringContent(),
                admin = (o["admin"] as? JsonPrimitive)?.booleanOrNull == true,
                disabled = (o["disabled"] as? JsonPrimitive)?.booleanOrNull == true,
                groups = o["groups"].stringList(),
                // An absent flag reads as not the owner.
                owner = (o["owner"] as? JsonPrimitive)?.booleanOrNull == true,
            )
        }.sortedBy { !it.owner }
    }

    /**
     * Put the app owners who are not in [list] (matched by username) in front of it, as admins
     * and owners. Owners already in [list] are left as they are; nothing doubles.
     */
    fun withOwner(list: List<Person>, app: List<AppPerson>?): List<Person> {
        // Matching is by exact username only; an app owner whose username differs from the list's
        // entry is added as a second person.
        val missing = app.orEmpty()
            .filter { it.role == "owner" && list.none { p -> p.username == it.username } }
            .map { Person(it.username, it.name ?: it.username, null, admin = true, disabled = false, groups = emptyList(), owner = true) }
        // App owners missing from the list go in front of it, in the order the app gave them.
        return missing + list
    }

    /**
     * `access list --json` → which sign-in apps each person may open. Schema pinned like list();
     * anything else reads as null.
     */
    fun appsByPerson(out: String): Map<String, List<String>>? {
        val obj = LpCli.json(out) ?: return null
        if (!LpCli.schemaOf(obj).startsWith("zalvotix.access/")) return null
        // If a username repeats, toMap keeps the later row's apps.
        return obj["people"].objs().mapNotNull { o ->
            val username = o["username"].stringContent() ?: return@mapNotNull null
            username to o["apps"].stringList()
        }.toMap()
    }

    /**
     * Command output holding a JSON array of devices → one row per named device. Terminal colour
     * codes are stripped, then the array is cut out of whatever else was printed; no readable
     * array reads as null.
     */
    fun serverDevices(out: String): List<ServerDevice>? {
        // Colour codes are removed first so they cannot hide the line start the array pattern
        // looks for.
        val clean = Regex("\u001b\\[[0-9;]*[A-Za-z]").replace(out, "")
        // The first line that opens an array of objects (or an empty array)
        val range = Regex("(?m)^\\s*\\[\\s*[{\\]]").find(clean)?.range ?: return null
        // The match can start with leading whitespace, so the '[' itself is looked up from there.
        val open = clean.indexOf('[', range.first)
        // The array runs to the last ']' anywhere in the output, so arrays nested inside the
        // objects stay whole.
        val close = clean.lastIndexOf(']')
        // No ']' after the opening '[' means there is no array to cut out.
        if (open < 0 || close <= open) return null
        // A malformed slice throws from the parser; runCatching turns that into null, as does
        // valid JSON that is not an array.
        val array = runCatching { appJson.parseToJsonElement(clean.substring(open, close + 1)) as? JsonArray }
            .getOrNull() ?: return null
        return array.objs().mapNotNull { o ->
            val name = o["name"].stringContent() ?: return@mapNotNull null
            ServerDevice(
                name = name,
                address = o["address"].stringContent(),
                platform = o["platform"].stringContent(),
                person = o["person"].stringContent()?.takeIf { it.isNotBlank() },
                admin = (o["admin"] as? JsonPrimitive)?.booleanOrNull == true,
                connected = (o["connected"] as? JsonPrimitive)?.booleanOrNull == true,
                // Unix seconds; 0 means never
                lastHandshakeMs = (o["latest_handshake"] as? JsonPrimitive)?.contentOrNull
                    ?.toLongOrNull()?.takeIf { it > 0 }?.times(1000),
                note = o["note"].stringContent()?.trim()?.takeIf { it.isNotEmpty() },
            )
        }
    }

    /**
     * `device list --json` → private-network devices followed by signed-in app devices.
     * Null when neither list is present.
     */
    fun devices(out: String): List<PersonDevice>? {
        val obj = LpCli.json(out) ?: return null
        // EITHER key's presence is the contract — both gone reads as "no readable answer",
        // never as an empty household.
        if (obj["devices"] == null && obj["app_devices"] == null) return null
        val devices = obj["devices"].objs().mapNotNull { o ->
            // A row without a `name` is skipped.
            val name = o["name"].stringContent() ?: return@mapNotNull null
            PersonDevice(
                name = name,
                deviceId = o["device_id"].stringContent(),
                address = o["address"].stringContent(),
                platform = o["platform"].stringContent(),
                keyChangedAtMs = Iso.parse(o["key_changed_at"].stringContent()),
                lastHandshakeMs = (o["last_handshake"] as? JsonPrimitive)?.contentOrNull?.let {
                    // ISO text is tried first; a bare number is taken as unix seconds, so 90
                    // becomes 90_000 ms.
                    Iso.parse(it) ?: it.toLongOrNull()?.times(1000) // ISO time, else unix seconds
                },
                connected = (o["connected"] as? JsonPrimitive)?.booleanOrNull == true,
                // Blank means unnamed, not empty-titled
                note = o["note"].stringContent()?.trim()?.takeIf { it.isNotEmpty() },
            )
        }
        // `app_devices` carries app sign-ins that have no address or connection state.
        val appDevices = obj["app_devices"].objs().mapNotNull { o ->
            val name = o["label"].stringContent() ?: o["id"].stringContent() ?: return@mapNotNull null
            PersonDevice(
                name = name,
                deviceId = o["id"].stringContent(),
                address = null,
                platform = o["platform"].stringContent(),
                keyChangedAtMs = null,
                lastHandshakeMs = Iso.parse(o["last_seen"].stringContent()),
                connected = false,
                app = true,
            )
        }
        // Private-network devices always come before app devices.
        return devices + appDevices
    }

    // ------- invites ----------------------------------------------------------------------------

    /**
     * The invite the CLI just made. Null unless it carries an id, a code and a link.
     */
    fun invite(out: String): Invite? {
        val obj = LpCli.json(out) ?: return null
        // id, code and link are all required; missing person or device name reads as empty text
        // instead.
        val id = obj["id"].stringContent() ?: return null
        val code = obj["code"].stringContent() ?: return null
        val link = obj["link"].stringContent() ?: return null
        return Invite(
            id = id,
            code = code,
            link = link,
            person = obj["person"].stringContent().orEmpty(),
            deviceName = obj["deviceName"].stringContent().orEmpty(),
            expiresAtMs = Iso.parse(obj["expiresAt"].stringContent()),
            mail = (obj["mail"] as? JsonPrimitive)?.booleanOrNull,
            emailed = (obj["emailed"] as? JsonPrimitive)?.booleanOrNull,
            emailedTo = obj["emailedTo"].stringContent(),
            role = obj["role"].stringContent(),
            hours = (obj["hours"] as? JsonPrimitive)?.intOrNull,
        )
    }

    /**
     * `device invite list --json` → the invites still waiting. Null when there is no `invites`
     * array.
     */
    fun inviteList(out: String): List<OpenInvite>? {
        val obj = LpCli.json(out) ?: return null
        // A missing or non-array `invites` reads as no answer, not as zero invites.
        val invites = obj["invites"] as? JsonArray ?: return null
        return invites.objs().mapNotNull { o ->
            // A row with no id is not actionable — skip it (it can't be cancelled) rather than crash.
            val id = o["id"].stringContent() ?: return@mapNotNull null
            OpenInvite(
                id = id,
                person = o["username"].stringContent().orEmpty(),
                deviceName = o["deviceName"].stringContent().orEmpty(),
                expiresAtMs = Iso.parse(o["expiresAt"].stringContent()),
            )
        }
    }

    /**
     * The invite's window in words: "1 day" / "12 hours". Hours come from the server when it
     * says, else from the expiry; null when neither is known or it is under an hour.
     */
    fun windowText(inv: Invite, now: Long): String? {
        // The server's hours win over the expiry. Without them, 23 h 40 min left rounds to 24,
        // shown as "1 day".
        val hours = inv.hours ?: run {
            val exp = inv.expiresAtMs ?: return null
            ((exp - now + 1_800_000) / 3_600_000).toInt() // round to the nearest hour
        }
        // An expiry already past gives zero or negative hours and lands here as well.
        if (hours < 1) return null
        // Only exact multiples of 24 become days: 48 gives "2 days", 36 stays "36 hours".
        val (n, unit) = if (hours >= 24 && hours % 24 == 0) hours / 24 to "day" else hours to "hour"
        return plural(n, unit)
    }

    /** An open invite's window in words, worked out from its expiry alone. */
    fun windowText(inv: OpenInvite, now: Long): String? =
        windowText(Invite(inv.id, "", "", inv.person, inv.deviceName, inv.expiresAtMs), now)

    /**
     * The weekday and minute the window closes, on the device's clock: "Tuesday 10:00".
     * [offsetMs] turns the instant into local wall time.
     */
    fun endsText(expiresMs: Long, offsetMs: Long): String {
        val local = expiresMs + offsetMs
        // floorDiv and floorMod keep times before 1970 right: local = -3_600_000 gives day -1 and
        // minute 1380, so "Wednesday 23:00", where plain / and % would give day 0 and a negative
        // minute.
        val days = Math.floorDiv(local, 86_400_000L)
        val minutes = Math.floorMod(local, 86_400_000L) / 60_000
        // 1970-01-01 was a Thursday; +4 aligns index 0 to Sunday
        val weekday = listOf("Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday")[
            Math.floorMod(days + 4, 7L).toInt()
        ]
        // Hour and minute are zero-padded, so 9:05 reads "09:05".
        return "$weekday ${ (minutes / 60).toString().padStart(2, '0') }:${ (minutes % 60).toString().padStart(2, '0') }"
    }

    /**
     * The row badge while an invite is out: "Waiting · ends in …", or "Ended" once its time has
     * passed. Null expiry = unknown — just "Waiting", without a countdown.
     */
    fun leftText(expiresMs: Long?, now: Long): String {
        if (expiresMs == null) return "Waiting"
        val remaining = expiresMs - now
        if (remaining <= 0) return "Ended"
        // Rounds to the nearest hour: 20 minutes left gives h = 0, shown as "1 hour" by the floor
        // below, so a live invite never reads "0 hours".
        val h = (remaining + 1_800_000) / 3_600_000
        // From 36 hours on, whole days rounded to nearest: h = 36 gives (36 + 12) / 24 = 2 days, h
        // = 59 gives 2 days, h = 60 gives 3 days; 35 hours stays "35 hours".
        val left = if (h >= 36) "day" /* 36h → 2 days */
                        .let { plural((h + 12).div(24).toInt(), it) }
                   else plural(h.toInt().coerceAtLeast(1), "hour")
        return "Waiting · ends in $left"
    }

    /** A person's access to apps, in plain words — never JSON. */
    fun appsLine(p: Person, apps: List<String>?): String = when {
        // Admins are checked first, so their app list is never shown.
        p.admin -> "Admin: everything"
        // null app data is unknown, not a person with no apps
        apps == null -> "Apps not known yet"
        apps.isEmpty() -> "No apps yet"
        // Up to three apps are named; more are only counted.
        apps.size <= 3 -> apps.joinToString(", ") { HealthView.pretty(it) }
        else -> "${apps.size} apps"
    }

    /**
     * The sentence above "Remove them": what removing the person does to their devices, apps
     * and open invites.
     */
    fun removalPreview(p: Person, devices: List<PersonDevice>?): String {
        // Unknown devices count as none, so the sentence still mentions the invites.
        val all = devices.orEmpty()
        val privateNet = all.count { !it.app }
        val apps = all.count { it.app }
        val parts = buildList {
            if (privateNet > 0) add("${if (privateNet == 1) "1 private-network device" else "$privateNet private-network devices"} cut off")
            if (apps > 0) add("${if (apps == 1) "1 signed-in app" else "$apps signed-in apps"} signed out")
            add("their open invites cancelled")
        }
        // With no devices the first part is "their open invites cancelled", capitalised here to
        // "Their".
        val tail = parts.joinToString(", ").replaceFirstChar(Char::uppercase)
        return "${p.name} stops being able to sign in to anything. $tail."
    }
}
