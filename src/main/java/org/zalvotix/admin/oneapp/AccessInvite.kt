package org.zalvotix.admin.oneapp

import kotlin.io.encoding.Base64
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull
import org.zalvotix.admin.model.appJson

/**
 * A parsed LibreAccess invite: the code a `libreaccess invite` prints. The QR and the
 * code are two frames of the same value; both parse here.
 *
 *     decoded payload (one line of JSON): {"v":1,"id":"<12 hex>","a":["<host>/<IP>"...],"p":22,"u":"<login>","f":["SHA256:<43 b64>"...],
 *                                          "x":<expiry unix-seconds>,"n":"<label>","k":"<43-char base64 32-byte seed>"}
 *     code: "LA1-" + base64url(payload), unpadded; on a QR also opened as ?d=
 *
 * The seed is not part of toString().
 */
class AccessInvite(
    val id: String,
    val name: String,
    val addresses: List<String>,
    val port: Int,
    val user: String,
    val fingerprints: List<String>,
    /** Unix seconds. */
    val expiresAt: Long,
    private val seed: ByteArray,
) {

    /**
     * Returns a copy, so a caller that wipes or changes it leaves this invite's seed intact.
     */
    fun seedCopy(): ByteArray = seed.copyOf()

    /**
     * Milliseconds are truncated to whole seconds, so the invite still counts during its expiry
     * second. With expiresAt 100 and nowMs 100999, 100 > 100 is false.
     */
    fun expired(nowMs: Long): Boolean = (nowMs / 1000) > expiresAt

    fun wipe() {
        // Zeroes the seed in place; seedCopy() returns zeros after this.
        java.util.Arrays.fill(seed, 0.toByte())
    }

    override fun toString() = "AccessInvite($id, $name)"

    sealed class Parsed {
        class Ok(val invite: AccessInvite) : Parsed()
        class Bad(val why: String) : Parsed()
    }

    companion object {
        const val CODE_PREFIX = "LA1-"

        /** The longest blob accepted. */
        const val MAX_BLOB = 3000

        private val ID = Regex("[0-9a-f]{12}")
        private val ADDR = Regex("[A-Za-z0-9._:-]{1,253}")
        private val USER = Regex("[a-z_][a-z0-9_.-]{0,31}")
        private val FP = Regex("SHA256:[A-Za-z0-9+/]{43}")
        private val BLOB = Regex("[A-Za-z0-9_-]{16,$MAX_BLOB}")

        private const val UNREADABLE = "That isn't an invite from libreaccess."

        private val b64 = Base64.UrlSafe.withPadding(Base64.PaddingOption.ABSENT_OPTIONAL)

        /**
         * The bare base64url code, from a pasted code (with the LA1- prefix or without), or from a QR's ?d= value; null if it doesn't
         * look like a code at all.
         */
        fun blobOf(text: String): String? {
            val s0 = text.trim()
            // Caps the length before any regex runs. The 200 extra characters leave room for the
            // prefix or a URL around a blob of MAX_BLOB.
            if (s0.length > MAX_BLOB + 200) return null
            // The payload is base64url of ASCII; a code with a control character in it never came out of a real one.
            if (s0.any { it.code < 0x20 }) return null
            val s = when {
                s0.startsWith(CODE_PREFIX) -> s0.removePrefix(CODE_PREFIX)
                // Only the query string is searched, and d= must open it or follow '&'. A URL
                // without d= gives null rather than being read as a bare blob.
                s0.contains("://") -> Regex("(?:^|&)d=([A-Za-z0-9_-]+)").find(s0.substringAfter('?', "")).let { it?.groupValues?.get(1) }
                    ?: return null
                else -> s0
            }
            // Accepts 16 to MAX_BLOB url-safe characters; '=' is outside the class, so a padded
            // code is refused.
            return s.takeIf { BLOB.matches(it) }
        }

        /** Cheap test to tell an invite code from other input. */
        fun isInvite(text: String): Boolean {
            val t = text.trim()
            // Checks the prefix only, so a bare blob or a QR URL that parse accepts still returns
            // false here.
            return t.startsWith(CODE_PREFIX)
        }

        /** Parse a pasted code, or the value of a scanned QR. {@code nowMs} is UTC epoch millis: an expired invite is refused. */
        fun parse(text: String, nowMs: Long): Parsed {
            val blob = blobOf(text) ?: return Parsed.Bad(UNREADABLE)

            // Any failure to decode or parse the blob means it is not readable.
            val u = runCatching { appJson.parseToJsonElement(b64.decode(blob).decodeToString()) as? JsonObject }.getOrNull()
                ?: return Parsed.Bad(UNREADABLE)

            val v = (u["v"] as? JsonPrimitive)?.intOrNull
            // Any v other than the integer 1, including a missing one, gets this message.
            if (v != 1) return Parsed.Bad("This invite is from a newer libreaccess. Update the app.")

            fun str(key: String) = (u[key] as? JsonPrimitive)?.takeIf { it.isString }?.content
            // Non-string elements are dropped. A missing or non-array value yields an empty list,
            // which the checks below refuse.
            fun strs(key: String) = (u[key] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content }.orEmpty()

            val id = str("id")?.takeIf { ID.matches(it) } ?: return Parsed.Bad(UNREADABLE)

            val addrs = strs("a")
            // One to eight addresses. One starting with '-' is refused even though ADDR allows
            // that character.
            if (addrs.isEmpty() || addrs.size > 8 || addrs.any { !ADDR.matches(it) || it.startsWith("-") }) return Parsed.Bad(UNREADABLE)

            val port = (u["p"] as? JsonPrimitive)?.intOrNull?.takeIf { it in 1..65535 } ?: return Parsed.Bad(UNREADABLE)

            val user = str("u")?.takeIf { USER.matches(it) } ?: return Parsed.Bad(UNREADABLE)

            val fps = strs("f")
            if (fps.isEmpty() || fps.size > 8 || fps.any { !FP.matches(it) }) return Parsed.Bad(UNREADABLE)

            val expires = (u["x"] as? JsonPrimitive)?.longOrNull ?: return Parsed.Bad(UNREADABLE)

            val seedB64 = str("k")
            // 43 unpadded base64 characters carry 258 bits, which is 32 bytes plus 2 spare bits.
            // The decoded size is still checked.
            if (seedB64 == null || seedB64.length != 43) return Parsed.Bad(UNREADABLE)
            val seed = runCatching { b64.decode(seedB64) }.getOrNull()
            if (seed == null || seed.size != 32) return Parsed.Bad(UNREADABLE)

            // Control characters are dropped from the label; a blank label falls back to the first address.
            val name = (str("n") ?: "").filter { it.code >= 0x20 && it.code != 0x7f }.trim().take(60).ifBlank { addrs.first() }

            val invite = AccessInvite(id, name, addrs, port, user, fps, expires, seed)
            if (invite.expired(nowMs)) {
                // The seed is zeroed before the refused invite is dropped.
                invite.wipe()
                return Parsed.Bad("That invite has run out. Make a new one on the server: libreaccess invite")
            }
            return Parsed.Ok(invite)
        }
    }
}
