package org.zalvotix.admin.install

import org.zalvotix.admin.app.EnrollHub
import org.zalvotix.admin.app.LibreVaultNeeded
import org.zalvotix.admin.status.SshMode

// Give this device its own key on the server, added with the spare key held here.
object DeviceKeyStep : Step() {
    override val id = "devicekey"
    override val title = "This device's key"
    override fun applies(x: StepCtx) = admin(x) && reachable(x) && x.c.p.device.canRunSsh

    override fun look(x: StepCtx): StepStatus {
        val srv = x.server ?: return StepStatus.ToDo
        // Enrolment is checked first, so an enrolled device shows Done even while the secret store
        // is locked or SSH is not OK.
        if (x.c.enroll.enrolledOn(srv)) return StepStatus.Done("Its own key logs in; LibreVault holds the server's key")
        // The spare key is kept but not loaded here yet: wait for the keeper.
        if (x.c.sshMode[srv.id] == SshMode.OK && x.c.secretsAvailable &&
            x.c.enroll.serverKey(srv) == null && x.c.enroll.keptKey(srv) != EnrollHub.KeptKey.NONE) {
            return waitKeeper(x.c)
        }
        // This has the same three tests as the branch above, so it is reached with them true only
        // when keptKey is NONE and no spare key exists anywhere to wait for.
        if (x.c.sshMode[srv.id] == SshMode.OK && x.c.secretsAvailable && x.c.enroll.serverKey(srv) == null) {
            return StepStatus.Found(
                "This device doesn't have the spare key yet.",
                listOf(KEEP_IT, StepChoice("enrol", "Make a new spare key for this server",
                    "Adds one new line to the server's list of allowed keys and keeps the key here.")),
            )
        }
        // This is also reached when SSH is not OK, when there is no secret store, or when the
        // spare key is loaded but this device is not yet enrolled.
        return StepStatus.ToDo
    }

    override fun explain(x: StepCtx): Explain {
        return Explain(
            "Enrol this device",
            "This device gets its own key on the server, added with the spare key and proved.",
            listOf(
                StepChoice("enrol", "Enrol this device", default = true),
                StepChoice("regenerate", "Regenerate the server's key", "New key, proved, saved; the old one goes after you confirm."),
            ),
            "The private half of this device's key never leaves it. The spare key is what lets a new device add its own.",
        )
    }

    override fun autoFix(x: StepCtx, st: StepStatus): StepChoice? =
        if (st is StepStatus.ToDo && x.c.secretsAvailable) StepChoice("enrol", "Enrol this device") else null

    override fun manual(x: StepCtx): List<String> = listOf(
        "Copy this device's public key from Settings, SSH.",
        "Add it to ~/.ssh/authorized_keys of the server's login.",
        "Press Check again here.",
    )

    override suspend fun act(x: StepCtx, choice: StepChoice, progress: (String) -> Unit): ActResult {
        val srv = x.server ?: return ActResult.Failed("There is no server yet.")
        // Without the secret store nothing can be kept; ask for it first.
        if (!x.c.secretsAvailable)
            // This test comes before the choice switch, so even "keep" asks for the secret store
            // first.
            return ActResult.NeedsKeeper(LibreVaultNeeded.line(x.c.secrets.status))
        when (choice.id) {
            "keep" -> { x.choose(id, "keep"); return ActResult.Ok("Left as it is.") }
            "regenerate" -> {
                progress("Making the new key and proving it")
                // regenerate gives an error text or null, and null means success; enrolOne below
                // follows the same rule.
                return x.c.bank.regenerate(srv)?.let { ActResult.Failed(it) }
                    ?: ActResult.Ok("The new key works and is saved. Confirm to remove the old one.")
            }
            else -> {
                progress("Enrolling")
                // No spare key here yet: get it first, then enrol with it.
                if (x.c.enroll.serverKey(srv) == null) {
                    // force is always true here, and byTap is true only when the step runs in the
                    // foreground.
                    x.c.enroll.ensureServerKey(srv, force = true, byTap = !x.background)
                        ?.let { return ActResult.Failed(it) }
                }
                return x.c.enroll.enrolOne(srv)?.let { ActResult.Failed(it) } ?: ActResult.Ok("This device's key works.")
            }
        }
    }

    /**
     * The result comes from a fresh detection, not from what act returned.
     */
    override suspend fun verify(x: StepCtx): Verified = Verified(detect(x) is StepStatus.Done)
}
