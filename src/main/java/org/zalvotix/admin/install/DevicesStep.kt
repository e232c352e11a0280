package org.zalvotix.admin.install

import org.zalvotix.admin.app.Screen
import org.zalvotix.admin.app.ServerSection

// Put this phone or computer on the server's private network.
object DevicesStep : Step() {
    override val id = "devices"
    override val title = "Devices and VPN"
    /**
     * A server whose pairing is a member is never offered this step.
     */
    override fun applies(x: StepCtx): Boolean =
        x.server != null && x.server?.paired?.isMember != true &&
            // A backup server only needs it when it runs ZalvoTix itself.
            (!isBackupServer(x) ||
                x.server?.runsZalvoTix == true)
    override fun optional(x: StepCtx) = true
    override fun skipNote(x: StepCtx) =
        "Private apps stay reachable only from the server's own network."

    override fun look(x: StepCtx): StepStatus {
        val srv = x.server ?: return StepStatus.ToDo
        // This device's own link counts first and names its kind.
        if (x.c.networks.upFor(srv.id))
            return StepStatus.Done("This " + (if (x.c.p.device.kind == "android") "phone" else "computer") + " is on the private network")
        // Any device peered with this server, or a recorded peer of it, counts.
        val vpnReady = x.c.settings.vpnDevices.any { d -> d.peers.any { it.serverId == srv.id } } ||
            x.c.settings.vpnPeers[srv.id].orEmpty().isNotEmpty()
        // Any peered device makes this Done, even when this device is not on it.
        if (vpnReady)
            return StepStatus.Done("Devices are on its private network")
        return StepStatus.ToDo
    }

    override fun explain(x: StepCtx) = Explain("Add devices", "Put this phone or computer on the server's private network.")

    override suspend fun act(x: StepCtx, choice: StepChoice, progress: (String) -> Unit): ActResult {
        // Devices are added from People on the home screen; open it there.
        x.c.section = ServerSection.PEOPLE
        x.c.screen = Screen.Home
        // Success means only that the screen was opened. Whether devices joined is decided later
        // by look.
        return ActResult.Ok()
    }

    override suspend fun verify(x: StepCtx): Verified = Verified(detect(x) is StepStatus.Done)
}
