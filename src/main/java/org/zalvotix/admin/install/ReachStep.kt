/*
 * Records a server's SSH address, login name and port, and checks that something answers there.
 * `act` checks the form values, then builds a new Server with a fresh id or updates the current
 * one, and saves it through upsert. `verify` opens a TCP connection to the target that
 * Commands.sshTarget works out. `look` makes no network call and only reads the reach state
 * already held for the server.
 */
package org.zalvotix.admin.install

import kotlinx.coroutines.withContext

import org.zalvotix.admin.app.Commands
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.newId

/** Just a server: where it is, and an account that logs in over ssh. */
object ReachStep : Step() {
    override val id = "reach"
    override val title = "Reach the server"

    // Accepted shapes for the address and the login name.
    private val hostOk = Regex("[A-Za-z0-9._:\\-\\[\\]]{1,253}")
    /**
     * A login name starts with a lower-case letter or an underscore and is at most 32 characters
     * long. For example, deploy-1 passes, while 1deploy and Admin fail.
     */
    private val userOk = Regex("[a-z_][a-z0-9_-]{0,31}")

    override fun applies(x: StepCtx) = true

    override fun look(x: StepCtx): StepStatus {
        val server = x.server ?: return StepStatus.ToDo
        return when (x.c.reach[server.id]) {
            Reach.ONLINE, Reach.WAITING_UNLOCK -> StepStatus.Done("It answers")
            else -> StepStatus.ToDo
        }
    }

    override fun explain(x: StepCtx) = Explain(
        question = "Address and login",
        body = "Where the server is, and the user that logs in over SSH.",
        info = "${Brand.name} logs in with SSH. A name from your SSH config also works as the address.",
    )

    override suspend fun act(x: StepCtx, choice: StepChoice, progress: (String) -> Unit): ActResult {
        val host = choice.values["host"]?.trim().orEmpty()
        val user = choice.values["user"]?.trim().orEmpty().ifBlank { "root" }
        // A blank port means 22. Text that is not a number becomes 0, which the range check below
        // rejects, so "abc" gives the port message instead of an exception.
        val port = (choice.values["port"]?.trim().orEmpty().ifBlank { "22" }).toIntOrNull() ?: 0
        if (!host.matches(hostOk))
            return ActResult.Failed("Enter the server's address: a name or an IP address.")
        if (!user.matches(userOk))
            return ActResult.Failed("The login name looks wrong. Use lower-case letters, digits, - and _.")
        if (port !in 1..65535)
            return ActResult.Failed("The port must be a number from 1 to 65535.")

        val name = choice.values["name"]?.trim().orEmpty().ifBlank { host }
        val existing = x.server
        // A new server's name has to pass the SSH names check before it is saved.
        if (existing == null) x.c.sshNames.nameProblem(null, name)?.let { return ActResult.Failed(it) }
        // An existing server keeps its id and name and only takes the new host, user and port. A
        // new one gets the entered name, which defaults to the host.
        val saved = (existing ?: Server(id = newId(), name = name, host = host, sshUser = user, sshPort = port))
            .copy(host = host, sshUser = user, sshPort = port)
        x.c.upsert(saved)
        return ActResult.Ok("Saved", saved.id)
    }

    override suspend fun verify(x: StepCtx): Verified {
        val server = x.server ?: return Verified(false, "No server yet.")
        val (host, port) = Commands.sshTarget(server, x.c.hosts)
            ?: return Verified(false, "No address.")
        // The connection attempt runs on the io dispatcher with a limit of 4_000.
        val up = withContext(x.c.p.io) { x.c.p.net.tcpOpen(host, port, 4_000) }
        return if (up) Verified(true, "It answers on port $port.")
        else Verified(false, "Nothing answers on $host:$port.")
    }
}
