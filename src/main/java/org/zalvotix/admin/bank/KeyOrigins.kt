package org.zalvotix.admin.bank

import org.zalvotix.admin.model.EnrolledDevice
import org.zalvotix.admin.model.Server

/**
 * Who an `authorized_keys` line was put there for, from its comment ALONE. It never proves
 * anything right or wrong — no line comment can.
 *
 * Nobody demands a comment. So an unrecognized comment here PROVES NOTHING, and the copy must
 * say that — silence neither confirms nor denies a key's purpose.
 */
object KeyOrigins {
    /** The line LibreAccess adds itself. */
    const val LIBREACCESS_LINE = "Added by LibreAccess"
    /** The legacy `libreadmin-key`: an earlier server key, since replaced. */
    const val OLD_VAULT_TITLE = "Old Server Key"
    /** A tagged key that names no server or device we know. */
    val UNKNOWN_TITLE = "${org.zalvotix.admin.brand.Brand.name} key (unknown install)"
    /** A device key for another of YOUR devices we can't tell apart here. */
    val OTHER_DEVICE_TITLE = "Another of Your Devices (${org.zalvotix.admin.brand.Brand.name})"

    /** A LibreAccess mark: `libreaccess:` and up to 12 digits at the end of the comment. */
    private val LIBREACCESS_MARK = Regex("(^|\\s)libreaccess:[0-9]{1,12}$")

    fun addedByLibreAccess(comment: String?): Boolean =
        comment != null && LIBREACCESS_MARK.containsMatchIn(comment.trim())

    /**
     * The origin of a comment found on [on], named against the [servers] and [devices] this admin
     * knows. Null when the comment is empty or carries no tag we know.
     */
    fun of(
        comment: String,
        on: Server,
        servers: List<Server>,
        devices: List<EnrolledDevice>,
    ): KeyOrigin? {
        val c = comment.trim()
        if (c.isEmpty()) return null
        val lower = c.lowercase()

        if (lower.startsWith("libreadmin-status")) {
            return KeyOrigin(
                "Read-only Status Key", "${on.name} (${org.zalvotix.admin.brand.Brand.name})",
                "Read-only status", server = on,
            )
        }
        if (lower.startsWith("libreadmin-key")) {
            return KeyOrigin(
                OLD_VAULT_TITLE, "LibreVault", "An earlier server key, replaced by a newer one",
            )
        }

        // Device and helper keys: the words after the tag are the computer's own name.
        if (lower.startsWith("zalvotix-device") || lower.startsWith("zalvotix-helper")) {
            val payload = c.substringAfter(' ', "").trim()
            return KeyOrigin(
                title = if (payload.isEmpty()) "${org.zalvotix.admin.brand.Brand.name} Key" else "$payload (${org.zalvotix.admin.brand.Brand.name})",
                belongsTo = payload.ifEmpty { null },
                purpose = if (lower.startsWith("zalvotix-helper")) "Helper for scripts on that computer" else "Device sign-in",
            )
        }

        // Every other tag is followed by an id that may name a server or a device.
        val matched = listOf("zalvotix-root", "zalvotix-app", "librebackup-app", "lp-move")
            .firstOrNull { lower.startsWith(it) } ?: run {
            // Real keys carry free comments too — never claim them.
            return null
        }
        val purpose = when (matched) {
            "zalvotix-root" -> "Admin sign-in"
            "zalvotix-app" -> "Device sign-in"
            "librebackup-app" -> "Backup pulls"
            else -> "Move"
        }

        // The id as written, and with its prefix peeled off unless a device is known by it as is.
        var hexId = c.drop(matched.length).trimStart(*charArrayOf()).trim()
        if (hexId.startsWith("") && devices.none { it.id == hexId }) {
            hexId = hexId.removePrefix("")
        }
        val rawId = c.drop(matched.length).trimStart(*charArrayOf()).trim()

        val server = if (hexId.isNotEmpty()) {
            servers.firstOrNull { it.id.equals(hexId, true) || it.id.equals(rawId, true) }
        } else {
            null
        }
        if (server != null) {
            return KeyOrigin(
                title = "${server.name} (${org.zalvotix.admin.brand.Brand.name})",
                belongsTo = "${server.name} (${org.zalvotix.admin.brand.Brand.name})",
                purpose = purpose, server = server,
            )
        }

        // A device this admin knows about by its recorded id.
        val device = if (hexId.isNotEmpty()) {
            devices.firstOrNull {
                it.id.equals(hexId, true) || it.id.equals(rawId, true) ||
                    it.id.removePrefix("").equals(hexId, true)
            }
        } else {
            null
        }
        if (device != null) {
            return KeyOrigin(
                title = "${device.name} (${org.zalvotix.admin.brand.Brand.name})",
                belongsTo = device.name,
                purpose = purpose, device = device,
            )
        }

        // Ours enough to name as a device of ours, but not one we can tell apart.
        // `lp-move` is never a device key.
        if (matched != "lp-move" && (hexId.isNotEmpty() || rawId.isNotEmpty()) &&
            (rawId.startsWith("") || matched == "librebackup-app")
        ) {
            return KeyOrigin(
                title = OTHER_DEVICE_TITLE, belongsTo = "Another of your devices",
                purpose = purpose, known = false,
            )
        }
        return KeyOrigin(title = UNKNOWN_TITLE, belongsTo = null, purpose = purpose, known = false)
    }
}
