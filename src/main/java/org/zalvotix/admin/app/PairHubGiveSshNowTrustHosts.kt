package org.zalvotix.admin.app

import org.zalvotix.admin.oneapp.SshGrant

/**
 * Trust the grant's host keys for every non-blank address of the server
 * (public and private host), each address once.
 */
suspend fun PairHub.giveSshNowTrustHosts(host: String, privateHost: String, port: Int, g: SshGrant) =
    listOf(host, privateHost).filter { it.isNotBlank() }.distinct().forEach {
        // Every non-blank address gets the same grant host keys, with duplicates skipped.
        c.ssh.trustHostKeys(it, port, g.hostKeys)
    }
