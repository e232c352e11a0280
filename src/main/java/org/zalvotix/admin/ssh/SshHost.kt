package org.zalvotix.admin.ssh

/**
 * A host block recovered from `~/.ssh/config`, reduced to the directives this
 * app reads.
 */
data class SshHost(
    val names: List<String>,
    val hostName: String?,
    val port: Int?,
    val user: String?,
    val identityFile: String?,
    val proxyJump: String? = null,        // raw ProxyJump spec: alias and/or alias,alias or user@host:port
    val knownHostsFile: String? = null,   // ssh UserKnownHostsFile
    val hostKeyAlias: String? = null,     // ssh HostKeyAlias
) {
    /** The first name of the block. */
    val primary: String get() = names.first()

    /** The address to actually dial, falling back to the primary alias. */
    val address: String get() = hostName ?: primary

    /** The port the transport dials (SSH default 22 when unspecified). */
    val sshPort: Int get() = port ?: 22
}
