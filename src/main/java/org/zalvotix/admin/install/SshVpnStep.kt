/*
 * Moves SSH off the public internet for a server reached over SSH that is not a paired member. It
 * applies only when a VPN address exists and the cached firewall facts report ufw. It is done once
 * those facts list no public SSH rules. Acting either records a keep choice or hands the close to
 * sshVpn. Verify then re-reads the firewall and also proves the private route.
 */
package org.zalvotix.admin.install

import org.zalvotix.admin.model.plural

/** SSH stops being open to the internet: public SSH rules are
 *  deleted and it is reached over the private network only, tried
 *  with the safety check. */
object SshVpnStep : Step() {
    override val id = "sshvpn"
    override val title = "SSH over the VPN"
    override fun skipNote(x: StepCtx) = "SSH stays open to the internet, as it is now."

    /**
     * The body lists the planned changes as bullets, falling back to a general line when there is
     * no server or the preview is empty.
     */
    override fun explain(x: StepCtx) = Explain(
        "Close SSH to the internet",
        (x.server?.let { x.c.sshVpn.preview(it) } ?: emptyList()).joinToString("\n") { "• $it" }
            .ifBlank { "SSH is reached over the private network only." },
        listOf(
            StepChoice("close", "Close it with the safety check",
                "Tried first; undone by itself if it goes wrong.", true),
            StepChoice("keep", "Keep it open", "Nothing changes."),
        ),
        "A server with SSH open to the internet is tried by strangers all day. " +
            "Over the private network only this device (and your other devices) can reach it. " +
            "The app proves the private way works before it closes anything.",
    )

    override fun applies(x: StepCtx): Boolean {
        val s = x.server ?: return false
        // A paired member is left out; unpaired servers and non-members go on.
        if (s.paired != null && s.paired.isMember) return false
        if (!x.c.hasSsh(s)) return false
        if (x.c.sshVpn.vpnAddress(s) == null) return false
        // Without cached facts the step does not apply.
        return x.c.sshVpn.facts[s.id]?.ufw == true
    }

    override fun look(x: StepCtx): StepStatus {
        val s = x.server ?: return StepStatus.ToDo
        // Missing facts read as to-do rather than done.
        val f = x.c.sshVpn.facts[s.id] ?: return StepStatus.ToDo
        return if (f.publicRules.isEmpty()) StepStatus.Done("SSH works over the private network only")
        else StepStatus.ToDo
    }

    override fun manual(x: StepCtx) = listOf(
        "Check you can log in over the private address: ssh user@<its private address>.",
        "Let the private network in: sudo ufw allow from <its private range> to any port <ssh port> proto tcp.",
        "Remove the public rule: sudo ufw status numbered, then sudo ufw delete <number> for each rule that allows SSH from Anywhere.",
        "Test from another terminal before closing this one.",
    )

    override suspend fun act(x: StepCtx, choice: StepChoice, progress: (String) -> Unit): ActResult {
        val s = x.server ?: return ActResult.Failed("There is no server yet.")
        if (choice.id == "keep") {
            x.choose(id, "keep")
            return ActResult.Ok("Left as it is.")
        }
        // A null result from close means success; anything else is the failure text shown to the
        // user.
        return x.c.sshVpn.close(s, progress)?.let { ActResult.Failed(it) }
            ?: ActResult.Ok("SSH is closed to the internet. It works over the private network.")
    }

    override suspend fun verify(x: StepCtx): Verified {
        val s = x.server ?: return Verified(false, "No server yet.")
        // Fresh facts are read first, so the check below does not rest on the cached ones.
        x.c.sshVpn.read(s)
        val f = x.c.sshVpn.facts[s.id] ?: return Verified(false, "Couldn't read the firewall.")
        // Passing needs both no public rules and a proven private route, while the line below
        // speaks only of the rules.
        val ok = f.publicRules.isEmpty() && x.c.sshVpn.proveVpn(s)
        val line = if (f.publicRules.isEmpty()) "No rule lets the internet reach SSH."
            else "${plural(f.publicRules.size, "rule")} still let the internet reach SSH."
        return Verified(ok, line)
    }

    /**
     * Being optional, a skipped to-do reads as skipped.
     */
    override fun optional(x: StepCtx) = true
}
