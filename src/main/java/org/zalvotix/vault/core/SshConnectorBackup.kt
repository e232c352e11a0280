package org.zalvotix.vault.core

import java.security.MessageDigest

/**
 * A [ConnectorBackup] that holds the sealed blob on an operator's own SSH backup
 * box, over the existing paired connection.
 *
 * The destination path stays constant under the operator's data dir.
 *
 * The consent refusal is a [BackupRefused], thrown by [SshExec].
 */
class SshConnectorBackup(
    private val ssh: SshExec,
) : ConnectorBackup {

    /**
     * true when the last operation was refused with [BackupRefused]; a successful run
     * clears it, so it is not latched across calls.
     */
    @Volatile var refused = false
        private set

    override fun put(sealed: String): Boolean {
        val bytes = sealed.toByteArray()
        val digest = sha256(bytes)
        return exec(PREFIX + "" + digest + "" + digest + " ]", bytes).exit == 0
    }

    override fun get(): String? {
        // Returns the first copy that reads back as a connector file, or null.
        for (suffix in listOf("", ".prev")) {
            val r = exec(PREFIX + "" + suffix + "\"")
            val text = r.text.trim()
            if (r.exit == 0 && ConnectorFile.looksLike(text)) return text
        }
        return null
    }

    /**
     * Runs [command] and records its outcome into [refused]: true only for a
     * [BackupRefused], false after a successful run.
     */
    private fun exec(command: String, stdin: ByteArray? = null): SshResult = try {
        ssh.run(command, stdin).also { refused = false }
    } catch (e: BackupRefused) {
        refused = true
        throw e
    }

    companion object {
        // Under the operator's data dir — the same path on any host.
        private val PREFIX =
            "set -e; b=\$(dirname \"\${BACKUPSERVER_DATA:-/var/lib/backupsink/data}\"); d=\"\$b/librevault\"; umask 077; mkdir -p \"\$d\"; n=\"\$d/librevault-connector.sealed\"; "

        fun sha256(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(bytes)
                .joinToString("") { "".format(it) }
    }
}
