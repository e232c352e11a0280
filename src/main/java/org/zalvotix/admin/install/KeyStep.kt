package org.zalvotix.admin.install

import kotlinx.coroutines.withContext
import org.zalvotix.admin.app.LibreVaultNeeded
import org.zalvotix.admin.status.SshMode

/**
 * Give the server an SSH key.
 *
 * When a key already works, the first question is whether to keep it as it is,
 * hand it to LibreVault, or make a new key for this server next to it.
 */
object KeyStep : Step() {
    override val id = "key"
    override val title = "SSH key"

    override fun applies(x: StepCtx): Boolean = x.c.p.device.canRunSsh

    override fun look(x: StepCtx): StepStatus {
        val s = x.server ?: return StepStatus.ToDo
        // A recorded fingerprint wins over every other check, including a fresh path.
        if (s.keyFp != null) return StepStatus.Done("Its own key is kept in LibreVault")
        // On a fresh path a working login is never offered as Found, so the step stays to do.
        if (x.path.fresh) return StepStatus.ToDo
        if (!x.c.p.device.perServerKeys) {
            // Without per-server keys, the device's own key is the only one that can log in.
            return if (x.c.sshMode[s.id] == SshMode.OK)
                StepStatus.Done("This phone's key logs in")
            else StepStatus.ToDo
        }
        // Reached only with per-server keys and no recorded fingerprint.
        if (x.c.sshMode[s.id] == SshMode.OK) {
            // A key already works; the admin chooses what to do with it.
            return StepStatus.Found(
                "A key on this computer logs in to this server, but LibreVault " +
                    "doesn't hold it.",
                listOf(
                    KEEP,
                    StepChoice("save", "Hand it to LibreVault",
                        "A second device can then use it."),
                    StepChoice("new", "Make a new key for this server",
                        "Added next to the old one; nothing is removed."),
                ),
            )
        }
        return StepStatus.ToDo
    }

    override fun explain(x: StepCtx): Explain {
        // A Found status brings its own choices; otherwise the admin picks between a made key and
        // one of their own.
        val status = detect(x)
        if (status is StepStatus.Found) return Explain(
            "A key already works",
            "It works. Choose whether to keep it as it is.",
            status.choices,
            "Only the public half is ever sent to a server. The private " +
                "half stays in your agent, in a key file or in LibreVault.",
        )
        return Explain(
            "Choose the key",
            "The key that logs in to this server.",
            listOf(
                StepChoice("new", "Let the app make one", "Kept in LibreVault.", true),
                StepChoice("own", "Use one of my keys", "Pick a key from this computer."),
            ),
            "A key made here is handed to LibreVault and never written " +
                "to a file.",
        )
    }

    override suspend fun act(x: StepCtx, choice: StepChoice, progress: (String) -> Unit): ActResult {
        val s = x.server ?: return ActResult.Failed("There is no server yet.")

        if (choice.id == "keep") {
            // Nothing is stored and nothing is swapped in.
            x.choose(id, "keep")
            return ActResult.Ok("Left as it is.")
        }

        if (choice.id == "save") {
            // Store the found key, then prove it alone against the server before
            // recording it. A failure drops the saved copy again.
            if (!x.c.secretsAvailable) {
                return ActResult.NeedsKeeper(
                    LibreVaultNeeded.line(x.c.secrets.status))
            }
            progress("Reading the key")
            val bad = withContext(x.c.p.io) { x.c.keys.importFound(s) }
            if (bad != null) return ActResult.Failed(bad)
            val proved = withContext(x.c.p.io) {
                // The && means worksAlone is tried only after load succeeds.
                x.c.keys.load(s) && x.c.keys.worksAlone(s)
            }
            if (!proved) {
                // Dropping the copy keeps LibreVault from holding a key that never proved itself;
                // keyFp stays null.
                x.c.keys.forget(s)
                return ActResult.Failed(
                    "The saved copy didn't log in, so it was dropped. Your own key still works.")
            }
            // keyFp is set only after the proof, so look reports Done only for a key that logged
            // in alone.
            x.c.adopt.setServer(s.id) { it.copy(keyFp = x.c.keys.fingerprint(it)) }
            x.choose(id, "save")
            return ActResult.Ok("Handed to LibreVault.")
        }

        // Past keep and save, only new is acted on.
        if (choice.id != "new") return ActResult.Failed("Unknown choice.")
        if (!x.c.secretsAvailable) return ActResult.NeedsKeeper(
            LibreVaultNeeded.line(x.c.secrets.status))

        progress("Making the key and proving it")
        val err = x.c.adopt.adoptKey(s)
        if (err != null) return ActResult.Failed(err)

        // Keep the server's host keys now that the new key logs in.
        x.c.enroll.keepHostKeys(s)
        x.choose(id, "new")
        return ActResult.Ok("The key works.")
    }

    override suspend fun verify(x: StepCtx): Verified {
        val s = x.server ?: return Verified(false, "No server yet.")
        // Without a fingerprint the live login state is the answer; with one, the key is tried
        // alone so another working key can't hide a broken one.
        if (s.keyFp == null) return Verified(x.c.sshMode[s.id] == SshMode.OK, "The existing login works.")
        // Proven with the key alone.
        val alone = withContext(x.c.p.io) { x.c.keys.worksAlone(s) }
        return Verified(alone, "Checked with the key alone.")
    }
}
