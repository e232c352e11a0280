/*
 * Runs the installer over an interactive SSH session and turns its output into the wizard's
 * progress step. On exit code zero, it adds backupsink to the matching server's apps, saves,
 * re-checks and force-probes that server. Each outcome is written to installPhase and
 * installMessage, and the finally block closes the hold on every path.
 */
package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshTo
import org.zalvotix.admin.platform.SshWho
import org.zalvotix.admin.server.Encrypt

/**
 * Installs the LibreBackup on a server and records it there as a backup sink.
 */
internal class BackupServerInstall(
    private val wizard: Wizard,
    private val server: Server,
    private val remote: String,
    private val seen: StringBuilder,
) {
    /** Install the LibreBackup on the server, then record it and re-check the server. */
    suspend fun run() {
        val hold = wizard.p.keepAlive.hold(
            "Installing the LibreBackup on ${server.name}",
            wizard.installSteps[0],
        )
        try {
            val call = SshCall(SshTo.OfServer(server), SshWho.Login, remote, pty = true)
            // Each chunk passed in as s is appended to seen, so markers are matched against all
            // output so far.
            val code = wizard.runDriven(server, "LibreBackup on ${server.name}", call) { s, _ ->
                seen.append(s)
                val t = Encrypt.plain(seen.toString())

                // The order decides the step: "is installed" gives 3, download or verification
                // text gives 2, and otherwise the step is at least 1, so 0 becomes 1 while a
                // higher step stays.
                wizard.installAt = when {
                    "is installed" in t -> 3
                    "Downloading" in t || "verified" in t -> 2
                    else -> maxOf(wizard.installAt, 1)
                }
                // With three step labels, step 3 has no entry and the label falls back to
                // Finishing.
                hold.update(wizard.installSteps.getOrElse(wizard.installAt) { "Finishing" })
            }

            // A null code is reported as the terminal failing to start.
            if (code == null) {
                wizard.installPhase = Phase.FAILED
                wizard.installMessage = "The built-in terminal could not start."
                return
            }
            if (code != 0) {
                wizard.installPhase = Phase.FAILED
                wizard.installMessage = "The installer stopped (exit code $code). " +
                    "The terminal shows why."
                return
            }

            // Add the backup sink to the server's apps, save, and check the server again.
            val i = wizard.c.servers.indexOfFirst { it.id == server.id }
            // If the server is no longer listed, nothing is recorded, but the install is still
            // reported as done.
            if (i >= 0) {
                val current = wizard.c.servers[i]
                // distinct() keeps a single backupsink entry when installing again.
                wizard.c.servers[i] = current.copy(
                    apps = (current.apps.orEmpty() + "backupsink").distinct(),
                )
                wizard.c.save()
                wizard.c.check(wizard.c.servers[i])

                // Forced probe of the server's capabilities right after the install.
                wizard.c.caps.probe(
                    s = wizard.c.servers[i],
                    force = true,
                )
            }
            wizard.installAt = wizard.installSteps.size
            wizard.installPhase = Phase.DONE
            wizard.installMessage = "The LibreBackup is installed."
            wizard.c.markMade(server.id, "bsinstall")
        } catch (e: Exception) {
            wizard.installPhase = Phase.FAILED
            wizard.installMessage = "Something went wrong (${e::class.simpleName})."
        } finally {
            hold.close()
        }
    }
}
