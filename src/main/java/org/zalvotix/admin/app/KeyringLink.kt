package org.zalvotix.admin.app

import kotlinx.coroutines.withContext

import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.health.BsKeyring
import org.zalvotix.admin.oneapp.AppResult
import org.zalvotix.admin.vpn.KeyringReply
import org.zalvotix.admin.vpn.VaultLinkReply
import org.zalvotix.admin.vpn.VaultLinkRequest

/**
 * Answers a vault-link request for a server's keyring. A paired server is asked through the
 * pairing, an unpaired backup server through the backup keyring, and what the answer tells is
 * noted for that server.
 */
object KeyringLink {

    /** Not one of its owners. Only an owner may keep its keyring. */
    const val NOT_OWNER = "You are not an owner there."

    /** The server does not know the keyring calls. */
    const val TOO_OLD = "This server is too old to keep it."

    /** The server can't be reached just now. */
    const val OFFLINE = "Can't reach it now."

    /** The longest text a put may carry. */
    private const val MAX_TEXT = 2_000_000

    /**
     * Serve [q]. The controller is the thing that holds the servers and makes their calls.
     */
    suspend fun answer(c: Controller, q: VaultLinkRequest): VaultLinkReply {
        // Only the four verbs, a server id, and for a put a non-blank text of at most MAX_TEXT.
        if (q.keyring !in listOf("get", "prev", "put", "delete") ||
            q.serverId.isBlank() ||
            (q.keyring == "put" && (q.text.isBlank() || q.text.length > MAX_TEXT))
        ) return VaultLinkReply(false, error = "The request wasn't understood.")

        // Find the server, whether it is in the panel list or the backup list.
        val s = c.serverByAnyId(q.serverId)
            ?: return VaultLinkReply(false, error = "That server isn't in the ${Brand.name} app.")

        // An unpaired backup server with an id goes through the backup keyring. Otherwise it has to
        // be paired, and a member passes only where the server keeps its own keyring.
        val p = s.paired
        // An unpaired backup server with no backup id is not a backup here, so it falls to the
        // owner check below and is refused.
        val backup = p == null && c.backupServers.isBackupServer(s) && c.backupServers.idOf(s) != null
        // && binds before ||, so a paired owner always passes and a paired member passes only
        // where keepsOwnKeyring holds.
        if (!backup && (p == null || p.isMember && !c.keepsOwnKeyring(s)))
            return VaultLinkReply(false, error = NOT_OWNER)

        val api = c.pair.api
        val result = if (backup) BackupKeyring.ask(c, s, q.keyring, q.text, q.replaces)
        else withContext(c.p.io) {
            // The four verbs were checked above, so anything not prev, put or delete here is get.
            c.pair.onServerPublic(s) { inst, tk, mid ->
                when (q.keyring) {
                    "prev" -> api.keyringPrev(inst, tk, mid)
                    "put" -> api.keyringPut(inst, tk, q.text, q.replaces, mid)
                    "delete" -> api.keyringDelete(inst, tk, mid)
                    else -> api.keyringGet(inst, tk, mid)
                }
            }
        }
        // The cast holds because a result that is not Ok is taken to be Err.
        c.p.log("keyring ${q.keyring} ${s.name}: ${if (result is AppResult.Ok) (if (result.value.conflict) "newer one there" else "ok") else (result as AppResult.Err).code}")

        return when (result) {
            is AppResult.Err -> {
                // The first match wins, so a 403 reads as not an owner even when its code would
                // also match a later line.
                val why = when {
                    result.code == "admin_only" || result.code == "forbidden" || result.status == 403 -> NOT_OWNER
                    result.code == "not_found" || result.status == 404 -> TOO_OLD
                    result.offline || result.code == "not_panel" || result.code == "offline" -> OFFLINE
                    result.code == "device_revoked" || result.code == "no_key" -> "The ${Brand.name} app was signed out of that server."
                    else -> result.message
                }
                VaultLinkReply(false, error = why)
            }
            is AppResult.Ok -> {
                // Note what is now known about the keyring, unless the server holds a newer one or
                // this was a read of the previous one.
                val v = result.value
                // A conflict leaves the note alone, since the server holds a newer keyring; a prev
                // read says nothing of the current one.
                if (!v.conflict && q.keyring != "prev") {
                    // A put or delete that succeeded settles the answer whatever the reply says;
                    // only a get takes it from the reply.
                    val kept = when (q.keyring) {
                        "put" -> true
                        "delete" -> false
                        else -> v.kept
                    }
                    if (backup) c.backupServers.adoptKeyring(s, BsKeyring(kept, v.at))
                    else c.pair.noteKeyring(s, kept, v.at)
                }
                // On a conflict the server holds a keyring, so kept is true even when the reply
                // says otherwise.
                VaultLinkReply(
                    true,
                    keyring = KeyringReply(
                        kept = v.kept || v.conflict,
                        text = v.text,
                        hash = v.hash,
                        at = v.at,
                        conflict = v.conflict,
                    )
                )
            }
        }
    }
}
