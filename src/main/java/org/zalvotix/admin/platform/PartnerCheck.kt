package org.zalvotix.admin.platform

import org.zalvotix.admin.vpn.EngineWire

/** The pure decisions of the second-apps update check. */
object PartnerCheck {

    /**
     * Anchored on both ends: exactly 64 hex digits, either case.
     */
    private val HEX = Regex("^[0-9a-fA-F]{64}$")

    /** Parse and validate a partner manifest: a version, a 64-hex sha256
     *  and a positive size. Null on anything else. */
    fun manifest(text: String?): PartnerManifest? {
        if (text == null) return null
        val m = try {
            // Any decode failure, such as bad JSON or missing fields, yields null rather than
            // throwing.
            EngineWire.json.decodeFromString(PartnerManifest.serializer(), text)
        } catch (e: Exception) {
            return null
        }
        // Rejects a blank version, a malformed sha256, or a size of zero or less.
        return if (
            m.version.isNotBlank() && HEX.matches(m.sha256) &&
            m.size > 0
        ) m else null
    }

    /** The lowercased host of an https URL on the default port, or null.
     *  URLs with userinfo or another port give null. */
    private fun origin(u: String): String? {
        val m = Regex("""^https://([^/?#:@]+)(:443)?(?=[/?#]|$)""", RegexOption.IGNORE_CASE)
            .find(u) ?: return null
        return m.groupValues[1].lowercase()
    }

    /** Whether both URLs are on the same https host. */
    fun sameHost(a: String, b: String): Boolean {
        val oa = origin(a)
        // If either URL has no origin the result is false, so two unparsable URLs never count as
        // the same host.
        return oa != null && oa == origin(b)
    }

    /** Whether the pin is set, there are signers, and every signer matches
     *  the pin, ignoring case. */
    fun signedBy(signers: Set<String>, pinned: String): Boolean =
        pinned.isNotBlank() && signers.isNotEmpty() && signers.all {
            // A single signer that differs from the pin fails the whole check.
            it.lowercase() == pinned.lowercase()
        }
}
