package org.zalvotix.admin.app

import org.zalvotix.admin.vpn.Wg
import org.zalvotix.admin.vpn.WgKeys

// Makes a new WireGuard key pair for the device.
internal class GenerateKeysStep(private val hub: DevicesHub) {
    /**
     * Each call makes a fresh pair; nothing here stores or reuses it.
     */
    suspend operator fun invoke(): WgKeys =
        Wg.generate(hub.c.p.crypto)
}
