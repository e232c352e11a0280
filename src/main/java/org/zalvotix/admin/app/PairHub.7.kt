package org.zalvotix.admin.app

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zalvotix.admin.oneapp.AppLink
import org.zalvotix.admin.oneapp.AppResult
import org.zalvotix.admin.oneapp.VpnInfo
import org.zalvotix.admin.vpn.WgKeys

class PairHub(internal val controller: Controller) {

    private var typedInvite: AppLink.Invite? = null

    val vpn: SnapshotStateMap<String, VpnInfo> = mutableStateMapOf()

    /**
     * Pair this phone to a server from a pairing link: redeem the code, save the pairing, fetch
     * the keys (`afterPairing`) and settle the first connection. A typed code that the server
     * rejects as a pairing code is tried again as an invite.
     */
    fun pair(link: AppLink.Pair) {
        // A second call while a pairing is in progress is ignored, so only one redeem runs at a
        // time.
        if (phase == PairPhase.WORKING) return
        phase = PairPhase.WORKING
        message = "Looking for ${link.name.ifBlank { "the server" }}"
        target = link.name
        pairedId = null

        beginSteps(controller.networks.available)

        controller.scope.launch(controller.p.uiDispatcher) {
            detail = ""
            // On the IO dispatcher: this phone's WireGuard keys (if any) and its SSH public key,
            // both sent with the pair request.
            var pair = withContext(controller.p.io) { pairKeysOnIo() }
            var wg: WgKeys? = pair.first
            var sshPub: String = pair.second
            val addrs = link.addresses
            val pins = link.pins

            val keyAsked = wg != null
            val tick = {
                // Marks step 1 done and records when the request was sent.
                if (steps.at < 1) took("1 reaching the server")
                steps.sent(controller.p.now())
            }
            val send = { host: String, box: String, port: Int ->
                api.pairRedeem(
                    host, link.code, wg?.publicKey, sshPub, deviceName,
                    controller.p.device.kind, "0.41.61",
                    if (wg != null) controller.enroll.deviceId() else null, box, port,
                )
            }
            var (redeem, used, offlineNote) = redeemOn(addrs, pins, keyAsked, tick, send)
            // A typed code may be an invite token: if the server rejects it as a pairing code,
            // redeem it as an invite instead.
            val asInvite = typedInvite?.takeIf { it.code == link.code }
            // The typed invite is used for one attempt only, so a later pair with the same code is
            // not retried as an invite.
            typedInvite = null

            // Only a real server answer of "bad_code" falls back to the invite path. Offline
            // errors and other rejections end as failures.
            if (asInvite != null && redeem is AppResult.Err && !redeem.offline
                && redeem.code == "bad_code") {
                controller.p.log("pair: the typed code is not a pairing code, trying it as an invite")
                // This attempt ends without FAILED or steps.fail(), so no failure is shown before
                // the invite runs.
                phase = PairPhase.IDLE
                invite(asInvite)
                return@launch
            }

            when (val r = redeem) {
                is AppResult.Err -> {
                    phase = PairPhase.FAILED
                    steps.fail()
                    if (r.offline) {
                        message = cantReach(link.name)
                        detail = offlineNote
                        // The request may have reached the server even though the reply did not.
                        // Keeping the keys lets a new code reuse the same device.
                        if (keyAsked) {
                            detail = buildString {
                                append(detail)
                                append("\n\n")
                                append("If ${link.name.ifBlank { "the server" }} now lists this ")
                                append("phone, make a new code there: this phone keeps its keys, ")
                                append("so the same device is used again.")
                            }.trim()
                        }
                    } else message = r.message
                }
                is AppResult.Ok -> {
                    controller.p.log(
                        "redeem ok vpn=${r.value.vpn?.let { it.failed ?: "ok" } ?: "none"} " +
                            "ssh=${r.value.ssh?.let { it.failed ?: "ok" } ?: "none"} keyAsked=$keyAsked",
                    )
                    took("2 code checked, private connection and SSH key made by the server")
                    steps.accepted(controller.p.now())
                    val saved = finish(
                        AppResult.Ok(r.value.redeemed), link.serverId,
                        addrs.ifEmpty { listOf(used) }, pins, used,
                        false, r.value.ssh, attachTo == null,
                    )
                    if (!saved) return@launch

                    // The stored WireGuard keys are dropped once the pairing is saved. A failed
                    // delete does not stop pairing.
                    runCatching { controller.p.secrets.delete("pair:wg") }

                    // The server record saved for this pairing.
                    val paired = controller.servers.firstOrNull {
                        it.paired?.serverId == r.value.redeemed.serverId
                    }
                    if (paired == null) {
                        // No server record to finish: only mark the step.
                        steps.saved(controller.p.now())
                    } else {
                        finishing[paired.id] = "Finishing setup"
                        controller.noteJoined(paired.id)
                        controller.firstRun.begin(
                            paired.id, r.value.vpn != null && r.value.vpn?.failed == null && wg != null,
                        )
                        afterPairing(r.value, wg, sshPub)
                        took("3 keys saved, private connection up")
                        steps.saved(controller.p.now())
                        // Expect the private network only when the server made it and this phone
                        // sent its key.
                        settle(paired, r.value.vpn != null && r.value.vpn?.failed == null && wg != null)
                    }

                    took("4 first look at the server")
                    steps.connected(controller.p.now())
                    phase = PairPhase.DONE
                    // Refresh the server and ask for its password; while it is not finishing,
                    // auto setup runs first.
                    paired?.let {
                        // The entry is set above when the record is found. Auto setup runs only if
                        // it has been removed by this point.
                        if (finishing[it.id] != null) {
                            controller.checkOne(it)
                            askPassword(it.id)
                        } else {
                            // Run auto setup on the freshest copy of the server.
                            runCatching {
                                // This falls back to the record found earlier if it is no longer
                                // in the list.
                                val current = controller.servers.firstOrNull { s -> s.id == it.id } ?: it
                                controller.autoSetup.run(current)
                            }
                            controller.checkOne(it)
                            askPassword(it.id)
                        }
                    }
                }
            }
        }
    }
}
