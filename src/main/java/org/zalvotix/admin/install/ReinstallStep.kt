/*
 * Guards a wizard-driven server reinstall. The act method refuses unless the typed name matches,
 * an SSH key is chosen, and, when the server seems in use, the override value is "true"; only then
 * does it call reinstall. Status and verification both read the wizard's reinstall phase, so the
 * step counts as done only once that phase reaches DONE.
 */
package org.zalvotix.admin.install

import org.zalvotix.admin.app.Phase

/** Fresh install: type the server's name to confirm, then start.
 *  No question chain: it either works or says why. */
object ReinstallStep : Step() {
    override val id = "reinstall"
    override val title = "Reinstall"
    override fun explain(x: StepCtx) = Explain(
        "Reinstalling erases all data",
        "Everything on the server is deleted.",
    )

    override fun applies(x: StepCtx) = x.path == PathId.RENT
    override fun look(x: StepCtx): StepStatus =
        if (x.c.wizard.reinstallPhase == Phase.DONE) StepStatus.Done("Debian is installed") else StepStatus.ToDo

    override suspend fun act(x: StepCtx, choice: StepChoice, progress: (String) -> Unit): ActResult {
        val w = x.c.wizard
        val typed = choice.values["typed"]
        // A missing typed value is passed as an empty string.
        if (!w.nameMatches(typed ?: "")) return ActResult.Failed("Type the server's name to confirm.")
        if (w.key == null) return ActResult.Failed("Choose the SSH key first.")
        if (w.inUse() && choice.values["override"] != "true") {
            return ActResult.Failed("The server looks to be in use. Confirm that you want to erase it anyway.")
        }
        w.reinstall()
        // Ok only means the reinstall began; verify reports whether it finished.
        return ActResult.Ok("Started.")
    }
    override suspend fun verify(x: StepCtx): Verified =
        Verified(x.c.wizard.reinstallPhase == Phase.DONE, x.c.wizard.reinstallMessage)
}
