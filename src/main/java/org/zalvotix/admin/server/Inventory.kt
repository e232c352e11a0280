/*
 * Turns captured command output into an Inventory in one of two ways: parse reads one JSON object
 * line covering every section, and parseScoped reads key=value lines that hold only SSH password
 * and host key data. sudoRefused separately checks output for a sudo refusal. The private
 * JsonObject helpers treat a missing, wrongly typed or blank entry as null, so a partial report
 * still yields a record with gaps rather than a failure.
 */
package org.zalvotix.admin.server

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import org.zalvotix.admin.model.appJson

/**
 * Parsed inventory of a server. A null field means the value could not be
 * determined on this host.
 */
data class Inventory(
    val hostname: String?,
    val os: String?,
    val encrypted: Boolean?,
    val sshPort: Int?,
    val permitRoot: String?,
    val passwordAuth: Boolean?,
    val keyOnly: Boolean?,
    val sshHostKeys: Map<String, String>, // algorithm → fingerprint
    val dropbearInstalled: Boolean?,
    val dropbearPort: Int?,
    val dropbearKeys: List<KeyEntry>,
    val dropbearHostKeys: Map<String, String>,
    val dropbearInInitramfs: Boolean?,
    val crowdsecInstalled: Boolean?,
    val crowdsecRunning: Boolean?,
    val ufw: String?,
    val unattended: Boolean?,
    val issues: List<Issue>,
) {
    /**
     * Returns the first issue with this id, so later duplicates are never seen; null when none
     * matches.
     */
    fun issue(id: String): Issue? = issues.firstOrNull { it.id == id }

    /** "ED25519 SHA256:…" list for all SSH host keys, for display. */
    fun sshFingerprints(): List<String> =
        sshHostKeys.map { (alg, fp) -> "${alg.uppercase()} $fp" }

    /** "ED25519 SHA256:…" list for all Dropbear unlock host keys, for display. */
    fun unlockFingerprints(): List<String> =
        dropbearHostKeys.map { (alg, fp) -> "${alg.uppercase()} $fp" }

    companion object {
        /**
         * Whether [text] contains a sudo refusal message, matched
         * case-insensitively.
         */
        fun sudoRefused(text: String): Boolean {
            val lower = text.lowercase()
            // The "sudo:" marker must appear somewhere in the text, so a phrase like "not allowed"
            // from another tool alone gives false; "sudo: a password is required" gives true.
            if ("sudo:" !in lower) return false
            return "a password is required" in lower ||
                "not allowed" in lower ||
                "may not run sudo" in lower ||
                "not in the sudoers" in lower ||
                "no tty present" in lower ||
                "a terminal is required" in lower
        }

        /**
         * Parse the scoped key=value output into a best-effort [Inventory].
         * Requires a "scoped-end" line and a "pw=on" or "pw=off" line;
         * everything not reported there stays null or empty.
         */
        fun parseScoped(text: String): Inventory? {
            // Trimming lets the marker and key checks below match lines that carry surrounding
            // whitespace.
            val lines = text.lineSequence().map { it.trim() }.toList()
            // Output without an exact "scoped-end" line is rejected as a whole, even if the keys
            // are present.
            if ("scoped-end" !in lines) return null
            // Only the first pw= line counts; a missing one rejects the whole output.
            val pw = lines.firstOrNull { it.startsWith("pw=") } ?: return null
            val on = pw.removePrefix("pw=").trim().lowercase()
            // Case is ignored, so "pw=ON" is accepted, while "pw=yes" returns null.
            if (on != "on" && on != "off") return null
            // A missing or non-numeric port leaves sshPort null without rejecting the output.
            val port = lines.firstOrNull { it.startsWith("port=") }
                ?.removePrefix("port=")?.trim()?.toIntOrNull()
            // "hk=ed25519 SHA256:abc" becomes "ed25519" to "SHA256:abc". The split is on single
            // spaces, so a doubled space leaves parts[1] empty and the line is dropped. For a
            // repeated algorithm, toMap keeps the last line.
            val hk = lines.filter { it.startsWith("hk=") }.mapNotNull { line ->
                val parts = line.removePrefix("hk=").split(' ')
                if (parts.size < 2 || !parts[1].startsWith("SHA256:")) null
                else parts[0] to parts[1]
            }.toMap()
            // passwordAuth and keyOnly are both set from the one pw flag and are always opposites
            // here.
            return Inventory(
                hostname = null, os = null, encrypted = null, sshPort = port,
                permitRoot = null, passwordAuth = on == "on", keyOnly = on == "off",
                sshHostKeys = hk, dropbearInstalled = null, dropbearPort = null,
                dropbearKeys = emptyList(), dropbearHostKeys = emptyMap(),
                dropbearInInitramfs = null, crowdsecInstalled = null,
                crowdsecRunning = null, ufw = null, unattended = null, issues = emptyList(),
            )
        }

        /**
         * Parse the inventory JSON from the last line that looks like a JSON
         * object containing "mode". Returns null when there is no such line
         * or it does not parse as a JSON object.
         */
        fun parse(text: String): Inventory? {
            // The whole object must sit on one trimmed line that starts with "{" and ends with
            // "}", so pretty-printed multi-line JSON is not found. When several lines match, the
            // last one wins.
            val json = text.lineSequence()
                .map { it.trim() }
                .lastOrNull { it.startsWith("{") && it.contains("\"mode\"") && it.endsWith("}") }
                ?: return null
            // Both malformed JSON and valid JSON that is not an object end in an exception, which
            // returns null.
            val root = try {
                appJson.parseToJsonElement(json).jsonObject
            } catch (e: Exception) {
                return null
            }

            // Each section that is absent or not an object is null, which makes every field read
            // from it null.
            val ssh = root.obj("ssh")
            val dropbear = root.obj("dropbear")
            val crowdsec = root.obj("crowdsec")
            val firewall = root.obj("firewall")

            // Entries that are not objects or lack a non-blank fp are dropped, and missing type,
            // comment or options become empty strings.
            val dropbearKeys = (dropbear?.get("keys") as? JsonArray)?.mapNotNull { el ->
                val obj = el.jsonObjOrNull() ?: return@mapNotNull null
                val fp = obj.str("fp") ?: return@mapNotNull null
                KeyEntry(
                    fp = fp,
                    type = obj.str("type") ?: "",
                    comment = obj.str("comment") ?: "",
                    options = obj.str("options") ?: "",
                )
            } ?: emptyList()

            // Issues without an id are skipped, and a missing level defaults to "warn".
            val issues = (root["issues"] as? JsonArray)?.mapNotNull { el ->
                val obj = el.jsonObjOrNull() ?: return@mapNotNull null
                val id = obj.str("id") ?: return@mapNotNull null
                Issue(
                    id = id,
                    level = obj.str("level") ?: "warn",
                    text = obj.str("text") ?: "",
                )
            } ?: emptyList()

            // fps is called without ?. because its receiver is nullable and yields an empty map
            // for a null section.
            return Inventory(
                hostname = root.str("hostname"),
                os = root.str("os"),
                encrypted = root.bool("encrypted"),
                sshPort = ssh?.int("port"),
                permitRoot = ssh?.str("permit_root"),
                passwordAuth = ssh?.bool("password_auth"),
                keyOnly = ssh?.bool("key_only"),
                sshHostKeys = ssh.fps("hostkey_fp"),
                dropbearInstalled = dropbear?.bool("installed"),
                dropbearPort = dropbear?.int("port"),
                dropbearKeys = dropbearKeys,
                dropbearHostKeys = dropbear.fps("hostkey_fp"),
                dropbearInInitramfs = dropbear?.bool("in_initramfs"),
                crowdsecInstalled = crowdsec?.bool("installed"),
                crowdsecRunning = crowdsec?.bool("running"),
                ufw = firewall?.str("ufw"),
                unattended = root.bool("unattended_upgrades"),
                issues = issues,
            )
        }

        private fun JsonElement?.jsonObjOrNull(): JsonObject? = this as? JsonObject

        private fun JsonObject.obj(key: String): JsonObject? = this[key].jsonObjOrNull()

        /**
         * A JSON null or a blank string both count as absent.
         */
        private fun JsonObject.str(key: String): String? =
            (this[key] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }

        private fun JsonObject.int(key: String): Int? =
            (this[key] as? JsonPrimitive)?.intOrNull

        private fun JsonObject.bool(key: String): Boolean? =
            (this[key] as? JsonPrimitive)?.booleanOrNull

        /**
         * Keeps only fingerprints starting with "SHA256:". For
         * {"ed25519":"SHA256:x","rsa":"MD5:y"} only ed25519 survives, and a null receiver or a
         * missing or non-object key gives an empty map.
         */
        private fun JsonObject?.fps(key: String): Map<String, String> {
            val obj = this?.get(key).jsonObjOrNull() ?: return emptyMap()
            return obj.mapNotNull { (alg, el) ->
                val fp = (el as? JsonPrimitive)?.contentOrNull
                    ?.takeIf { it.isNotBlank() }
                    ?.takeIf { it.startsWith("SHA256:") }
                    ?: return@mapNotNull null
                alg to fp
            }.toMap()
        }
    }
}
