/*
 * Tracks whether the server's unlock address has a pinned identity and whether the app's key can
 * open the disk. look checks proof first, then pinning, then key coverage. act records a keep
 * choice, asks for a key preview, or starts pinning for any other choice id.
 */
package org.zalvotix.admin.install

import org.zalvotix.admin.app.proposeUnlockKey
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.model.Reach

object UnlockStep : Step() {
    override val id = "unlock"
    override val title = "Unlock address"

    /**
     * Applies only when there is no path and the server has an unlock address.
     */
    override fun applies(x: StepCtx) = x.path == null && x.server?.unlock != null

    override fun look(x: StepCtx): StepStatus {
        val s = x.server ?: return StepStatus.ToDo
        // Proved by a real disk unlock, or the encryption was made here.
        if (s.unlockKeyVerified || s.madeHere.contains("encrypt")) return StepStatus.Done("Proved by a real unlock")
        if (x.c.setup.unlockPinned(s) == false && x.c.reach[s.id] != Reach.ONLINE) return StepStatus.ToDo
        if (x.c.setup.unlockPinned(s) == false) return StepStatus.Done("Can be checked the next time the server is locked after a restart")
        // The disk unlocks with the user's own key only; offer adding the app's key.
        if (s.unlockKeyFp == null && s.keyFp != null) return StepStatus.Found(
            "The disk unlocks with your own key. ${Brand.name}'s key isn't added to it.",
            listOf(KEEP, StepChoice("addkey", "Add ${Brand.name}'s key", "Shown as a preview first.")),
        )
        return StepStatus.Done("Its identity is trusted")
    }

    override fun explain(x: StepCtx) = Explain(
        question = "Trust the unlock address",
        body = "${Brand.name} learns the unlock address's identity once and warns if it ever changes.",
        info = "You are shown the fingerprint and say yes once. Compare it with your provider's console.",
    )

    override suspend fun act(x: StepCtx, choice: StepChoice, progress: (String) -> Unit): ActResult {
        val s = x.server ?: return ActResult.Failed("There is no server yet.")
        return when (choice.id) {
            "keep" -> { x.choose(id, "keep"); ActResult.Ok("Left as it is.") }
            // Adds the app's unlock key, shown as a preview first.
            "addkey" -> {
                x.c.adopt.proposeUnlockKey(s)
                ActResult.Ok("Preview shown.")
            }
            // Any other choice starts reading the address's identity.
            else -> { x.c.setup.startPin(s); ActResult.Ok("Reading its identity.") }
        }
    }

    override suspend fun verify(x: StepCtx): Verified {
        val s = x.server ?: return Verified(false)
        // Null from unlockPinned counts as verified; only an explicit false fails.
        return Verified(x.c.setup.unlockPinned(s) != false)
    }
}
