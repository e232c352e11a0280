package org.zalvotix.admin.app

import org.zalvotix.admin.vpn.VpnDevice

// Writes the config to the runtime dir, imports it into NetworkManager
// with nmcli and always deletes the file afterwards. Returns the message
// to show.
internal class AddToThisComputerMsgStep(
    private val hub: DevicesHub,
    private val device: VpnDevice,
    private val conf: String,
) {
    suspend operator fun invoke(): String {
        val t = hub.c.p.local
        val path = t.runtimeDir() + "/" + hub.fileName(device)
        try {
            t.writePrivate(path, conf)
            val r = t.run(listOf("nmcli", "connection", "import", "type", "wireguard", "file", path), null, emptyMap(), 20_000)
            if (r.exit != 0) {
                // Prefers stderr over stdout and keeps only the first non-blank line, capped at
                // 160 characters.
                val line = (if (r.err.isNotBlank()) r.err else r.out).lineSequence().firstOrNull { it.isNotBlank() }
                return "NetworkManager said: " + (line ?: "").take(160)
            }
            // For example "phone.conf" gives "phone".
            val nm = hub.fileName(device).removeSuffix(".conf")
            return "Added to this computer as $nm. Switch it on from your network menu."
        } finally {
            // Runs on every exit, even when writing or nmcli fails, so the written config never
            // stays in the runtime dir.
            t.delete(path)
        }
    }
}
