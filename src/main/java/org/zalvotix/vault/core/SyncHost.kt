/*
 * Answers JSON requests from other devices, picking a branch by their "op" field. "sync" checks a
 * timed HMAC proof from a known peer, merges the sealed vault it carries and replies with the
 * host's current sealed vault. "join" queues a pairing request under a random ticket, and "poll"
 * reports that ticket's state. The user settles queued joins with approve or deny. Approve creates
 * the peer and its secret, which stays in approved until the joining device's poll collects it.
 * Entries older than ttlMs are dropped by expire before waiting, poll and join read the queue.
 */
package org.zalvotix.vault.core

import java.security.MessageDigest
import kotlin.math.abs
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * The device that keeps the vault: it answers syncs and approves new devices.
 *
 * One [handle] turns a request into a reply; the transport behind it
 * lives elsewhere.
 */
class SyncHost(
    private val keyring: () -> Keyring?,
    val peers: PeerBook,
    private val myName: String,
    /** main password, needed only to write a pairing back to disk. */
    private val main: () -> String?,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val ttlMs: Long = 5 * 60_000L,
) {
    // Port used when a join request gives none.
    companion object { const val DEFAULT_PORT = 47190 }

    /** A join request, held until the user approves or denies it. */
    private class Pending(val req: JoinRequest, val hostNonce: String, var state: String = "pending")

    // Pending joins by ticket, in the order they came.
    private val pending = LinkedHashMap<String, Pending>()
    // Peers made by approve, keyed by ticket, held until the next poll for that ticket hands out
    // the secret.
    private val approved = HashMap<String, SyncPeer>()

    // Expires stale joins first, so only undecided requests younger than ttlMs are listed.
    fun waiting(): List<JoinRequest> {
        expire()
        return pending.values.filter { it.state == "pending" }.map { it.req }
    }

    fun approve(ticket: String) {
        // Unknown, expired or already decided tickets are ignored, so repeating approve cannot
        // mint a second secret.
        val p = pending[ticket]?.takeIf { it.state == "pending" } ?: return
        // 32 random bytes, Base64-encoded, become the key that SyncProof.proof uses for its HMAC
        // on both devices.
        val secret = BwCrypto.b64(BwCrypto.random(32))
        peers.add(SyncPeer(p.req.deviceId, p.req.name, secret, p.req.address, p.req.port))
        approved[ticket] = peers.peer(p.req.deviceId)!!
        p.state = "approved"
        // Without the main password the new pairing is not written to disk.
        main()?.let { peers.save(it) }
    }

    // The entry is kept so the next poll can report the denial once before removing it.
    fun deny(ticket: String) { pending[ticket]?.state = "denied" }

    private fun expire() {
        val now = clock()
        // Age counts from madeAt; with the default 300000 ms, a request made at t=0 is still kept
        // at t=300000 and dropped at t=300001.
        pending.entries.removeAll { now - it.value.req.madeAt > ttlMs }
    }

    // Missing or null keys read as an empty string, which the checks below treat as absent.
    private fun str(j: JsonObject, k: String) = j[k]?.jsonPrimitive?.contentOrNull ?: ""

    // Failures return err(...) with state "error" rather than throwing.
    fun handle(req: JsonObject, fromAddress: String? = null): JsonObject = when (str(req, "op")) {
        "sync" -> {
            val kr = keyring() ?: return err("locked")
            val peer = peers.peer(str(req, "id")) ?: return err("unknown")
            val ts = req["ts"]?.jsonPrimitive?.longOrNull ?: 0L
            // The timestamp must be within five minutes of the host clock either way; a missing ts
            // becomes 0 and is refused.
            if (abs(clock() - ts) <= 5 * 60_000L) {
                val expected = SyncProof.proof(peer.secret, peer.id, ts, str(req, "sealed"))
                // MessageDigest.isEqual does not stop at the first differing byte.
                if (MessageDigest.isEqual(expected.toByteArray(), str(req, "proof").toByteArray())) {
                    when (val open = kr.openForeign(str(req, "sealed"))) {
                        is ConnectorOpen.Ok -> {
                            // mergeIn's result picks "merged" or "same".
                            val changed = kr.mergeIn(open.data)
                            buildJsonObject {
                                put("state", if (changed) "merged" else "same")
                                put("sealed", kr.sealedNow())
                            }
                        }
                        is ConnectorOpen.Failed ->
                            if (open.why == ConnectorProblem.WRONG_MAIN)
                                // A vault sealed under another main password still gets the host's
                                // copy back.
                                buildJsonObject { put("state", "needs-main"); put("sealed", kr.sealedNow()) }
                            else err("damaged")
                    }
                } else err("refused")
            } else err("refused")
        }
        // Polled by a joining device until the user approves or denies its ticket.
        "poll" -> {
            expire()
            // A missing ticket, including an expired one, is reported as denied.
            val p = pending[str(req, "ticket")]
            when {
                p == null -> buildJsonObject { put("state", "denied") }
                p.state == "approved" -> {
                    // Approval is handed out once: both maps drop the ticket, so a repeated poll
                    // gets "denied".
                    val peer = approved.remove(str(req, "ticket"))
                    pending.remove(str(req, "ticket"))
                    buildJsonObject {
                        put("state", "approved")
                        // A locked keyring sends an empty sealed string.
                        put("sealed", keyring()?.sealedNow() ?: "")
                        put("secret", peer?.secret ?: "")
                        put("hostId", peers.id)
                        put("hostName", myName)
                    }
                }
                p.state == "denied" -> { pending.remove(str(req, "ticket")); buildJsonObject { put("state", "denied") } }
                else -> buildJsonObject { put("state", "pending") }
            }
        }
        "join" -> {
            expire()
            // At most three undecided joins at once; a request without an id or nonce is refused
            // the same way.
            if (pending.values.count { it.state == "pending" } >= 3 ||
                str(req, "id").isEmpty() || str(req, "nonce").isEmpty()) err("busy")
            else {
                val hn = BwCrypto.b64(BwCrypto.random(9))
                // 12 random bytes give a 16-character Base64 ticket; the swaps keep '+' and '/'
                // out of it.
                val ticket = BwCrypto.b64(BwCrypto.random(12))
                    .replace('+', '-').replace('/', '_')
                // The name is capped at 40 characters, and the address falls back to where the
                // request came from.
                val jr = JoinRequest(
                    ticket = ticket,
                    deviceId = str(req, "id"),
                    name = str(req, "name").take(40).ifEmpty { "Another device" },
                    code = SyncProof.code(str(req, "nonce"), hn),
                    address = str(req, "address").takeIf { it.isNotEmpty() } ?: fromAddress,
                    port = req["port"]?.jsonPrimitive?.intOrNull ?: DEFAULT_PORT,
                    madeAt = clock(),
                )
                pending[ticket] = Pending(jr, hn)
                // The host nonce is returned so the joining device can compute the same code.
                buildJsonObject { put("state", "pending"); put("ticket", ticket); put("hostNonce", hn); put("hostName", myName) }
            }
        }
        else -> err("unknown")
    }

    private fun err(e: String) = buildJsonObject { put("state", "error"); put("error", e) }
}
