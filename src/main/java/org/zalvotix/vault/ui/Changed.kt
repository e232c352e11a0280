package org.zalvotix.vault.ui

import java.time.Instant
import java.time.OffsetDateTime
import java.util.Base64

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

import org.zalvotix.vault.core.AgentKeys
import org.zalvotix.vault.core.Kind
import org.zalvotix.vault.core.VaultItem

/**
 * Who changed an item last, and when.
 */
object Changed {
    const val BY = "lv-by"      // app | tool
    const val AT = "lv-at"      // Instant of the last stamp
    /**
     * stamp removes any old value first, so a stamp without a caller never keeps the previous
     * caller's name.
     */
    const val WHO = "lv-who"    // program name of the caller

    /** The marking and the timestamp belong together. */
    fun stamp(i: VaultItem, by: String, who: String = "", now: Long = System.currentTimeMillis())
        = i.copy(
            sys = (i.sys - WHO) + mapOf(
                BY to by,
                AT to Instant.ofEpochMilli(now).toString(),
            ) + if (who.isBlank()) emptyMap() else mapOf(WHO to who.take(60)),
        )

    /** Tidy up a caller to a short name. */
    fun program(who: String): String =
        who.substringBefore(" (pid").trim().take(60)

    /** How far the revision may run ahead of the stamp before the value counts as changed elsewhere. */
    const val SLACK_MS = 10 * 60_000L

    /** An ISO timestamp as ms — null if it cannot be parsed. */
    private fun ms(iso: String): Long? = runCatching {
        // Needs an offset; Instant.toString() writes a trailing Z, which parses.
        OffsetDateTime.parse(iso.trim()).toInstant().toEpochMilli()
    }.getOrNull()

    /** When the item last changed: its revision, else the stamped time. */
    fun at(i: VaultItem): String = i.revision.ifEmpty { i.sys[AT] ?: "" }

    const val EARLIER = "Earlier value"

    /**
     * Who wrote the current value: "app", "tool" with the program name, or
     * "elsewhere".
     */
    fun by(i: VaultItem): Pair<String, String> {
        // An item with no marking counts as written by the app.
        val by = i.sys[BY] ?: return "app" to ""
        // A revision newer than the stamp by more than SLACK_MS means the
        // value was changed since it was stamped.
        val marked = i.sys[AT]?.let(::ms)
        // An empty or unparsable revision gives null and skips the drift check.
        val at = ms(i.revision)
        return when {
            // Example: revision 11 minutes after the stamp is 660000 ms, above 600000, so
            // "elsewhere".
            marked != null && at != null && at - marked > SLACK_MS -> "elsewhere" to ""
            by == "tool" -> "tool" to (i.sys[WHO] ?: "")
            by == "app"  -> "app" to ""
            else         -> "elsewhere" to ""
        }
    }

    /**
     * Fingerprint of an SSH or agent key; null for other kinds or when the
     * public key cannot be read.
     */
    fun fingerprint(i: VaultItem): String? {
        val line = when (i.kind) {
            Kind.SSH_KEY -> {
                // A stored fingerprint is returned only when it already has the SHA256: form;
                // otherwise it is computed from the public key.
                i.d("keyFingerprint").takeIf { it.startsWith("SHA256:") }?.let { return it }
                i.d("publicKey")
            }
            // The secret is tried as JSON with a publicKey field, then as an agent key; if neither
            // works the result is null.
            Kind.SERVER_KEY, Kind.SPARE_KEY ->
                runCatching {
                    (Json.parseToJsonElement(i.secret).jsonObject["publicKey"] as? JsonPrimitive)?.content
                }.getOrNull()
                    ?: runCatching { AgentKeys.parse(i.secret).publicLine }.getOrNull() ?: return null
            else -> return null
        }
        // The key blob is the second word of a public key line.
        val body = line.trim().split(Regex("\\s+")).getOrNull(1) ?: return null
        // Bad Base64 or an unreadable blob gives null instead of throwing.
        return runCatching { AgentKeys.fingerprint(Base64.getDecoder().decode(body)) }.getOrNull()
    }
}
