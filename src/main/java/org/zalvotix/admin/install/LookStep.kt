package org.zalvotix.admin.install

import org.zalvotix.admin.app.ScanPhase
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.status.SshMode

/**
 * Read-only inspection of a plain-SSH server. Nothing on the server is changed.
 */
object LookStep : Step() {
    override val id = "look"
    override val title = "Read-only look"
    /**
     * Runs only on the plain-SSH path.
     */
    override fun applies(x: StepCtx) = x.path == PathId.PLAIN

    // Done once there is an answer: either an inventory, or the verdict that the
    // server is unsupported.
    override fun look(x: StepCtx): StepStatus {
        val s = x.server ?: return StepStatus.ToDo
        val read = x.c.adopt.inventory[s.id] != null
        // An unsupported verdict counts as done, so such a server doesn't leave the step open
        // forever.
        val refused = x.c.adopt.scan[s.id]?.phase == ScanPhase.UNSUPPORTED
        return if (read || refused) StepStatus.Done("Looked at") else StepStatus.ToDo
    }

    override fun explain(x: StepCtx) = Explain("Look at the server",
        "Reads its SSH, disk unlock and security setup. Nothing is changed.")

    override suspend fun act(x: StepCtx, choice: StepChoice, progress: (String) -> Unit): ActResult {
        val s = x.server ?: return ActResult.Failed("There is no server yet.")
        // The scan needs the server online and its SSH login accepted.
        if (x.c.reach[s.id] != Reach.ONLINE ||
            x.c.sshMode[s.id] != SshMode.OK) {
            return ActResult.Failed("The server doesn't answer, or its SSH login isn't accepted yet.")
        }
        // The result is read back from adopt's state after the scan, not from a return value.
        x.c.adopt.scanNow(s)
        val st = x.c.adopt.scan[s.id]
        val read = x.c.adopt.inventory[s.id] != null
        return if (read || st?.phase ==
            ScanPhase.UNSUPPORTED) {
            // An unsupported server is an answer, not a failure.
            ActResult.Ok(st?.message ?: "")
        } else {
            // A blank message falls back to a fixed text.
            ActResult.Failed(st?.message?.takeIf { it.isNotBlank() } ?: "No answer.")
        }
    }

    /**
     * Verified when detect reports Done.
     */
    override suspend fun verify(x: StepCtx) = Verified(detect(x) is StepStatus.Done)
}
