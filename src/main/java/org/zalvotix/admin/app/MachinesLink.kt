package org.zalvotix.admin.app

import kotlinx.coroutines.withContext

import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.oneapp.AppResult
import org.zalvotix.admin.oneapp.MACHINES_METHODS
import org.zalvotix.admin.oneapp.MACHINES_PATH
import org.zalvotix.admin.vpn.MachinesReply
import org.zalvotix.admin.vpn.VaultLinkReply
import org.zalvotix.admin.vpn.VaultLinkRequest

// Carries a machines request that came in over the vault link to the paired
// server, and turns the answer into a reply for the caller.
object MachinesLink {
    const val NO_PAIRING = "This server isn't signed in on this device."
    const val OFFLINE = "Can't reach it now."

    // Answer one request. A request of the wrong shape, an unknown or unpaired
    // server and a failed call each come back as a reply with a message.
    suspend fun answer(c: Controller, q: VaultLinkRequest): VaultLinkReply {
        // Uppercasing lets "get" and "GET" pass the same check, and the uppercased form is what is
        // sent and logged.
        val method = q.method.uppercase()
        // The body may be at most 40 MiB, counted in characters and in UTF-8 bytes.
        val shapeOk = q.serverId.isNotBlank() && method in MACHINES_METHODS &&
            MACHINES_PATH.matches(q.path) && q.body.length <= 41_943_040 &&
            q.body.toByteArray(Charsets.UTF_8).size <= 41_943_040
        if (!shapeOk) return VaultLinkReply(false, "The request wasn't understood.")

        // The id is only used as a key to look up a server this app already knows.
        val server = c.serverByAnyId(q.serverId)
            ?: return VaultLinkReply(false, "That server isn't in the ${Brand.name} app.")
        // A known server with no pairing is refused before any network call.
        if (server.paired == null) return VaultLinkReply(false, NO_PAIRING)

        val api = c.pair.api
        // The call runs on c.p.io, so the caller's context is not held while waiting on the
        // server.
        val result = withContext(c.p.io) {
            c.pair.onServerPublic(server) { pub, sec, ca -> api.machines(pub, sec, method, q.path, q.body, ca) }
        }
        // The log line keeps at most 12 characters of the path, shows an empty path as "/", and
        // never includes the body.
        c.p.log("machines $method ${(q.path.ifEmpty { "/" }).take(12)} ${server.name}: ${if (result is AppResult.Ok) result.value.status.toString() else (result as AppResult.Err).code}")
        // The offline flag and the codes "offline" and "not_panel" all read as OFFLINE. Any code
        // other than the signed-out ones passes its own message through.
        return when (result) {
            is AppResult.Err -> VaultLinkReply(
                false,
                if (result.offline || result.code == "offline" || result.code == "not_panel") OFFLINE
                else if (result.code == "device_revoked" || result.code == "no_key")
                    "The ${Brand.name} app was signed out of that server."
                else result.message,
            )
            is AppResult.Ok -> VaultLinkReply(
                true,
                machines = MachinesReply(result.value.status, result.value.body),
            )
        }
    }
}
