package org.zalvotix.vault.core

/** The pluggable SSH verb. */
interface SshExec {
    /**
     * Run [command] on the host, streaming [stdin] in and collecting stdout + exit.
     * @param timeoutMs the command window; the default is 30s.
     * @throws org.zalvotix.vault.core.BackupRefused when the host rejects this
     *   client's credentials.
     * @throws java.io.IOException on any other transport failure (timeout, connect).
     */
    fun run(command: String, stdin: ByteArray? = null, timeoutMs: Int = 30_000): SshResult
}
