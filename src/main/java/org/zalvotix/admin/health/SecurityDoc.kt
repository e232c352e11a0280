/*
 * Holds one parsed security report and builds it from the server's JSON text. The parse function
 * checks for JSON with the security-events schema prefix, then reads four sections, each field
 * going through tolerant private readers. Those readers turn missing or wrongly typed values into
 * null, zero, false or empty lists. Array entries lacking a required field are dropped one by one
 * instead of failing the whole report. withoutKeys filters only the added keys into a copy, and
 * changes counts added keys plus new ports.
 */
package org.zalvotix.admin.health

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull

/** One security report read from the server: failed logins, SSH key and port changes, and CrowdSec state. */
class SecurityDoc(
    val generatedMs: Long?,
    val failedAvailable: Boolean,
    val failedReason: String?,
    val failedCount: Int,
    val failedByIp: List<Pair<String, Int>>,
    val keysTotal: Int,
    val keysAdded: List<KeyChange>,
    val keysRemoved: List<KeyChange>,
    val portsTotal: Int,
    val portsNew: List<PortChange>,
    val portsGone: List<PortChange>,
    val baselineSavedMs: Long?,
    val csInstalled: Boolean,
    val csRunning: Boolean,
    val csDecisions: Int,
    val csAlerts24h: Int,
    val takenAt: Long = 0,
) {
    /** Number of new keys plus new ports. */
    val changes get() = keysAdded.size + portsNew.size

    /** A copy without the added keys matching [drop]; this same instance if none match. */
    fun withoutKeys(drop: (KeyChange) -> Boolean): SecurityDoc =
        if (keysAdded.none(drop)) this else SecurityDoc(
            generatedMs, failedAvailable, failedReason, failedCount, failedByIp,
            keysTotal, keysAdded.filterNot(drop), keysRemoved,
            portsTotal, portsNew, portsGone, baselineSavedMs,
            csInstalled, csRunning, csDecisions, csAlerts24h, takenAt)

    companion object {
        /**
         * Reads the security-events JSON; null if it isn't JSON or carries another schema.
         * Fields that can't be read fall back to null, zero, false or empty.
         */
        fun parse(out: String, takenAt: Long): SecurityDoc? {
            // Text that can't be read as JSON ends the parse here with null.
            val root = LpCli.json(out) ?: return null
            // A report whose schema lacks this prefix is treated as unreadable, so the caller gets
            // null rather than a half-filled report.
            if (!LpCli.schemaOf(root).startsWith("zalvotix.security-events/")) return null
            // A missing or non-object section becomes null, so every later read through it falls
            // back to its default and the section reads as empty.
            val failed = root["ssh_failed_logins"].obj()
            val keys = root["ssh_keys"].obj()
            val ports = root["listening_ports"].obj()
            val cs = root["crowdsec"].obj()
            return SecurityDoc(
                generatedMs = Iso.parse(root["generated"].str()),
                failedAvailable = failed?.get("available").bool(),
                failedReason = failed?.get("reason").str(),
                failedCount = failed?.get("count").int(),
                failedByIp = failed?.get("by_ip").arr().mapNotNull { entry ->
                    val ip = entry["ip"].str() ?: return@mapNotNull null
                    // Entries without a string ip were skipped above; a missing or non-numeric
                    // count becomes 0.
                    ip to entry["count"].int()
                },
                keysTotal = keys?.get("total").int(),
                keysAdded = keys?.get("added").arr().parseKeys(),
                keysRemoved = keys?.get("removed").arr().parseKeys(),
                portsTotal = ports?.get("total").int(),
                portsNew = ports?.get("new").arr().parsePorts(),
                portsGone = ports?.get("gone").arr().parsePorts(),
                baselineSavedMs = Iso.parse(keys?.get("baseline_saved_at").str()),
                csInstalled = cs?.get("installed").bool(),
                csRunning = cs?.get("running").bool(),
                csDecisions = cs?.get("decisions_active").int(),
                csAlerts24h = cs?.get("alerts_24h").int(),
                takenAt = takenAt,
            )
        }

        // Only JSON strings count, so a number sent where a string is expected reads as null
        // rather than its text.
        private fun JsonElement?.str() = (this as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull
        private fun JsonElement?.long() = (this as? JsonPrimitive)?.longOrNull
        // An absent or non-integer value reads as 0, so an unread count is indistinguishable from
        // a real zero.
        private fun JsonElement?.int() = long()?.toInt() ?: 0
        // An absent or non-boolean value reads as false.
        private fun JsonElement?.bool() = (this as? JsonPrimitive)?.booleanOrNull ?: false
        private fun JsonElement?.obj() = this as? JsonObject
        // Non-object elements are skipped, and anything that isn't an array gives an empty list.
        private fun JsonElement?.arr() = (this as? JsonArray)?.mapNotNull { it as? JsonObject }.orEmpty()

        // A key with no string fingerprint is left out; a missing type or comment becomes an empty
        // string.
        private fun List<JsonObject>.parseKeys() = mapNotNull { entry ->
            KeyChange(
                fingerprint = entry["fingerprint"].str() ?: return@mapNotNull null,
                type = entry["type"].str().orEmpty(),
                comment = entry["comment"].str().orEmpty(),
            )
        }

        // Protocol defaults to tcp and an entry without an integer port is left out; addresses
        // take any primitive's content, so numeric addresses are kept as text, unlike str().
        private fun List<JsonObject>.parsePorts() = mapNotNull { entry ->
            PortChange(
                proto = entry["proto"].str() ?: "tcp",
                port = entry["port"].long()?.toInt() ?: return@mapNotNull null,
                addresses = (entry["addresses"] as? JsonArray).orEmpty()
                    .mapNotNull { (it as? JsonPrimitive)?.contentOrNull },
            )
        }
    }
}
