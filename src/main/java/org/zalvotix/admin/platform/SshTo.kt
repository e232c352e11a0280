package org.zalvotix.admin.platform

import org.zalvotix.admin.model.Server

/** Where an SSH connection leads. */
sealed interface SshTo {
    /** A server the panel lists, reached at [at]. */
    class OfServer(val server: Server, val at: SshAt = SshAt.MAIN) : SshTo

    /** A host given directly by [host], [port] and [user]; [knownHostsFile] is what its host
     *  key is checked against. */
    class Address(
        val host: String,
        val port: Int,
        val user: String,
        val knownHostsFile: String,
    ) : SshTo
}
