package org.zalvotix.admin.app

import kotlinx.serialization.json.JsonPrimitive
import org.zalvotix.admin.health.LpCli
import org.zalvotix.admin.model.DeviceNames
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.vpn.Wg

object VaultLinkBackup {

    /**
     * This device's own address on its VPN link to the backup server [bs], or null when it cannot be
     * found or is not a dotted IPv4 address.
     */
    fun ownAddress(c: Controller, bs: Server): String? {
        // Any failure while looking up this device or its peer gives null instead of throwing.
        val torn = runCatching {
            val name = DeviceNames.forThisDevice(c.p.device.kind, c.p.device.model)
            val me = c.networks.me()
                ?: c.devices.devices.firstOrNull { it.name == name || it.name == Wg.nameFrom(name) }
            me?.peers?.firstOrNull { it.serverId == bs.id }
                ?.address?.substringBefore('/')?.trim()
        }.getOrNull()
        // Only a dotted IPv4 address is passed on.
        val ipv4 = torn != null && Regex("""\d{1,3}(\.\d{1,3}){3}""").matches(torn)
        return if (ipv4) torn else null
    }

    /** The backup link from the command's JSON answer, if it is a single `zalvotix://backup` link. */
    fun link(out: String): String? {
        val link = LpCli.json(out)?.get("link")?.let { it as? JsonPrimitive }?.takeIf { it.isString }?.content?.trim()
        // A non-string value, a different scheme or any whitespace inside rejects the link.
        val gated = link != null && link.startsWith("zalvotix://backup") &&
            link.none { it.isWhitespace() }
        return if (gated) link else null
    }
}
