package org.zalvotix.vault.core

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.io.IOException

/**
 * Client side of Main/Standby sync: the join request, polling of an open
 * join, and carrying the sealed keyring to a peer and merging its answer.
 * Requests and replies are JSON objects sent over a [SyncTransport].
 */
public class SyncClient(
    private val peers: PeerBook,
    private val myName: String,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {

    /** A join request that the host holds open. */
    public class Joining(
        /** Presented again with every poll. */
        public val ticket: String,
        /** The code derived from both nonces. */
        public val code: String,
        /** The name the host reported; empty when absent. */
        public val hostName: String,
    )

    public sealed class Poll {
        public class Approved(
            public val sealed: String,
            public val secret: String,
            public val hostId: String,
            public val hostName: String,
        ) : Poll()
        public object Waiting : Poll()
        public object Denied : Poll()
    }

    /**
     * Ask a host to open a join window. Null when the host answered with
     * any state other than "pending".
     * @throws IOException when the transport call fails.
     */
    @Throws(IOException::class)
    public fun requestJoin(
        t: SyncTransport,
        myAddress: String?,
        myPort: Int = 47190,
    ): Joining? {
        // A fresh nonce per request. The shown code is derived from it together with the host's
        // nonce.
        val nonce = BwCrypto.b64(BwCrypto.random(9))
        val reply = t.call(buildJsonObject {
            put("op", "join")
            put("id", peers.id)
            put("name", myName)
            put("nonce", nonce)
            // Address is left out entirely when null, so the host sees no key rather than a null.
            if (myAddress != null) put("address", myAddress)
            put("port", myPort)
        })
        // A pending reply without ticket or hostNonce throws NullPointerException instead of
        // returning null.
        if (reply["state"]?.jsonPrimitive?.contentOrNull != "pending") return null
        return Joining(
            ticket = reply["ticket"]!!.jsonPrimitive.content,
            code = SyncProof.code(nonce, reply["hostNonce"]!!.jsonPrimitive.content),
            hostName = reply["hostName"]?.jsonPrimitive?.contentOrNull ?: "",
        )
    }

    /**
     * One poll of an open join. "approved" yields [Poll.Approved], "pending"
     * yields [Poll.Waiting], and any other answer yields [Poll.Denied].
     * @throws IOException when the transport call fails.
     */
    @Throws(IOException::class)
    public fun poll(t: SyncTransport, j: Joining): Poll {
        val reply = t.call(buildJsonObject {
            put("op", "poll")
            put("ticket", j.ticket)
        })
        // A missing state counts as Denied. An approved reply lacking sealed, secret or hostId
        // throws.
        return when (reply["state"]?.jsonPrimitive?.contentOrNull) {
            "approved" -> Poll.Approved(
                sealed = reply["sealed"]!!.jsonPrimitive.content,
                secret = reply["secret"]!!.jsonPrimitive.content,
                hostId = reply["hostId"]!!.jsonPrimitive.content,
                hostName = reply["hostName"]?.jsonPrimitive?.contentOrNull ?: "",
            )
            "pending" -> Poll.Waiting
            else -> Poll.Denied
        }
    }

    /**
     * Send the keyring's sealed blob to [peer] with a proof, then open and
     * merge the sealed blob it returns. A failed transport call is
     * [SyncOutcome.Unreachable]; a blob that cannot be opened is
     * [SyncOutcome.NeedsMain].
     */
    public fun sync(t: SyncTransport, peer: SyncPeer, keyring: Keyring): SyncOutcome {
        // The blob is read once, so the proof is computed over exactly the bytes sent.
        val mine = keyring.sealedNow()
        // The same timestamp is both sent and bound into the proof.
        val ts = clock()
        val reply = try {
            t.call(buildJsonObject {
                put("op", "sync")
                put("id", peers.id)
                put("ts", ts)
                put("sealed", mine)
                put("proof", SyncProof.proof(peer.secret, peers.id, ts, mine))
            })
        } catch (e: IOException) {
            // Only IOException maps to Unreachable. Other exceptions from the call propagate.
            return SyncOutcome.Unreachable
        }
        // Any state other than merged, same or needs-main, including none, is Refused.
        when (reply["state"]?.jsonPrimitive?.contentOrNull) {
            "merged", "same" -> Unit
            "needs-main" -> return SyncOutcome.NeedsMain
            else -> return SyncOutcome.Refused
        }
        // Even a successful state without a returned blob is Refused.
        val foreignSealed = reply["sealed"]?.jsonPrimitive?.contentOrNull
            ?: return SyncOutcome.Refused
        // Any open result other than Ok is reported as NeedsMain.
        val foreign = when (val opened = keyring.openForeign(foreignSealed)) {
            is ConnectorOpen.Ok -> opened.data
            else -> return SyncOutcome.NeedsMain
        }
        // Merged when either the local merge changed something or the peer reported merging. Same
        // only when neither side changed.
        return if (keyring.mergeIn(foreign)) SyncOutcome.Merged
        else if (reply["state"]!!.jsonPrimitive.content == "merged") SyncOutcome.Merged
        else SyncOutcome.Same
    }
}
