package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshTo
import org.zalvotix.admin.platform.SshWho
import org.zalvotix.admin.server.Encrypt

/**
 * Installing ZalvoTix on a server, and pulling the address out of its output so the
 * wizard can show it.
 */
internal class ZalvoTixInstall(
    private val wizard: Wizard,
    private val server: Server,
    private val remote: String,
    private val seen: StringBuilder,
) {
    /**
     * Install ZalvoTix on the server, and pull the address out of its output.
     */
    suspend fun run() {
        var url: String? = null

        val hold = wizard.p.keepAlive.hold(
            "Installing ZalvoTix on ${server.name}",
            wizard.installSteps[0],
        )
        try {
            val call = SshCall(SshTo.OfServer(server), SshWho.Login, remote, pty = true)
            val code = wizard.runDriven(server, "ZalvoTix on ${server.name}", call) { s, _ ->
                seen.append(s)
                // Rescans all output so far, so a marker split across chunks is still seen.
                val t = Encrypt.plain(seen.toString())

                // The progress follows what the installer has printed so far.
                wizard.installAt = when {
                    "installation complete" in t -> 3
                    "Docker" in t || "apt-get" in t || "Updating" in t -> 2
                    else -> maxOf(wizard.installAt, 1)
                }
                // "Finishing" is shown when the stage index is past the end of the step list.
                hold.update(wizard.installSteps.getOrElse(wizard.installAt) { "Finishing" })
            }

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

            // ZalvoTix prints its own address; we read it out rather than guessing it
            url = Regex("http://[0-9.]+:[0-9]{4}").find(Encrypt.plain(seen.toString()))?.value
            // Gets null when no address was found.
            wizard.webUrl = url

            // Record the address and mark ZalvoTix as installed on the server.
            val i = wizard.c.servers.indexOfFirst { it.id == server.id }
            if (i >= 0) {
                val current = wizard.c.servers[i]
                // A missing address keeps the server's earlier webUrl.
                wizard.c.servers[i] = current.copy(
                    webUrl = url ?: current.webUrl,
                    runsZalvoTix = true,
                )
                wizard.c.save()
                wizard.c.check(wizard.c.servers[i])
            }
            wizard.installAt = wizard.installSteps.size
            wizard.installPhase = Phase.DONE
            wizard.installMessage = "ZalvoTix is installed."
            wizard.c.markMade(server.id, "install")
            // The checkpoint is cleared only after a successful install. Failures keep it.
            wizard.clearCheckpoint()
        } catch (e: Exception) {
            wizard.installPhase = Phase.FAILED
            wizard.installMessage = "Something went wrong (${e::class.simpleName})."
        } finally {
            hold.close()
        }
    }
}
