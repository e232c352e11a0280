package org.zalvotix.admin.app

import org.zalvotix.admin.model.ServerMove
import org.zalvotix.admin.server.Encrypt

/** Scans host keys at the summary's address, else the unlock host, else the target's IP. */
suspend fun rentedPrepEncryptCheckKeys(prep: RentedPrep, move: ServerMove, target: RentedPrep.Target, port: Int): String? {
    val ssh = prep.controller.ssh
    // A summary that fails to parse or has no IP falls through to the unlock host.
    val ip = Encrypt.parseSummary(move.encSummary)?.ip
        ?: target.b.unlock?.host ?: target.ip
    return ssh.scanHostKeys(ip, port, 20000)
}
