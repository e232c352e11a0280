package org.zalvotix.admin.app

import kotlinx.coroutines.withContext
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshTo

class RealVaultJoinOps(private val c: Controller) : VaultJoinOps {
    // Runs the script over SSH, as root when root access is known to work;
    // the third value marks a transport failure or timeout.
    private suspend fun ssh(s: Server, script: String, wait: Int, onChunk: (String) -> Unit): Triple<Int,String,Boolean> {
        // Root target only for non-root users whose root access is recorded as working; an unknown
        // entry counts as not working.
        val t = if (s.sshUser != "root" && c.caps.rootOk[s.id] == true) c.caps.rootTarget(s) else s
        val d = withContext(c.p.io) {
            // The script goes to sh -s on stdin as a char array, not on the command line.
            c.ssh.runSecret(SshCall(SshTo.OfServer(t), c.bank.who(t), "sh -s", null, wait), script.toCharArray(), onChunk)
        }
        return Triple(d.exit, d.out, d.exit == 255 || d.timedOut)
    }

    override suspend fun status(s: Server) = ssh(s, VaultJoinCli.statusScript(), 90_000) {}
    /**
     * Join allows a far longer wait than status.
     */
    override suspend fun run(s: Server, onChunk: (String) -> Unit) = ssh(s, VaultJoinCli.joinScript(), 3_660_000, onChunk)
}
