package org.zalvotix.vault.core

import java.io.IOException
import java.security.MessageDigest
import java.util.Base64

/**
 * Finds the public keys sitting in the server's authorized_keys and
 * takes them away when a device leaves.
 */
class ServerDevices(
    private val ssh: SshExec,
    private val names: DeviceNames = DeviceNames()
) {

    /** Where the key list is on the server; ${HOME} is left for the remote shell to expand. */
    private val keyFile = "\${HOME}/.ssh/authorized_keys"

    /** This server's device keys, for the panel to show.
     *
     * Empty when the read fails without any output.
     */
    fun list(ownPublicLine: String? = null): List<DeviceRow> {
        val r = ssh.run("$keyFile 2>/dev/null")
        if (r.exit != 0 && r.text.isBlank()) {
            return emptyList()
        }

        val own = ownPublicLine?.let(::blob)

        return r.text.lines().mapNotNull { parse(it, own) }
    }

    /** Take one device's key out of the authorized_keys.
     *
     * Returns null once the server reports it done, otherwise a message
     * saying why nothing was removed.
     */
    fun remove(row: DeviceRow): String? {
        val f = row.line.replace("'", "'\\''")
        val r = try {
            ssh.run("set -e; f=\"$keyFile$f")
        } catch (e: IOException) {
            return "Couldn't reach the server. Nothing was removed."
        }
        if (r.exit != 0 || !r.text.contains("done")) {
            return when (r.exit) {
                5 -> "The key list is not what was expected, so nothing was removed."
                4 -> "The server has no key list."
                else -> "The key was not removed. The list is as it was."
            }
        }
        return null
    }

    /** One authorized_keys line -> a row, or nothing for blank lines,
     * comments and keys that are not valid base64.
     *
     * Without a stored name, the name is read from the key's comment.
     */
    private fun parse(
        raw: String,
        own: String?
    ): DeviceRow? {
        val line = raw.trimEnd()
        if (line.isBlank() || line.trimStart().startsWith("#")) {
            return null
        }

        val m = Regex("").find(line) ?: return null
        val key = m.groupValues[2]
        val comment = m.groupValues[3].trim()
        val fp = "SHA256:" + Base64.getEncoder().withoutPadding()
            .encodeToString(MessageDigest.getInstance("SHA-256")
                .digest(try {
                     Base64.getDecoder().decode(key)
                } catch (e: Exception) {
                    return null
                }))
        val named = names[fp] ?: Regex("""^(?:libreportal|librevault)-(.+)-[0-9a-z]{3,8}$""")
            .find(comment.substringBefore(' '))
            ?.groupValues?.get(1)?.split(*charArrayOf())
            ?.joinToString(" ") { it.replaceFirstChar(Char::uppercase) }
        return DeviceRow(
            line,
            comment,
            fp,
            named,
            own != null && own == key
        )
    }

    /** The key blob field of a public key line, or nothing. */
    private fun blob(pub: String): String? = pub.trim().split(*charArrayOf()).getOrNull(1)
}
