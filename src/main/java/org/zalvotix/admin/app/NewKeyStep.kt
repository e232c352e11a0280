package org.zalvotix.admin.app

import kotlinx.serialization.json.JsonObject
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.vpn.Wg
import org.zalvotix.admin.vpn.WgKeys

// Sets the device's new public key on the server through the helper.
internal class NewKeyStep(
    private val hub: DevicesHub,
    private val server: Server,
    private val name: String,
    private val keys: WgKeys,
) {
    suspend operator fun invoke(): Pair<JsonObject?, String?> {
        // The name goes inside single quotes in the helper command, so an invalid name throws
        // before anything is sent.
        require(Wg.validName(name))
        return hub.helperCall(server, "device set '$name' --pubkey '${keys.publicKey}' --json")
    }
}
