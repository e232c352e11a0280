package org.zalvotix.admin.ssh

import kotlin.io.encoding.Base64

/**
 * The ssh-key comment grammar:
 *
 *   `<app>:<person>@<device>:<fpHex6>`
 *
 * `app` must be one of [APPS]. person/device fall back to "owner"/"device" when missing
 * or not usable; the suffix is the first six hex digits of the key's fingerprint.
 */
object KeyComment {
    /** The apps a comment may name. */
    val APPS = listOf("zalvotix-app", "librevault", "librevpn")

    private val RE = Regex("""(libreportal-app|zalvotix-app|librevault|librevpn):([a-z0-9][a-z0-9._-]*)@([A-Za-z0-9._-]+):([0-9a-f]{6})""")

    class Parsed(val app: String, val person: String, val device: String, val id: String)

    /** A string safe inside the namespaced comment (printable ASCII letters, digits and "._-" only; <= 32). */
    fun deviceName(raw: String): String {
        val s = raw.map { c -> if (c.code in 0x21..0x7e && (c.isLetterOrDigit() || c in "._-")) c else '-' }
            .joinToString("")
        return s.replace(Regex(""), "-").trim(*charArrayOf()).take(32).trim(*charArrayOf())
            .ifEmpty { "device" }
    }

    /** The normalised ssh user; else "owner". */
    fun person(raw: String?): String {
        val s = raw?.trim()?.lowercase() ?: return "owner"
        return if (!s.matches(Regex("")) || '@' in s) "owner" else s
    }

    /** `fingerprint` is the key fingerprint (`SHA256:...` or bare base64). */
    fun make(app: String, person: String?, device: String, fingerprint: String): String {
        require(app in APPS) { "app" }
        val hex6 = fingerprint.removePrefix("SHA256:").let { b64 ->
            runCatching { Base64.withPadding(Base64.PaddingOption.ABSENT_OPTIONAL)
                .decode(b64) }.getOrDefault(ByteArray(0))
                .joinToString("") { (it.toInt() and 0xff).toString(16).padStart(2, '0') }
        }
        return "$app:${person(person)}@${deviceName(device)}:${hex6.ifEmpty { "000000" }.take(6)}"
    }

    fun parse(label: String): Parsed? =
        RE.matchEntire(label.trim())?.let {
            Parsed(it.groupValues[1], it.groupValues[2], it.groupValues[3], it.groupValues[4])
        }
}
