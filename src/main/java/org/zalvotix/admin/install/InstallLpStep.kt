package org.zalvotix.admin.install

import org.zalvotix.admin.app.Phase

/**
 * Starts ZalvoTix's one-line installer on the server.
 */
object InstallLpStep : Step() {

    override val id = "install"
    override val title = "ZalvoTix"

    override fun titleFor(x: StepCtx, st: StepStatus) =
        if (isBackupServer(x)) "Also run ZalvoTix here" else title

    override fun skipNote(x: StepCtx) = "You can install it later from this server's Setup."

    override fun optional(x: StepCtx) = true

    /**
     * A null server gives a null runsZalvoTix, so nothing counts until a server is known not to
     * run ZalvoTix. Backup servers never count.
     */
    override fun counts(x: StepCtx) = x.server?.runsZalvoTix == false && !isBackupServer(x)

    /**
     * BUY and RENT apply before any server exists. Other paths need a server that is not a member.
     */
    override fun applies(x: StepCtx): Boolean =
        x.path == PathId.BUY ||
            x.path == PathId.RENT ||
            (x.server != null && x.server!!.paired?.isMember != true)

    override fun look(x: StepCtx): StepStatus {
        val server = x.server
        // Done only if this step installed it, meaning its id is in madeHere. An existing install
        // shows Found with KEEP, unless the server is backup-only.
        return if (server != null && id in server.madeHere) {
            StepStatus.Done("Installed")
        } else if (server?.runsZalvoTix == true && !x.c.backupServers.isBackupOnly(server)) {
            StepStatus.Found("ZalvoTix is already on this server.", listOf(KEEP))
        } else {
            StepStatus.ToDo
        }
    }

    override fun explain(x: StepCtx): Explain =
        if (isBackupServer(x)) {
            Explain(
                "Also run ZalvoTix here",
                "A LibreBackup does its job without ZalvoTix. Install it only if you also want " +
                    "this machine to run apps. The installer takes several minutes.",
                info = "The one-line installer from installer.example: it checks the machine, updates it, " +
                    "installs Docker and starts the WebUI. The LibreBackup keeps working beside it.",
            )
        } else {
            Explain(
                "Install ZalvoTix",
                "Runs ZalvoTix's installer on the server. It takes several minutes.",
                info = "The one-line installer from installer.example: it checks the machine, updates it, " +
                    "installs Docker and starts the WebUI.",
            )
        }

    override suspend fun verify(x: StepCtx): Verified {
        val ok = x.server?.runsZalvoTix == true
        return Verified(ok, if (ok) "ZalvoTix answers." else "ZalvoTix isn't there yet.")
    }

    override suspend fun act(x: StepCtx, choice: StepChoice, progress: (String) -> Unit): ActResult {
        val s = x.server ?: return ActResult.Failed("There is no server yet.")
        val w = x.c.wizard
        // installZalvoTix takes no arguments, so the wizard is pointed at this server first.
        w.serverId = s.id
        w.serverName = s.name
        w.installZalvoTix()
        // Only the FAILED phase is a failure. Any other phase reports "Started", and verify checks
        // later whether ZalvoTix answers.
        return if (w.installPhase == Phase.FAILED) ActResult.Failed(w.installMessage)
        else ActResult.Ok("Started.")
    }
}
