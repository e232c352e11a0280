/*
 * Lets the user choose an existing server from the hosting account, and only on the rent trail.
 * `act` looks up the chosen remoteId in the hub's remoteList and passes the match to pickExisting,
 * after which look and verify read serverId from the wizard.
 */
package org.zalvotix.admin.install

/** You already pay for a server: choose which one. */
object PickStep : Step() {
    override val id = "pick"
    override val title = "Choose the server"
    override fun applies(x: StepCtx) = x.path == PathId.RENT

    override fun look(x: StepCtx): StepStatus =
        if (x.c.wizard.serverId != null && !x.c.wizard.buying) StepStatus.Done(x.c.wizard.serverName)
        else StepStatus.ToDo

    override fun explain(x: StepCtx) = Explain("Choose the server",
        "A server in your ${x.c.wizard.hub.provider.name} account.")

    override suspend fun act(x: StepCtx, choice: StepChoice, progress: (String) -> Unit): ActResult {
        val hub = x.c.wizard.hub
        val server = hub.remoteList.firstOrNull { it.id == choice.values["remoteId"] }
            ?: return ActResult.Failed("That server isn't in your ${hub.provider.name} account.")
        x.c.wizard.pickExisting(server)
        // The label falls back to the server's id when its name is blank.
        return ActResult.Ok(server.name.ifBlank { server.id }, x.c.wizard.serverId)
    }

    override suspend fun verify(x: StepCtx): Verified =
        Verified(x.c.wizard.serverId != null, "")
}
