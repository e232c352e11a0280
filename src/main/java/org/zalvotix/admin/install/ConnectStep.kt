package org.zalvotix.admin.install

import org.zalvotix.admin.health.LpCli

/**
 * ConnectStep: make an installed server reachable from anywhere.
 *
 * A relay lets devices reach a server behind a router: the server keeps an outbound connection to
 * the relay, and devices use the relay as their WireGuard endpoint.
 *
 * The relay needs two things from the user: the relay address, and a join code.
 *
 * Counts as done without a relay when the server has a public address.
 */
object ConnectStep : Step() {
    override val id = "connect"
    override val title = "Reach it from anywhere"
    override fun skipNote(x: StepCtx): String =
        "Devices reach this server only from its own network or by its public address."

    override fun applies(x: StepCtx): Boolean {
        val s = x.server ?: return false
        // With no path chosen, a server that backupServers gives a source for is left out.
        if (x.path == null && x.c.backupServers.sourceFor(s) != null) return false

        // A paired member server never gets this step.
        if (s.paired?.isMember == true) return false
        return s.runsZalvoTix == true || s.madeHere.contains("install") || x.path == PathId.HAVE_LP
    }

    override fun look(x: StepCtx): StepStatus {
        val s = x.server ?: return StepStatus.ToDo
        val st = x.c.connect.states[s.id]
        // Cached state counts as done when enrolled and enabled. Verify also asks for a fresh
        // status and needs "running".
        if (st != null && st.enrolled && st.enabled) {
            return StepStatus.Done("Through ${st.relay}")
        }
        // "none" is remembered as a choice. Turning off or enrolling forgets it, so look goes back
        // to the live state.
        if (x.chosen(id) == "none") return StepStatus.Done("Not needed")
        // A public address in either v4 or v6 is enough.
        if ((s.paired?.publicAddresses?.v4?.isNotEmpty() == true) ||
            (s.paired?.publicAddresses?.v6?.isNotEmpty() == true)
        ) {
            return StepStatus.Done("Not needed: it has a public address")
        }
        return StepStatus.ToDo
    }

    override fun explain(x: StepCtx): Explain = Explain(
        question = "Reach this server from anywhere",
        body = "A relay lets your phone and laptop reach a server behind a router.",
        choices = listOf(
            StepChoice("own", "Use my own relay", "An address and a join code.", default = true),
            StepChoice("lp", "LibreConnect", "Paid; coming soon."),
            StepChoice("none", "Not needed", "The server has a public address."),
        ),
        info = "Your server keeps an outbound connection to the relay. Devices use the " +
            "relay as their WireGuard endpoint. The relay only carries encrypted traffic and keeps no logs.",
    )

    override fun manual(x: StepCtx): List<String> = listOf(
        "Get a join code from the relay's owner (the LibreConnect app's New Enrolment Code tool).",
        "On the server: zalvotix security connect enrol RELAY. It asks for the code.",
        "Check with: zalvotix security connect status.",
    )

    override suspend fun act(x: StepCtx, choice: StepChoice, progress: (String) -> Unit): ActResult {
        val s = x.server ?: return ActResult.Failed("There is no server yet.")
        when (choice.id) {
            "none" -> {
                // The choice is recorded and the step unskipped, so look reports "Not needed"
                // instead of skipped.
                x.choose(id, "none")
                x.unskip(id)
                return ActResult.Ok("Not needed.")
            }
            "off" -> {
                x.c.caps.run(
                    s,
                    LpCli.script(arrayOf("security", "connect", "off")),
                    timeoutSec = 60,
                )
                // Refreshes the stored status, so look no longer reports the relay as done.
                x.c.connect.status(s)
                x.forgetChoice(id)
                return ActResult.Ok("Turned off.")
            }
        }

        // Enrol. With no relay given, the relay is taken from the join code's part after '@'.
        val relay = if (choice.id == "lp") "connect.relay.example"
                    else choice.values["relay"].orEmpty()
        progress("Joining the relay")
        val code = choice.values["code"].orEmpty()
        val host = relay.ifBlank { code.substringAfter('@', "") }
        val err = x.c.connect.turnOn(s, host, code)
        return if (err == null) {
            x.forgetChoice(id)
            x.unskip(id)
            ActResult.Ok(x.c.connect.message)
        } else ActResult.Failed(err)
    }

    // Passes only when the relay is enrolled, enabled and running.
    override suspend fun verify(x: StepCtx): Verified {
        val s = x.server ?: return Verified(false, "No server yet.")
        val st = x.c.connect.status(s)
        // Enabled with a blank state reads "not running", disabled reads "off", and no status
        // reads "didn't answer".
        return if (st != null && st.enrolled && st.enabled && st.state == "running") {
            Verified(true, "Connected through ${st.relay}.")
        } else Verified(
            false,
            st?.let {
                "LibreConnect is ${if (it.enabled) it.state.ifBlank { "not running" } else "off"}."
            } ?: "LibreConnect didn't answer.",
        )
    }

    /**
     * Optional, so it can be skipped. skipNote says what that leaves.
     */
    override fun optional(x: StepCtx): Boolean = true
}
