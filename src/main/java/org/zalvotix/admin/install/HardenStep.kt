/*
 * Decides whether an SSH-reachable server still needs its background checks moved to a read-only
 * status key, and carries that out. applies gates the step on the device, the pairing, SSH access
 * and the setup path. look reports state from the server's readOnlyKey flag, the inventory's
 * "ssh-hardening" issue and RootLogin's admin check. autoFix picks the read-only key unasked only
 * when the inventory already reports key-only SSH. act dispatches on the choice id to the
 * hardening preview, the RootLogin helpers or the key install, and verify reads only the
 * readOnlyKey flag.
 */
package org.zalvotix.admin.install

import org.zalvotix.admin.app.proposeHardening

/**
 * Moves background checks to a read-only status key, and offers key-only SSH as a preview.
 */
object HardenStep : Step() {

    override val id = "harden"
    override val title = "Safer logins"

    override fun skipNote(x: StepCtx) =
        "Background checks keep using your own login, and SSH keeps the settings it has now."

    override fun applies(x: StepCtx): Boolean {
        if (!x.c.p.device.canRunSsh) return false
        val server = x.server ?: return false
        // Paired members are left out, and any setup path other than none or PLAIN turns the step
        // off, so path BUY gives false even when SSH works.
        return server.paired?.isMember != true &&
            x.c.hasSsh(server) &&
            (x.path == null || x.path == PathId.PLAIN)
    }

    override fun look(x: StepCtx): StepStatus {
        val server = x.server ?: return StepStatus.ToDo
        val hardeningIssue = x.c.adopt.inventory[server.id]?.issue("ssh-hardening") != null
        // Still to do while the root login is known not to have admin rights.
        if (RootLogin.applies(x) && RootLogin.adminOk(x) == false) {
            return StepStatus.ToDo
        }
        val done = server.readOnlyKey && !hardeningIssue
        return if (done) StepStatus.Done("Read-only status key in use") else StepStatus.ToDo
    }

    override fun explain(x: StepCtx): Explain =
        Explain(
            "Use a read-only key for checks",
            "Background checks use a key that can only read the server's status.",
            listOf(
                StepChoice("readonly", "Install the read-only key", default = true),
                StepChoice("hardening", "Make SSH key-only", "Shown as a preview first."),
            ),
            "SSH hardening turns off passwords and port forwarding. The change is checked first and never removes the last working key.",
        )

    override fun optional(x: StepCtx) = true

    override fun autoFix(x: StepCtx, st: StepStatus): StepChoice? {
        if (st is StepStatus.ToDo) {
            val server = x.server
            if (server != null && !server.readOnlyKey) {
                // Only offered on its own when the server already takes keys only.
                val keyOnly = x.server?.let { x.c.adopt.inventory[it.id] }?.keyOnly == true
                if (keyOnly) {
                    return StepChoice("readonly", "Install the read-only key")
                }
            }
        }
        return null
    }

    override suspend fun act(x: StepCtx, choice: StepChoice, progress: (String) -> Unit): ActResult {
        val server = x.server ?: return ActResult.Failed("There is no server yet.")
        // Any id other than hardening, root and rootpwnew, including readonly, installs the
        // read-only key.
        return if (choice.id == "hardening") {
            x.c.adopt.proposeHardening(server)
            ActResult.Ok("Preview shown.")
        } else if (choice.id == "root") {
            // With values["auto"] equal to "1", a new context is built with its last flag true;
            // otherwise x is passed on unchanged.
            val autoFix = choice.values["auto"] == "1"
            RootLogin.work(
                if (autoFix) StepCtx(x.c, x.serverId, x.path, x.requester, true) else x,
                progress,
            )
        } else if (choice.id == "rootpwnew") {
            val error = RootLogin.makePassword(
                StepCtx(x.c, x.serverId, x.path, x.requester, false),
                true,
                progress,
            )
            if (error != null) ActResult.Failed(error)
            else ActResult.Ok("A new root password is kept in LibreVault.")
        } else {
            val error = x.c.useReadOnlyKeyNow(server)
            if (error == null) ActResult.Ok("Installed.") else ActResult.Failed(error)
        }
    }

    override suspend fun verify(x: StepCtx): Verified =
        Verified(x.server?.readOnlyKey == true, "")
}
