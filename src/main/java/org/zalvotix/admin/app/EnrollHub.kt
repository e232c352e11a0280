package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshTo
import org.zalvotix.admin.platform.SshWho

/**
 * The one place that knows how to trust a server from a device.
 *
 * ## What trusting a server takes
 *
 * Installing the device's key is the deep act: once it lands, the device can
 * SSH in *unattended*, with no record anywhere but the account's
 * `authorized_keys`.
 */
internal class EnrollHub(@JvmField val c: Controller) {
    /** Where the enrolment stands. */
    enum class Phase { WORKING, LOGIN, DONE }

    var phase by mutableStateOf(Phase.WORKING)

    val rows = mutableStateListOf<FlowRow>()

    /**
     * Join every server in [rows] to this device.
     *
     * The caller decides what counts as done through [then].
     */
    suspend fun enrol(then: () -> Unit) =
        if (alreadyOurs()) enrolAll(then) else enrolSelection(then)

    /**
     * One server, enrolled in the background; the outcome is reported through
     * [Controller.say] before [then] runs.
     */
    fun enrolInBackground(s: Server, then: () -> Unit) {
        c.scope.launch {
            val failure = runCatching { enrolOne(s) }
                .getOrElse { "Stopped (${it::class.simpleName})." }
            when (failure) {
                null -> c.say("This device's key now logs in to ${s.name}.")
                else -> c.say(failure, true)
            }
            then()
        }
    }

    /** Enrols this device on [server]; returns why it failed, or `null` when it worked. */
    suspend fun enrolOne(server: Server): String? {
        // Short-circuits: knocking with the key is tried only when installing over the login
        // fails.
        if (addDeviceKeyOverLogin(server) || knockWithKey(server)) {
            return enrolToNetwork(server)?.let { "Joining the private network failed ($it)." }
        }

        // First contact, by hand.
        val who = deviceWho() ?: return "Enrol this device in Keys first."
        return bootstrap(server, who, devicePublic(true), proves(server, who))
    }

    private fun enrolAll(then: () -> Unit) {
        c.scope.launch {
            try {
                // Servers the device now logs in to that already have a VPN peer.
                val enrolled = ArrayList<String>()
                for (row in rows) {
                    // Rows whose server is gone are skipped and keep their earlier state.
                    val server = c.servers.firstOrNull { it.id == row.serverId } ?: continue
                    row.state = RowState.WORKING
                    // A throw becomes this row's failure message, so one bad server does not stop
                    // the rest.
                    val failure = runCatching { enrolOne(server) }
                        .getOrElse { "Stopped (${it::class.simpleName})." }
                    row.state = if (failure == null) RowState.DONE else RowState.FAILED
                    row.message = failure ?: "This device's key works"
                    // Only servers that worked and already have a recorded peer count toward VPN
                    // enrolment.
                    if (failure == null && c.settings.vpnPeers[server.id] != null) enrolled += server.id
                }

                val name = deviceName()
                val me = c.networks.me()
                if (enrolled.isNotEmpty() && me == null) {
                    // First device ever: this *is* enrolling it in VPN.
                    c.devices.add(name, p.device.kind, enrolled)
                } else if (me != null) {
                    // Add this device to every enrolled server it is not yet a peer on.
                    for (serverId in missingPeers(me, enrolled)) {
                        // addServer reports through a callback, so the deferred turns that into
                        // something the loop can await.
                        val done = CompletableDeferred<String?>()
                        val devices = c.devices
                        // Prefers the current record from the device list and falls back to the
                        // one from networks.
                        val device = c.devices.devices.firstOrNull { it.id == me.id } ?: me
                        devices.addServer(device, serverId) { done.complete(it) }
                        // Waits at most 120 000 ms per server; on timeout the result is dropped
                        // and the next server is tried.
                        withTimeoutOrNull(120_000) { done.await() }
                    }
                }
            } finally {
                // In finally so the phase ends and the caller hears back even if a server throws
                // or the coroutine is cancelled.
                phase = Phase.DONE
                then()
            }
        }
    }

    /**
     * Install the device's key over the login account, then check that the
     * device's own key now logs in to [s].
     */
    suspend fun addDeviceKeyOverLogin(s: Server): Boolean {
        // Trimmed so the key has no trailing newline and grep -x can match the stored line
        // exactly.
        val pub = withContext(Dispatchers.IO) { devicePublic(true) }.trim()
        // Appends the key unless it is already listed.
        val add = "mkdir -p ~/.ssh && chmod 700 ~/.ssh && " +
            "{ grep -qxF '$pub' ~/.ssh/authorized_keys 2>/dev/null || echo '$pub' >> ~/.ssh/authorized_keys; }"
        val r = withContext(Dispatchers.IO) {
            c.ssh.run(SshCall(SshTo.OfServer(s), SshWho.Login, "sh -s", add, 40_000))
        }
        if (!r.ok) return false
        return withContext(Dispatchers.IO) {
            // The install counts only if the device's own key then logs in.
            val who = deviceWho()
            if (who == null) false else proves(s, who)
        }
    }
}
