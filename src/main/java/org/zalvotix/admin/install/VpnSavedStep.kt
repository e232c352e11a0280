/*
 * Judges a server's VPN peers against the devices kept on this device and sends the user to the
 * People section to tidy them. look runs KeyBank findings first, then compares device keys with
 * peer public keys. act only switches screens or records keep.
 */
package org.zalvotix.admin.install

import org.zalvotix.admin.app.Screen
import org.zalvotix.admin.app.ServerSection
import org.zalvotix.admin.bank.KeyBank
import org.zalvotix.admin.model.plural

/**
 * The VPN configs of a server's devices, kept on this device. Peers that no device here claims
 * were made outside the app and have no config kept by it.
 */
object VpnSavedStep : Step() {
    override val id = "vpnsaved"
    override val title = "VPN configs"

    override fun optional(x: StepCtx) = true

    override fun skipNote(x: StepCtx) = "Configs made outside the app can't be given again."

    /**
     * Applies to admins when the server has saved peers or devices here.
     */
    override fun applies(x: StepCtx) =
        admin(x) && x.server.let { s -> s != null &&
            (x.c.settings.vpnPeers[s.id].orEmpty().isNotEmpty() || x.c.devices.devicesOf(s).isNotEmpty()) }

    override fun look(x: StepCtx): StepStatus {
        val s = x.server ?: return StepStatus.ToDo
        val peers = x.c.settings.vpnPeers[s.id].orEmpty()
        // With no key facts for the server, findings are built from an empty handshake map.
        val findings = KeyBank.vpnFindings(peers, x.c.settings.keyFacts[s.id]?.handshakes ?: emptyMap(), x.c.p.now())
        // The first bad finding ends the check as Wrong, so any findings left further down are not
        // bad.
        findings.firstOrNull { it.bad }?.let { return StepStatus.Wrong(it.text) }
        val devices = x.c.devices.devicesOf(s)
        // Devices whose private key isn't kept here, and peers that no device claims.
        val left = devices.count { x.c.devices.privateKey(it) == null }
        val orphans = peers.count { p -> devices.none { it.publicKey == p.publicKey } }
        return when {
            left > 0 -> StepStatus.ToDo
            orphans > 0 || findings.isNotEmpty() -> StepStatus.Found(
                listOfNotNull(
                    if (orphans > 0) "${plural(orphans, "peer")} made outside the app (configs not kept by this app)." else null,
                    findings.firstOrNull()?.text,
                ).joinToString(" "),
                listOf(KEEP_IT, StepChoice("devices", "Open People")),
            )
            else -> StepStatus.Done(if (devices.isEmpty()) "No devices of yours yet" else "${plural(devices.size, "config")} on this device")
        }
    }

    override fun explain(x: StepCtx) = Explain(
        question = "VPN configs",
        body = "Each device's config, kept on this device so it can be given again. A new device gets a new peer.",
        choices = listOf(StepChoice("devices", "Open People", default = true)),
        info = "A config's private key belongs to one device. Giving a saved one to another device is offered, but a new peer is the default.",
    )

    override fun manual(x: StepCtx) = listOf(
        "Open People on this server.",
        "Add each device from the app so its config is kept.",
        "Remove peers no device uses.",
    )

    override suspend fun verify(x: StepCtx) = Verified(detect(x) is StepStatus.Done)

    override suspend fun act(x: StepCtx, choice: StepChoice, progress: (String) -> Unit): ActResult {
        // Any choice id besides keep, including devices, opens People on the Home screen.
        if (choice.id == "keep") { x.choose(id, "keep"); return ActResult.Ok("Left as it is.") }
        x.c.section = ServerSection.PEOPLE
        x.c.screen = Screen.Home
        return ActResult.Ok()
    }
}
