/*
 * Runs the vault-move script for the given direction on a server over SSH. It uses the root target
 * when the login user is not root but root access is known to work, and flags exit 255 or a
 * timeout.
 */
package org.zalvotix.admin.app

import kotlinx.coroutines.withContext
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshTo

class RealVaultMoveOps(private val c: Controller) : VaultMoveOps {
    override suspend fun run(s: Server, d: MoveDirection, onChunk: (String) -> Unit): Triple<Int,String,Boolean> {
        val t = if (s.sshUser != "root" && c.caps.rootOk[s.id] == true) c.caps.rootTarget(s) else s
        val script = VaultMoveCli.script(d)
        val out = withContext(c.p.io) {
            c.ssh.runSecret(SshCall(SshTo.OfServer(t), c.bank.who(t), "sh -s", null, 3_660_000), script.toCharArray(), onChunk)
        }
        return Triple(out.exit, out.out, out.exit == 255 || out.timedOut)
    }
}
