/*
 * Decides whether a server's disk password needs to be kept, reports how far that has got, and
 * carries out the user's choice. applies gates the step, and look turns the server record and the
 * secret keeper's state into a status. act either checks and saves the password, records a keep
 * choice, or asks for a preview of the app's unlock key. verify counts only a Done result from
 * detect as success.
 */
package org.zalvotix.admin.install

import org.zalvotix.admin.app.LibreVaultNeeded
import org.zalvotix.admin.app.proposeUnlockKey
import org.zalvotix.admin.brand.Brand

/**
 * Keeps the server's own disk password in LibreVault, after checking it against the server.
 */
object UnlockSavedStep : Step() {
    override val id = "unlocksaved"
    override val title = "Disk unlock"

    /**
     * Only for admin contexts whose server has an unlock address or had encryption made here; a
     * null server gives false through the == true comparison.
     */
    override fun applies(x: StepCtx) =
        admin(x) && x.server?.let { it.unlock != null || it.madeHere.contains("encrypt") } == true

    override fun look(x: StepCtx): StepStatus {
        val s = x.server ?: return StepStatus.ToDo
        // The keeper's availability is checked before savedUnlock, so a missing keeper is reported
        // instead of a missing password.
        if (!x.c.secretsAvailable) return noKeeper(x.c)
        if (!x.c.savedUnlock(s)) {
            // Without a kept password, a restart waits for someone to type it.
            return if (x.c.diskPasswordMissingToDo(s))
                StepStatus.Wrong("The disk password isn't kept yet, so a restart waits for you.")
            else waitKeeper(x.c)
        }
        // Flagged only when a fingerprint was recorded and the current one from x.c.keys differs;
        // with unlockKeyFp null the check is skipped and the step can be Done.
        if (s.unlockKeyFp != null && x.c.keys.fingerprint(s) != s.unlockKeyFp)
            return StepStatus.Found(
                "The disk password is kept; ${Brand.name}'s unlock key isn't.",
                listOf(KEEP_IT, StepChoice("addkey", "Add ${Brand.name}'s unlock key", "Shown as a preview first.")),
            )
        return StepStatus.Done(
            if (x.c.diskUnlock.automatic(s)) "Kept in LibreVault · unlocks automatically"
            else "Kept in LibreVault",
        )
    }

    override fun explain(x: StepCtx) = Explain(
        question = "Disk unlock",
        body = "The disk password is checked against the server (it does not restart) and kept only by LibreVault.",
        choices = listOf(
            StepChoice("save", "Check and save", default = true),
            StepChoice("addkey", "Add ${Brand.name}'s unlock key", "Shown as a preview first."),
        ),
        info = "The password is proved with the server's own disk tool over SSH, sent as input and never written anywhere on the server or in any log. With Unlock automatically on, ${Brand.name} sends it when the server asks after a restart, while LibreVault is unlocked.",
    )

    override fun manual(x: StepCtx) = listOf(
        "Install LibreVault.",
        "Choose Check and save and type the disk password once.",
        "Use Add ${Brand.name}'s unlock key and confirm the preview.",
    )

    override suspend fun verify(x: StepCtx) = Verified(detect(x) is StepStatus.Done)

    override suspend fun act(x: StepCtx, choice: StepChoice, progress: (String) -> Unit): ActResult {
        val s = x.server ?: return ActResult.Failed("There is no server yet.")
        return when (choice.id) {
            "save" -> {
                if (!x.c.secretsAvailable) return ActResult.NeedsKeeper(LibreVaultNeeded.line(x.c.secrets.status))
                progress("Checking the password")
                // checkAndSave returns an error text or null, and null becomes Ok. An absent
                // password value is sent as empty text. Automatic unlock stays on unless auto is
                // exactly "false", so a choice with no auto value saves with it on.
                x.c.diskUnlock.checkAndSave(
                    s,
                    choice.values["password"] ?: "",
                    choice.values["auto"] != "false",
                )?.let { ActResult.Failed(it) } ?: ActResult.Ok("Checked and kept in LibreVault.")
            }

            "keep" -> { x.choose(id, "keep"); ActResult.Ok("Left as it is.") }
            "addkey" -> {
                x.c.adopt.proposeUnlockKey(s)
                ActResult.Ok("Preview shown.")
            }
            else -> ActResult.Failed("Unknown choice.")
        }
    }

    /**
     * Always counted, whatever the context.
     */
    override fun counts(x: StepCtx) = true
}
