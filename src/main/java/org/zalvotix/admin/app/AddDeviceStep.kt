package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server
import org.zalvotix.admin.vpn.DevicePeer
import org.zalvotix.admin.vpn.WgKeys

// Registers the new key on the server: through the paired app when
// cand.via is "app", else on the server itself.
// Returns the registered DevicePeer (null on failure) and a message.
internal class AddDeviceStep(
    private val cand: Candidate,
    private val hub: DevicesHub,
    private val server: Server,
    private val keys: WgKeys,
    private val platform: String,
    private val name: String,
    private val card: String?,
) {
    /**
     * Only the exact string "app" uses the paired app; any other value, even empty, registers on
     * the server with name and card.
     */
    suspend operator fun invoke(): Pair<DevicePeer?, String?> {
        if (cand.via == "app") {
            return hub.addViaApp(server, keys.publicKey, platform)
        }
        return hub.addOnServer(server, name, keys.publicKey, platform, card)
    }
}
