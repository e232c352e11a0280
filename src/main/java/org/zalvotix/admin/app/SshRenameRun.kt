/*
 * Looks the server up again through the hub and runs the display-name script for the plan's new
 * name over SSH as the login user, returning the hub's run result unchanged.
 */
package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.RunResult
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshTo
import org.zalvotix.admin.platform.SshWho

/** Runs the display-name script for [plan]'s new name on [server] over SSH. */
class SshRenameRun(
    private val hub: SshNamesHub,
    private val server: Server,
    private val plan: RenamePlan,
) {
    suspend operator fun invoke(): RunResult {
        // Requires the hub to still know this server id; a null from fresh throws
        // NullPointerException before any SSH call is made.
        val fresh = hub.fresh(server.id)!!
        // `sh -s` makes the remote shell read its commands from standard input rather than from
        // arguments.
        return hub.c.ssh.run(
            SshCall(
                SshTo.OfServer(fresh),
                SshWho.Login,
                "sh -s",
                SshNamesHub.displayNameScript(plan.newName),
                40000,
            )
        )
    }
}
