package org.zalvotix.admin.app

import androidx.compose.runtime.mutableStateMapOf
import org.zalvotix.admin.bank.DeviceKeys
import org.zalvotix.admin.bank.KnownDevice
import org.zalvotix.admin.model.Server

/**
 * One merged view of the device keys this app knows: its own enrolled keys, the devices ZalvoTix
 * lists on each server, and those in the backup servers' documents, indexed by fingerprint.
 */
class DeviceKeyHub(private val c: Controller) {

    /** Per server id: the devices ZalvoTix lists on that server. */
    private val devicesByServer = mutableStateMapOf<String, List<KnownDevice>>()

    /** Fetches this server's device list (`app devices --json`) and remembers it per server. */
    suspend fun read(s: Server) {
        // Backup servers are not asked.
        if (c.backupServers.isBackupServer(s)) return
        // A thrown error or a non-zero exit returns early and leaves the earlier list for this
        // server untouched.
        val res = runCatching { c.health.lp(s, arrayOf("app", "devices", "--json"), 30) }.getOrNull() ?: return
        if (res.exit != 0) return
        // Label the rows with the person this server is paired as.
        val devices = DeviceKeys.parseZalvoTix(res.out, s.paired?.person)
        // An empty read must not erase a known-good one.
        if (devices.isNotEmpty() || devicesByServer[s.id] == null) devicesByServer[s.id] = devices
    }

    /** Forget a server's fetched devices. */
    fun forget(id: String) { devicesByServer.remove(id) }

    /** This app's own enrolled keys, plus every key read from the servers and the backup documents, indexed by fingerprint. */
    fun known(): Map<String, KnownDevice> {
        val map = mutableMapOf<String, KnownDevice>()
        // Own keys go in first with plain assignment, so they win over any server or backup row
        // with the same fingerprint. Blank fingerprints are skipped.
        c.settings.enrolled.forEach { d ->
            if (d.sshFp.isNotBlank()) map[d.sshFp] = KnownDevice(d.sshFp, d.name, "You (Owner)", true, "app")
        }
        // With putIfAbsent, the first source to name a fingerprint keeps it.
        devicesByServer.values.forEach { list -> list.forEach { d -> map.putIfAbsent(d.fp, d) } }
        // Backup documents come last and only fill fingerprints not seen yet. The whole map is
        // rebuilt on every call, including each of() lookup.
        c.servers.forEach { server ->
            c.backupServers.doc(server)?.let { doc ->
                DeviceKeys.fromBackup(doc).forEach { d -> map.putIfAbsent(d.fp, d) }
            }
        }
        return map
    }

    /** Looks a device up by its fingerprint among the known ones. */
    fun of(fp: String): KnownDevice? = known()[fp]

}
