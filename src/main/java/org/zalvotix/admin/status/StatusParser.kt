/*
 * Turns a tenant's text output into a ServerStatus snapshot. parse takes one JSON line and reads
 * each section through small helpers that return null when a value has the wrong JSON type, so a
 * bad field becomes null or a default and does not fail the whole parse. The lp section carries
 * categories as JSON text inside strings; parseLp decodes them through parseLpObj. The object
 * holds no state between calls, so a caller keeps values across polls by passing the previous LP
 * state and update count back in.
 */
package org.zalvotix.admin.status

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import org.zalvotix.admin.model.VpnPeer
import org.zalvotix.admin.model.appJson

object StatusParser {

    /** Parse the tenant output. [text] may hold several lines; this picks the LAST line that
     *  looks like the status object (starts with `{` and contains "v"). Returns null when there
     *  is no such line or it is not a valid JSON object. [previousLp] and [previousUpdates] are
     *  kept when the payload omits them. [now] stamps samples. */
    fun parse(
        text: String,
        previousLp: LpState? = null,
        now: Long = 0L,
        previousUpdates: Int? = null,
    ): ServerStatus? {
        // Lines are trimmed before the test, so indented output still matches. When the text holds
        // two status lines, the later one wins.
        val line = text.lineSequence().map { it.trim() }
            .lastOrNull { it.startsWith("{") && it.contains("\"v\"") } ?: return null
        // Input that is valid JSON but not an object, such as an array, makes jsonObject throw.
        // The catch turns that into null too.
        val o = try { appJson.parseToJsonElement(line).jsonObject } catch (_: Exception) { return null }

        val up = o["up"]?.asLong()
        // Non-numeric entries become null but keep their position. For [0.5,"x",1.2], load5 is
        // null and load15 is 1.2.
        val load = (o["load"] as? JsonArray)?.map { it.asDbl() }
        val m = o["mem"] as? JsonObject
        // A missing disks array yields an empty list rather than null. A pct of 130 is stored as
        // 100.
        val disks = (o["disks"] as? JsonArray).orEmpty().mapNotNull { d ->
            val ob = d as? JsonObject ?: return@mapNotNull null
            val pct = ob["pct"]?.asLong() ?: return@mapNotNull null
            DiskUse(
                mount = (ob["m"] as? JsonPrimitive)?.contentOrNull ?: "?",
                pct = pct.toInt().coerceIn(0, 100),
                sizeKb = ob["size"]?.asLong() ?: 0L,
                usedKb = ob["used"]?.asLong() ?: 0L,
            )
        }
        // A missing docker object gives null, while a present object with a missing count gives 0
        // for that count.
        val docker = (o["docker"] as? JsonObject)?.let { el ->
            DockerCounts(el["running"]?.asLong()?.toInt() ?: 0,
                         el["unhealthy"]?.asLong()?.toInt() ?: 0,
                         el["exited"]?.asLong()?.toInt() ?: 0)
        }
        // parseLp yields null only when neither the maintenance nor the security category decodes.
        // An lp block with only bad categories therefore also falls back to previousLp.
        val fresh = (o["lp"] as? JsonObject)?.let { parseLp(it) }
        // When the line has no usable lp block, keep the last known state.
        val lpState = fresh ?: previousLp

        // Rows without a command are dropped.
        val cpu = o["cpu"] as? JsonObject
        // Unlike the busy, iowait and steal values, a process pct is not clamped. A missing top
        // array gives an empty list.
        val top = ((cpu?.get("top") as? JsonArray).orEmpty()).mapNotNull { el ->
            val ob = el as? JsonObject ?: return@mapNotNull null
            val cmd = (ob["cmd"] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }
                ?: return@mapNotNull null
            TopProc(
                cmd = cmd,
                args = (ob["args"] as? JsonPrimitive)?.contentOrNull.orEmpty(),
                user = (ob["user"] as? JsonPrimitive)?.contentOrNull.orEmpty(),
                pct = ob["pct"]?.asLong()?.toInt() ?: 0,
            )
        }

        // All three addresses come from the same net object. A missing or non-object net makes
        // every one of them null.
        val net = o["net"] as? JsonObject
        val vpn4 = parseNets(net, "v4")
        val vpn6 = parseNets(net, "v6")
        val outgoing = parseNets(net, "os")

        // Fields with no fallback come out null when absent. The exceptions are disks and
        // topProcs, which are empty lists; rebootRequired, which is false; and updates and lp,
        // which fall back to the previous values.
        return ServerStatus(
            hostname   = (o["host"] as? JsonPrimitive)?.contentOrNull?.takeUnless { it.isBlank() },
            uptimeSec  = up,
            load1      = load?.getOrNull(0), load5 = load?.getOrNull(1), load15 = load?.getOrNull(2),
            cpus       = o["cpus"]?.asLong()?.toInt(),
            memTotalKb = m?.get("total")?.asLong(), memAvailKb = m?.get("avail")?.asLong(),
            swapTotalKb = m?.get("swapTotal")?.asLong(), swapFreeKb = m?.get("swapFree")?.asLong(),
            disks      = disks,
            rebootRequired = (o["reboot"] as? JsonPrimitive)?.booleanOrNull ?: false,
            // A blank reason is treated as absent.
            rebootPkgs = (o["rebootWhy"] as? JsonPrimitive)?.contentOrNull?.trim()?.takeIf { it.isNotEmpty() },
            // A missing count falls back to previousUpdates.
            updates    = o["updates"]?.asLong()?.toInt() ?: previousUpdates,
            docker     = docker,
            lp         = lpState,
            // Only short names made of letters, digits, '-' and '_' are kept.
            apps       = (o["apps"] as? JsonPrimitive)?.contentOrNull?.split(' ')
                ?.map { it.trim() }?.filter { it.isNotEmpty() && it.length < 40 && it.all { c -> c.isLetterOrDigit() || c == '-' || c == '_' } },
            // CPU split clamped to 0..100; absent fields stay null.
            cpuPct       = cpu?.get("busy")?.asLong()?.toInt()?.coerceIn(0, 100),
            cpuIowaitPct = cpu?.get("iowait")?.asLong()?.toInt()?.coerceIn(0, 100),
            cpuStealPct  = cpu?.get("steal")?.asLong()?.toInt()?.coerceIn(0, 100),
            topProcs     = top,
            publicV4 = vpn4,
            publicV6 = vpn6,
            os = outgoing,
            takenAt = now,
        )
    }

    /**
     * longOrNull rejects fractional text, so an uptime of 12.5 reads as null, not 12.
     */
    private fun JsonElement.asLong(): Long? = (this as? JsonPrimitive)?.longOrNull
    private fun JsonElement.asDbl(): Double? = (this as? JsonPrimitive)?.doubleOrNull

    /**
     * A value made only of spaces trims to empty and is reported as null.
     */
    private fun parseNets(obj: JsonObject?, key: String): String? {
        val value = (obj?.get(key) as? JsonPrimitive)?.contentOrNull?.trim()
        return value?.takeIf { it.isNotEmpty() }
    }

    /** Decode an LP snapshot category that the tenant escaped as nested JSON. Invalid
     *  categories are omitted independently. */
    private fun parseLpObj(o: JsonObject, k: String): JsonObject? {
        // The category must be a JSON string holding JSON text. A category sent directly as an
        // object is not a primitive, so it returns null.
        val t = (o[k] as? JsonPrimitive)?.contentOrNull?.takeUnless { it.isBlank() } ?: return null
        // Text that parses to an array or a plain value is rejected by the cast rather than by the
        // catch.
        return try { appJson.parseToJsonElement(t) as? JsonObject } catch (_: Exception) { null }
    }

    /** Returns null only when neither the maintenance nor the security category can be
     *  decoded. Wireguard peers without a name or public key are skipped. */
    private fun parseLp(o: JsonObject): LpState? {
        val m = parseLpObj(o, "maintenance")
        val s = parseLpObj(o, "security")
        if (m == null && s == null) return null
        val cs = s?.get("crowdsec") as? JsonObject
        val wg = s?.get("wireguard") as? JsonObject
        // Missing flags stay null rather than false, so the UI can tell "unknown" apart from
        // "off".
        return LpState(
            // maintenance:
            restartNeeded = (m?.get("restart") as? JsonObject)?.get("needed").asBool(),
            engineUpdateWaiting = (m?.get("engineUpdates") as? JsonObject)?.get("waiting").asBool(),
            osUpdateResult = (m?.get("osUpdates") as? JsonObject)
                ?.get("lastResult")?.asStr()?.takeUnless { it.isBlank() },
            osUpdateMode = (m?.get("osUpdates") as? JsonObject)
                ?.get("mode")?.asStr()?.takeUnless { it.isBlank() },
            // security:
            crowdsecInstalled = cs?.get("installed").asBool(),
            crowdsecRunning = cs?.get("running").asBool(),
            crowdsecAlerts24h = cs?.get("alerts_24h").asInt(),
            crowdsecDecisions = (cs?.get("decisions_active") as? JsonObject)?.get("total").asInt(),
            vpnPeers = (wg?.get("peers") as? JsonArray)?.mapNotNull { el ->
                val ob = el as? JsonObject ?: return@mapNotNull null
                // A peer needs both name and public key. A missing address or platform becomes an
                // empty string, and a missing admin flag becomes false.
                VpnPeer(
                    name = ob.str("name") ?: return@mapNotNull null,
                    address = ob.str("address").orEmpty(),
                    publicKey = ob.str("public_key") ?: return@mapNotNull null,
                    platform = ob.str("platform").orEmpty(),
                    admin = ob.bool("admin") ?: false,
                )
            },
            vpnPort = wg?.get("port").asInt(),
            vpnOn = wg?.get("enabled").asBool(),
            vpnSubnet = (wg?.get("subnet") as? JsonPrimitive)?.contentOrNull,
        )
    }

    /**
     * The nullable receivers let chains like cs?.get(...) call these helpers directly. A JSON
     * null, or an object in place of a primitive, yields null.
     */
    private fun JsonElement?.asBool(): Boolean? = (this as? JsonPrimitive)?.booleanOrNull
    /**
     * Numbers outside the Int range, or with a fraction, give null here. The parse method instead
     * reads a Long and converts it to Int.
     */
    private fun JsonElement?.asInt(): Int? = (this as? JsonPrimitive)?.intOrNull
    private fun JsonElement?.asStr(): String? = (this as? JsonPrimitive)?.contentOrNull
    /**
     * These read a key from a peer object and reuse the nullable helpers above.
     */
    private fun JsonObject.bool(k: String): Boolean? = this[k].asBool()
    private fun JsonObject.str(k: String): String? = this[k].asStr()
}
