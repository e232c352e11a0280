package org.zalvotix.admin.app

import org.zalvotix.admin.health.Wake
import org.zalvotix.admin.model.Server

// Send the wake signal. Returns whether it was sent from this device.
fun wakeSignal(controller: Controller, mac: ByteArray, s: Server): Boolean {
    // Aims at the resolved SSH target's host when there is one, otherwise the server's own host.
    val sent = controller.p.net.wake(
        Wake.packet(mac),
        Wake.targets(Commands.sshTarget(s, controller.hosts)?.first ?: s.host)
    )
    return sent
}
