/*
 * Describes a setup step that installs the backup server software on a server through the shared
 * wizard, then confirms that it answers. look counts the step as done in three cases: no path is
 * active and the server is already a backup server, the step's id is in madeHere, or probed
 * capabilities report a backup server. act first gives the wizard the server's id and name, then
 * starts the install. The wizard's installPhase and installMessage then decide the result. verify
 * probes again before it reads the capabilities.
 */
package org.zalvotix.admin.install

import org.zalvotix.admin.app.Phase

/**
 * Install LibreBackup on the new server with its installer.
 */
object BackupServerInstallStep : Step() {
    override val id = "bsinstall"
    override val title = "LibreBackup"

    override fun titleFor(x: StepCtx, st: StepStatus): String {
        // Only outside a path and once done does the title carry a version. For example, version
        // "2.1" appends " 2.1 installed", and no version appends just " installed".
        if (x.path != null || st !is StepStatus.Done) return title
        val version = version(x)
        return "LibreBackup${version?.let { " $it" } ?: ""} installed"
    }

    /** The version from the backup server's document, else from its capabilities. */
    private fun version(x: StepCtx): String? {
        val s = x.server ?: return null
        // A blank document version is skipped, so the capability version is tried instead.
        x.c.backupServers.doc(s)?.version?.takeIf { it.isNotBlank() }?.let { return it }
        return x.c.caps.of(s)?.backupVersion
    }

    override fun applies(x: StepCtx) =
        x.path == PathId.BACKUP || x.path == PathId.BACKUP_OWN ||
        x.path == PathId.BACKUPS || x.path == PathId.BACKUPS_USE ||
        (x.path == null && isBackupServer(x))

    override fun look(x: StepCtx): StepStatus {
        val s = x.server ?: return StepStatus.ToDo
        if (x.path == null && isBackupServer(x)) return StepStatus.Done("Installed")
        if (s.madeHere.contains(id)) return StepStatus.Done("Installed")
        // Something already answering as a backup server counts as installed.
        return if (x.c.caps.of(s)?.backupServer == true) StepStatus.Done("Installed") else StepStatus.ToDo
    }

    override fun explain(x: StepCtx): Explain {
        val name = x.server?.name ?: "the new server"
        return Explain(
            question = "Install the LibreBackup",
            body = "Runs the LibreBackup's installer on $name.",
            info = "The one-line installer from download.example. It checks the release's signature before unpacking anything.",
        )
    }

    override suspend fun act(x: StepCtx, choice: StepChoice, progress: (String) -> Unit): ActResult {
        val s = x.server ?: return ActResult.Failed("There is no server yet.")
        x.c.wizard.serverId = s.id
        x.c.wizard.serverName = s.name
        x.c.wizard.installBackupServer()
        // The result is read from the wizard right after the call, so any phase other than FAILED
        // is reported as Ok.
        return if (x.c.wizard.installPhase == Phase.FAILED) ActResult.Failed(x.c.wizard.installMessage)
        else ActResult.Ok("Started.")
    }

    override suspend fun verify(x: StepCtx): Verified {
        val s = x.server ?: return Verified(false)
        // The probe is forced before the capability read below.
        x.c.caps.probe(s, force = true)
        val ok = x.c.caps.of(s)?.backupServer == true
        return Verified(ok, if (ok) "The LibreBackup answers." else "It isn't there yet.")
    }
}
