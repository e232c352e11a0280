package org.zalvotix.admin.install

/**
 * Remote backups: pairs the server with a LibreBackup through the offsite hub,
 * otherwise a manual checklist.
 */
object BackupsStep : Step() {
    override val id = "backups"
    override val title = "Remote backups"
    override fun skipNote(x: StepCtx) =
        "Backups stay on this server only. You can add a remote copy later from its Setup page."
    override fun applies(x: StepCtx): Boolean {
        val s = x.server ?: return false
        // Outside a path, not when the server is already backed up remotely.
        if (x.path == null && (x.c.backupServers.sourceFor(s) != null || s.paired?.remoteBackup == true)) return false
        // Not for a paired member.
        if (s.paired?.isMember == true) return false
        // Only when the server runs ZalvoTix, was installed here, or the path says it has it.
        return s.runsZalvoTix == true || s.madeHere.contains("install") || x.path == PathId.HAVE_LP
    }
    override fun look(x: StepCtx): StepStatus {
        val s = x.server ?: return StepStatus.ToDo
        val hub = x.c.backupServers.sourceFor(s)
        if (hub == null) {
            // No LibreBackup lists it; a pairing with remote backup still counts.
            return if (s.paired?.remoteBackup == true) StepStatus.Done("Backed up remotely") else StepStatus.ToDo
        }
        // hub.first is the LibreBackup that lists this server as a source.
        return StepStatus.Done("Backed up to ${hub.first.name}")
    }
    override fun explain(x: StepCtx) = Explain(
        question = "Remote backups",
        body = "A second copy on another server, safe if this one is lost.",
        choices = listOf(
            StepChoice("use", "Use a LibreBackup", "One you already have.", true),
            StepChoice("new", "Buy a LibreBackup", "Rents a small server."),
            StepChoice("own", "Set it up myself", "On a machine you have."),
            StepChoice("later", "Not now", "It stays on the setup list."),
        ),
        info = "A LibreBackup pulls an encrypted copy of this server's backups. It never gets a key that can delete them. The app pairs the two for you when it can log in to both.",
    )
    override fun manual(x: StepCtx) = x.server?.let { x.c.offsite.manualSteps(it, "") } ?: emptyList()
    override suspend fun act(x: StepCtx, choice: StepChoice, progress: (String) -> Unit): ActResult {
        val target = x.server ?: return ActResult.Failed("There is no server yet.")
        // The skip is recorded and the result is still Ok. A later successful pairing clears the
        // skip.
        if (choice.id == "later") { x.skip(id); return ActResult.Ok("It stays on the setup list.") }
        // Any choice other than "later" and "use" returns Ok and does nothing in this method.
        if (choice.id != "use") return ActResult.Ok()
        // The chosen server comes from the "server" value. A missing or unknown id fails before
        // anything is paired.
        val backup = x.c.servers.find { it.id == choice.values["server"] }
            ?: return ActResult.Failed("Pick one of your LibreBackups.")
        progress("Pairing ${target.name} with ${backup.name}")
        val err = x.c.offsite.pair(target, backup)
        // pair returns an error message, or null when it worked.
        if (err != null) return ActResult.Failed(err)
        x.unskip(id)
        return ActResult.Ok(x.c.offsite.message)
    }
    override suspend fun verify(x: StepCtx): Verified {
        val s = x.server ?: return Verified(false, "No server yet.")
        // Refresh the backup servers so a fresh pairing is seen.
        x.c.servers.filter { x.c.backupServers.isBackupServer(it) && x.c.hasSsh(it) }
            .forEach { x.c.backupServers.poll(it, force = true) }
        val src = x.c.backupServers.sourceFor(s)
        return if (src != null) Verified(true, "${src.first.name} has a source for ${s.name}.")
        else Verified(false, "No LibreBackup lists ${s.name} yet.")
    }
    override fun optional(x: StepCtx) = true
}
