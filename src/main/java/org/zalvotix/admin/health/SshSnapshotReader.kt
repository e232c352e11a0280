/*
 * Fetches a server's status snapshot with one SSH call that feeds a shell script to `sh -s`, then
 * turns the output into a HealthDoc through StatusSnapshot.parse.
 */
package org.zalvotix.admin.health

import kotlinx.coroutines.withContext
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshTo

/**
 * Reads the status snapshot over SSH. On a refresh the CLI rebuilds it first;
 * otherwise the file already on the server is read.
 *
 * Exit 255 or "lp-no-cli" in the output means the server is not checked. A
 * refresh whose output does not parse falls back to one plain read.
 */
class SshSnapshotReader(private val c: Controller) : StatusSnapshotReader {
    override suspend fun read(s: Server, refresh: Boolean): HealthDoc? {
        val script = if (refresh) LpCli.script(StatusSnapshot.REFRESH, timeoutSec = 30) else StatusSnapshot.READ
        // The SSH call runs on the c.p.io context. A refresh sends the CLI script with a 30 second
        // limit, and a plain read sends the fixed READ script.
        val r = withContext(c.p.io) {
            c.ssh.run(
                SshCall(
                    SshTo.OfServer(s),
                    c.bank.who(s),
                    "sh -s",
                    script,
                    // A refresh runs the CLI, so it gets longer.
                    if (refresh) 50_000 else 15_000,
                ),
            )
        }
        if (r.exit == 255 || r.out.contains("lp-no-cli")) return null
        val fromFile = StatusSnapshot.parse(r.out, c.p.now())
        if (fromFile != null) return fromFile
        // A failed refresh retries once as a plain read. That inner call has refresh false, so it
        // ends there and cannot recurse again.
        return if (refresh) read(s, refresh = false) else null
    }
}
