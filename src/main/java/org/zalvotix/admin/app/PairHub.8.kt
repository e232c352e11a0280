package org.zalvotix.admin.app

import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.util.Locale
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.newId
import org.zalvotix.admin.oneapp.AppLink
import org.zalvotix.admin.oneapp.AppResult
import org.zalvotix.admin.oneapp.BackupRedeemed
import org.zalvotix.admin.oneapp.VpnInfo
import org.zalvotix.admin.vpn.WgKeys

class PairHub(
    internal val c: Controller,
    val vpn: SnapshotStateMap<String, VpnInfo>,
    /** The setup line shown for a freshly paired backup, keyed by its Server id. */
    val finishing: SnapshotStateMap<String, String>,
    val vpnNote: SnapshotStateMap<String, Pair<String, String>>,
    val unlockPending: SnapshotStateMap<String, Long>,
    val unlockFailed: SnapshotStateMap<String, String>,
) {
    /**
     * Pair to a LibreBackup: the code is redeemed at the link's addresses and the
     * server it answers as is saved.
     */
    fun backup(link: AppLink.Backup) {
        // A second call while a pairing is running is ignored, so only one redeem is ever in
        // flight.
        if (phase == PairPhase.WORKING) return
        val name = link.name.ifBlank { "the LibreBackup" }
        phase = PairPhase.WORKING
        message = "Looking for $name"
        c.scope.launch {
            detail = ""
            message = "Pairing"

            val wg = pendingWg()
            val ssh = runCatching { c.enroll.devicePublic(true) }
            val enrollPublic = ssh.getOrNull()
            if (enrollPublic == null) {
                phase = PairPhase.FAILED
                message = "This device could not make an SSH key for the LibreBackup. Try again."
                return@launch
            }

            // A source address is sent only for a server already known by the link's id. A lookup
            // failure sends none.
            val prior = c.servers.firstOrNull { it.id == link.serverId }
            val sourceAddress =
                prior?.let { runCatching { c.privateNet.addressFor(it)?.address }.getOrNull() }

            val (redeemed, used, firstError) =
                redeemOn(link.addresses, link.pins, true) { base, pin, timeout ->
                    var got =
                        api.backupRedeem(
                            base, link.code, wg.publicKey, enrollPublic, deviceName,
                            c.p.device.kind, "0.41.61", c.enroll.deviceId(), pin, timeout,
                            sourceAddress,
                        )
                    // A backup that rejects the source address gets one retry without it.
                    if (sourceAddress != null) {
                        // The retry happens only when the backup answered with a 4xx and a
                        // bad_request or bad_source_address code. Offline errors and other
                        // statuses are passed on as they are.
                        val err = got as? AppResult.Err
                        val unknownField =
                            err != null && !err.offline && err.status in 400..499 &&
                                err.code in listOf("bad_request", "bad_source_address")
                        if (unknownField) {
                            got =
                                api.backupRedeem(
                                    base, link.code, wg.publicKey, enrollPublic, deviceName,
                                    c.p.device.kind, "0.41.61", c.enroll.deviceId(), pin, timeout,
                                )
                        }
                    }
                    got
                }
            when (redeemed) {
                is AppResult.Err -> {
                    phase = PairPhase.FAILED
                    if (!redeemed.offline) {
                        message = redeemed.message
                    } else {
                        message = cantReach(link.name.ifBlank { name })
                        detail = firstError
                        detail =
                            (
                                detail +
                                    "\n\nIf $name now lists this device, make a new code there: this " +
                                    "device keeps its keys, so the same device is used again."
                                ).trim()
                    }
                }
                is AppResult.Ok -> saveBackup(link, redeemed.value, wg, enrollPublic, used)
            }
        }
    }

    private suspend fun pinHostKeys(s: Server) =
        withContext(c.p.io) {
            c.enroll.pinHostKeys(s)
        }

    private suspend fun saveBackup(
        link: AppLink.Backup,
        redeemed: BackupRedeemed,
        wg: WgKeys,
        sshPub: String,
        used: String,
    ) {
        // A link that names a server only accepts an answer from that same server id. On a
        // mismatch nothing is saved.
        if (link.serverId != null && redeemed.serverId != link.serverId) {
            phase = PairPhase.FAILED
            message = "That address answered as a different server, so nothing was kept."
            return
        }
        // The SSH login must be present and not marked failed. Otherwise pairing stops before any
        // server is saved.
        val ssh = redeemed.ssh?.takeIf { it.failed == null }
        if (ssh == null) {
            phase = PairPhase.FAILED
            val failed = redeemed.ssh?.failed ?: "no login given"
            message = "The LibreBackup paired but would not let this device's SSH key in ($failed" +
                "). Make a new code on it and try again."
            return
        }
        // Without an SSH address from the backup, the host of the address that answered is used.
        val sshAddress =
            redeemed.sshAddress
                ?: origin(used).substringAfter("://").substringBeforeLast(':').trim('[', ']')

        val panel = redeemed.panels.firstOrNull()
        val pin = link.pins.values.firstOrNull()
        // Only the first panel gets a pin, and only if it is https; the first pin from the link is
        // reused for its origin.
        val panelPins =
            if (panel != null && pin != null && panel.startsWith("https://")) {
                mapOf(origin(panel) to pin)
            } else {
                null
            }
        // On a shared key, the panel pin overrides the link's pin. In webPins, these pins also
        // override the ones already stored.
        val pins = link.pins + (panelPins ?: emptyMap())

        // An existing backup entry that matches by host or by backup id is updated in place
        // instead of being added a second time.
        val existing =
            c.servers.firstOrNull {
                c.backupServers.isBackupServer(it) &&
                    (it.host == sshAddress || it.backupId == redeemed.serverId)
            }
        val base =
            existing
                ?: Server(newId(), redeemed.serverName.ifBlank { "LibreBackup" }, "server", host = sshAddress)

        // The id is kept only if it is 16 hex digits after lowercasing, so "ABCDEF0123456789" is
        // stored as "abcdef0123456789". Any other value keeps the entry's previous backupId.
        val backupId =
            redeemed.serverId.lowercase(Locale.ROOT).takeIf { Regex("[0-9a-f]{16}").matches(it) }
                ?: base.backupId
        val server =
            base.copy(
                host = sshAddress,
                sshUser = ssh.user ?: base.sshUser,
                sshPort = ssh.port ?: base.sshPort,
                webUrl = redeemed.panels.firstOrNull() ?: base.webUrl,
                apps = ((base.apps ?: emptyList()) + Product.BACKUP.id).distinct(),
                hostKeys = ssh.hostKeys.ifEmpty { base.hostKeys },
                webPins = base.webPins + pins,
                backupId = backupId,
            )
        // The server must be saved before its host keys are pinned and the device key is recorded
        // against it. Failing to delete the pending WireGuard secret does not undo the pairing.
        c.upsert(server)
        pinHostKeys(server)
        c.enroll.recordKey(server, sshPub)
        runCatching { c.p.secrets.delete("pair:wg") }
        c.select(server.id)
        c.screen = Screen.Home
        phase = PairPhase.DONE
        message = "Paired with ${server.name}."
        finishing[server.id] = "Finishing setup"
        c.noteJoined(server.id)

        val vpn = redeemed.vpn
        val note =
            when {
                vpn == null ->
                    "The LibreBackup gave no private network, so it is reached over its public address only."
                vpn.failed != null -> vpnWhy(vpn.failed)
                else -> joinVpn(server, wg, vpn, true)
            }
        // A missing or failed private network ends setup here and clears the finishing line. A
        // note from joinVpn is shown, but joining still goes ahead.
        if (note != null) {
            message = note
            if (vpn == null || vpn.failed != null) {
                finishing.remove(server.id)
                return
            }
        }
        message = "Joining ${server.name}'s private network"
        c.networks.connectAll()
        c.networks.announce(server)
        awaitBackup(server)
    }

    /** Waits for the private network to come up, then for the backup to answer over SSH. */
    internal suspend fun awaitBackup(s: Server) {
        var polled = 0
        // This waits at most 30 s for the network, in 60 steps of 500 ms. After a timeout it still
        // goes on to poll SSH.
        for (elapsed in 0 until 30000 step 500) {
            val row = c.networks.rows().firstOrNull { it.serverId == s.id }
            if (row != null && c.networks.state(row) == NetState.Done) break
            if (c.networks.blockedBy != null) {
                message = c.networks.blockedNotice() ?: ""
                finishing[s.id] = message
                return
            }
            c.p.sleep(500L)
        }
        // This makes up to 12 checks, 2.5 s apart. Reach is read after each sleep, so the earliest
        // success is seen at about 2.5 s.
        while (polled < 30000) {
            c.checkOne(s)
            c.p.sleep(2500L)
            polled += 2500
            if (c.reach[s.id] == Reach.ONLINE) {
                finishing.remove(s.id)
                message = "Connected to ${s.name}."
                c.backupServers.refresh(s)
                return
            }
        }
        finishing[s.id] = "The private network is on, but ${s.name} has not answered over SSH yet."
    }
}
