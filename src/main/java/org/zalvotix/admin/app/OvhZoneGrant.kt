package org.zalvotix.admin.app

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.zalvotix.admin.ovh.Ovh
import org.zalvotix.admin.ovh.OvhRights

/**
 * Wiring for the OVH zone key the operator approves for each zone.
 *
 * Builds the narrow rule set for one zone, the payload and the shell commands
 * that hand the finished key to the ZalvoTix manager, and reads the
 * manager's replies. Secrets that could show up in an error are scrubbed first.
 */
object OvhZoneGrant {

    /**
     * Each label is 1 to 63 lowercase letters, digits or inner hyphens, and at least two labels
     * are required. Only these characters can reach the URL paths and the sh lines the zone is
     * pasted into.
     */
    private val ZONE = Regex("[a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?(\\.[a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?)+")

    /** The zone name as OVH calls it, or null when this is not a name we can build a grant around. */
    fun zoneOf(domain: String): String? {
        // Surrounding dots and case are dropped, so " Example.COM. " becomes "example.com".
        val d = domain.trim().trim('.').lowercase()
        // 253 characters is the longest whole DNS name allowed.
        return if (d.length > 253 || !ZONE.matches(d)) null else d
    }

    /**
     * Only this zone, and only the record work, plus reading the server time.
     */
    fun rules(zone: String): List<OvhRights.Rule> {
        // Rules are never built for a name zoneOf rejects, so a bad name cannot widen the grant.
        val z = zoneOf(zone) ?: throw IllegalArgumentException("Not a zone name")
        return listOf(
            OvhRights.Rule("GET",    "/domain/zone/$z"),
            OvhRights.Rule("GET",    "/domain/zone/$z/*"),
            OvhRights.Rule("POST",   "/domain/zone/$z/*"),
            OvhRights.Rule("PUT",    "/domain/zone/$z/*"),
            OvhRights.Rule("DELETE", "/domain/zone/$z/*"),
            OvhRights.Rule("GET",    "/auth/time"),
        )
    }

    /** What we send the manager. The shape is the contract. */
    fun payload(endpoint: String, applicationKey: String, applicationSecret: String,
                consumerKey: String): String = buildJsonObject {
        put("endpoint", endpointWord(endpoint))
        put("applicationKey", applicationKey)
        put("applicationSecret", applicationSecret)
        put("consumerKey", consumerKey)
    }.toString()

    /**
     * The manager only knows the short endpoint word, so anything that is not
     * one of the known endpoints falls back to "eu".
     */
    fun endpointWord(endpoint: String): String =
        endpoint.lowercase().takeIf { it in Ovh.endpoints } ?: "eu"

    /**
     * One line of sh that runs the manager's CLI as the zalvotix user, through
     * runuser or sudo where needed. When readStdin is set, stdin carries the
     * payload and is read exactly once.
     */
    private fun asManager(cli: String, readStdin: Boolean): String {
        // R is the prefix that becomes the zalvotix user. When no route works it stays empty
        // and the CLI runs as whoever ran the shell. ${'$'} keeps Kotlin from treating $ as a
        // template.
        val pick = "if [ \"${'$'}(id -un)\" = zalvotix ]; then R=; " +
            "elif runuser -u zalvotix -- true >/dev/null 2>&1; then R='runuser -u zalvotix --'; " +
            "elif sudo -n runuser -u zalvotix -- true >/dev/null 2>&1; then R='sudo -n runuser -u zalvotix --'; " +
            "else R=; fi; "
        // The payload is read into p once and passed on with no trailing newline. stderr is
        // dropped so only the CLI's stdout reaches document().
        val body = if (readStdin) "p=${'$'}(cat); printf '%s' \"${'$'}p\" | ${'$'}R zalvotix $cli 2>/dev/null"
        else "${'$'}R zalvotix $cli </dev/null 2>/dev/null"
        return pick + body
    }

    /** Hand the approved key to the service and ask it to read the zone. */
    fun addCommand(zone: String): String {
        val z = zoneOf(zone) ?: throw IllegalArgumentException("Not a zone name")
        return asManager("dns zone add $z --provider ovh --json", true)
    }

    /** Every zone the service serves, and whether it reads it yet. */
    fun zonesCommand(): String = asManager("dns zones --json", false)

    /** One zone's records, matched against the service's desired set. */
    fun recordsCommand(zone: String): String {
        val z = zoneOf(zone) ?: throw IllegalArgumentException("Not a zone name")
        return asManager("dns records list --all --zone $z --json", false)
    }

    /**
     * The reply to the one command: the last line that parses as a JSON object,
     * found inside whatever the shell and a login banner put around it.
     */
    internal fun document(out: String): JsonObject? {
        // Lines are walked from the end, so the last one-line JSON object wins over anything a
        // banner printed earlier.
        for (line in out.lines().asReversed()) {
            val trimmed = line.trim()
            if (!trimmed.startsWith("{")) continue
            // Parse errors and non-object values both count as no match rather than throwing.
            val root = runCatching { Json.parseToJsonElement(trimmed) as? JsonObject }.getOrNull()
            if (root != null) return root
        }
        return null
    }

    /**
     * JsonNull is itself a JsonPrimitive, so it has to be ruled out before reading content. A JSON
     * true and the string "true" both come out as "true".
     */
    private fun JsonObject.stringValue(k: String): String? = (this[k] as? JsonPrimitive)?.let {
        if (it is JsonNull) null else it.content
    }

    /**
     * Strip the given secrets out of text that is about to be shown. Values
     * shorter than six characters are left alone.
     */
    fun scrub(text: String, vararg secrets: String): String {
        var out = text
        // The replacement is literal text, not a pattern.
        for (s in secrets) if (s.length >= 6) out = out.replace(s, "***")
        return out
    }

    /** Turn the manager's one ready-made line into something to show. */
    fun parseAdd(out: String, vararg secrets: String): Added {
        val root = document(out)
            ?: return Added.Failed("no_answer",
                "The server did not understand the request. Update ZalvoTix on the server and try again.")
        if (root.stringValue("ok") == "true")
            return Added.Ready(zone = root.stringValue("zone").orEmpty())

        // The code is shown as sent and is not scrubbed, only the message is.
        val code = root.stringValue("error") ?: "unknown"
        val said = scrub(root.stringValue("message").orEmpty().trim(), *secrets)
        val words = when (code) {
            "zone_not_ready" -> "OVH did not accept the key for this domain. " +
                said.ifBlank { "Check the domain is in the OVH account you approved with." }
            "unavailable" -> ("The server could not keep it. " + said.ifBlank { "Try again." }).trim()
            "bad_request" -> said.ifBlank { "The server did not accept the details." }
            else -> said.ifBlank { "The server said no ($code)." }
        }
        return Added.Failed(code, words)
    }

    /**
     * Every zone the manager reports, with its provider, whether it is ready
     * and any error. Null when there is no usable reply or it is not ok.
     */
    fun parseZones(out: String): List<ZoneState>? {
        val root = document(out) ?: return null
        if (root.stringValue("ok") != "true") return null
        // A missing or non-array "zones" gives an empty list. Entries without a zone name are
        // dropped.
        return (root["zones"] as? JsonArray).orEmpty().mapNotNull {
            val o = it as? JsonObject ?: return@mapNotNull null
            ZoneState(
                zone = o.stringValue("zone") ?: return@mapNotNull null,
                provider = o.stringValue("provider"),
                ready = o.stringValue("ready") == "true" || o.stringValue("state") == "ready",
                error = o.stringValue("error"),
            )
        }
    }

    data class ZoneState(
        val zone: String,
        val provider: String?,
        val ready: Boolean,
        val error: String?,
    )

    data class Seen(
        val name: String,
        val type: String,
        val values: String,
        val ttl: Int?,
        /** "ok" means the zone already says what the service needs. */
        val state: String,
    )

    class Records(val rows: List<Seen>, val ok: Int, val missing: Int, val different: Int, val extra: Int)

    /**
     * What the approved zone actually contains, classified against what the
     * service needs. The counts come from the reply's summary where it gives
     * them, else from the rows themselves.
     */
    fun parseRecords(out: String): Records? {
        val root = document(out) ?: return null
        if (root.stringValue("ok") != "true") return null
        val rows = (root["records"] as? JsonArray).orEmpty().mapNotNull {
            val o = it as? JsonObject ?: return@mapNotNull null
            Seen(
                name = o.stringValue("name") ?: return@mapNotNull null,
                type = o.stringValue("type").orEmpty(),
                values = (o["values"] as? JsonArray).orEmpty().joinToString(", ") { v ->
                    (v as? JsonPrimitive)?.content.orEmpty()
                },
                ttl = o.stringValue("ttl")?.toIntOrNull(),
                state = o.stringValue("state").orEmpty(),
            )
        }
        val sum = root["summary"] as? JsonObject
        /**
         * Each count falls back to the rows on its own. With summary {"ok":3} and one row marked
         * missing, the result is ok 3 and missing 1.
         */
        fun count(state: String) = sum?.stringValue(state)?.toIntOrNull()
            ?: rows.count { r -> r.state == state }
        return Records(rows, ok = count("ok"), missing = count("missing"),
            different = count("different"), extra = count("extra"))
    }

    /** What the manager made of the key. */
    sealed class Added {
        /** Accepted; [zone] is the zone the manager reported. */
        data class Ready(val zone: String) : Added()

        /** Refused, with the typed secrets scrubbed from [words]. [code] says why in a word worth switching on. */
        data class Failed(val code: String, val words: String) : Added()
    }
}
