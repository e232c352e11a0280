package org.zalvotix.admin.storagebox

/**
 * Deterministic naming for ZalvoTix storage objects: display names are
 * `ZalvoTix: <serverName>`, and subaccounts carry the `zalvotix` /
 * `lp-server=<serverLabel>` labels.
 */
object StorageBoxNames {
    /** Label key that marks a subaccount as ZalvoTix-owned. */
    const val LABEL = "zalvotix"

    /** Label key carrying the server id a subaccount backs. */
    const val SERVER_LABEL = "lp-server"

    /** Display-name prefix used for ZalvoTix objects. */
    const val PREFIX = "ZalvoTix: "

    /** Keeps alphanumerics, '-', '_' and '.', at most 63 chars. */
    private fun label(v: String): String =
        v.filter { it.isLetterOrDigit() || it == '-' || it == '_' || it == '.' }.trim().take(63)

    /** The server id as a label value. */
    fun serverLabel(serverId: String): String = label(serverId)

    /** The Storage Box subaccount display name: `ZalvoTix: <serverName>`, at most 50 chars. */
    fun nameFor(serverName: String): String =
        (PREFIX + serverName.filterNot { it.isISOControl() }.trim()).take(50)

    /**
     * The folder name for a server, derived from the server's name: lowercase, anything but
     * a-z and 0-9 becomes '-', runs of '-' collapsed, at most 40 chars, and `server` when empty.
     */
    fun folderFor(serverName: String): String {
        val slug = serverName.lowercase()
            .map { if (it in 'a'..'z' || it in '0'..'9') it else '-' }
            .joinToString("")
            .replace(Regex("-+"), "-")
            .trim()
            .take(40)
        return slug.ifEmpty { "server" }
    }

    /** The repo path on the storage box, relative to the box root. */
    const val REPO_PATH = "/zalvotix"

    /** The storage box location's display name (`Storage box <user>`). */
    fun locationName(username: String): String = "Storage box $username"

    /**
     * A random 28-char backup password with at least one upper-case letter, lower-case letter,
     * digit and special character from `-_.+`, shuffled, and never starting with a special
     * character.
     */
    fun password(random: (Int) -> ByteArray): String {
        val up = "ABCDEFGHJKLMNPQRSTUVWXYZ"   // look-alike free (no I/O)
        val low = "abcdefghijkmnpqrstuvwxyz"   // no l/o
        val dig = "23456789"                    // no 0/1
        val special = "-_.+"
        val all = up + low + dig + special
        val target = 28
        val picks = mutableListOf<Char>()
        fun pick(s: String, b: Byte) = s[(b.toInt() and 0xFF) % s.length]
        // One of each class first, the rest from all sets.
        val seed = random(target)
        picks += pick(up, seed[0]); picks += pick(low, seed[1]); picks += pick(dig, seed[2]); picks += pick(special, seed[3])
        for (i in 4 until target) picks += pick(all, seed[i])
        val bytes = random(target)
        // Shuffle positions, then swap a non-special character to the front if it starts with a special one.
        val order = picks.indices.sortedBy { bytes[it].toInt() and 0xFF }
        val shuffled = order.map { picks[it] }.toMutableList()
        if (shuffled[0] in special) {
            val idx = shuffled.indexOfFirst { it !in special }
            val tmp = shuffled[0]; shuffled[0] = shuffled[idx]; shuffled[idx] = tmp
        }
        return shuffled.joinToString("")
    }
}
