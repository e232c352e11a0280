/*
 * Talks to the server on behalf of a linked machine whose id, keys and server address come from
 * MachineState. Every instance method goes through call, which builds an Authorization header with
 * MachineSigning from the method, path, body bytes and clock, sends it with the X-ZalvoTix-Request
 * header, and turns an unreadable or refused reply into an exception. index and read then open
 * sealed answers with MachineLock, using the machine's box key and extra data built from the
 * machine id and a purpose. read may poll, driven by the injected sleep and clock. redeem stands
 * apart: it takes Http and a pairing link directly and sends no Authorization header.
 */
package org.zalvotix.vault.core

import java.io.IOException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Calls the server as a linked machine.
 *
 * Every call is signed over the method, the path, the clock and the exact
 * body, and what comes back is opened with the machine's own key before
 * the app uses it.
 */
class MachineClient(
    private val state: MachineState,
    private val http: Http,
    private val sleep: (Long) -> Unit = { Thread.sleep(it) },
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    // The signature covers only this path; the server address from state is put in front of it
    // only when sending.
    private val base = "/lp/app/v1/machine"

    private fun call(
        method: String,
        path: String,
        body: String? = null,
    ): JsonObject {
        // The body is signed as its UTF-8 bytes, or as zero bytes when there is none.
        val raw = body?.toByteArray(Charsets.UTF_8) ?: ByteArray(0)
        val auth =
            MachineSigning.header(
                state.id,
                state.keys,
                method,
                path,
                raw,
                clock(),
            )
        val response =
            http.request(
                method,
                state.server + path,
                body,
                mapOf(
                    "Authorization" to auth,
                    "X-ZalvoTix-Request" to "1",
                ),
            )
        val json =
            try {
                // The body is parsed before the status is checked, so an error reply that is not a
                // JSON object ends as IOException with the status code, not MachineRefused.
                Json.parseToJsonElement(response.body).jsonObject
            } catch (e: Exception) {
                throw IOException(
                    "the server's answer was not understood (${response.code})",
                )
            }
        // A refusal carries the server's code and message when present, else "refused" and a
        // general message.
        if (!response.ok) {
            throw MachineRefused(
                json["code"]?.jsonPrimitive?.contentOrNull ?: "refused",
                json["error"]?.jsonPrimitive?.contentOrNull
                    ?: "The server refused.",
            )
        }
        return json
    }

    /** The mode, and the index, opened with the machine's own key. */
    fun index(): Pair<String, MachineIndex?> {
        val json = call("GET", "$base/index")
        // A missing or null mode counts as "ask".
        val mode = json["mode"]?.jsonPrimitive?.contentOrNull ?: "ask"
        val sealed = json["index"]?.jsonPrimitive?.contentOrNull
        // With no sealed index the mode is still returned, paired with null.
        if (sealed != null) {
            val opened =
                MachineLock.open(
                    sealed,
                    state.keys.box,
                    MachineLock.aad(state.id, LockPurpose.INDEX, "index"),
                )
            return mode to MachineIndex.parse(opened.toString(Charsets.UTF_8))
        }
        return mode to null
    }

    /**
     * Read one item.
     * If the server hands the item over, this returns at once; otherwise it
     * polls for the person's answer for up to [waitMs].
     */
    fun read(
        itemId: String,
        waitMs: Long = 125_000,
        waiting: () -> Unit = {},
    ): MachineItem {
        val json = call("POST", "$base/read", buildJsonObject { put("item", itemId) }.toString())
        // A reply that already holds the sealed item returns at once, opened with the ITEM
        // purpose; no polling happens and waiting is never called.
        json["locked"]?.jsonPrimitive?.contentOrNull?.let {
            return open(it, MachineLock.aad(state.id, LockPurpose.ITEM, itemId), itemId)
        }
        // The request id goes into a path, so it has to have the expected form first.
        val request =
            json["request"]?.jsonPrimitive?.contentOrNull
                ?: throw IOException("the server's answer was not understood")
        // Only "r_" followed by exactly 16 lowercase hex digits passes, e.g. r_00ff00ff00ff00ff;
        // slashes or capitals are refused.
        if (!Regex("^r_[0-9a-f]{16}$").matches(request)) {
            throw IOException("the server's answer was not understood")
        }

        // waiting runs once, just before polling starts.
        waiting()
        // With the clock at 1_000 and the default 125_000 ms, the deadline is 126_000; each round
        // sleeps 2 s first, so at most about 62 polls, fewer when calls are slow.
        val deadline = clock() + waitMs
        while (clock() < deadline) {
            sleep(2_000)
            val r = call("GET", "$base/read/$request")
            // "waiting" loops, and any other or missing state is taken as expiry. The allowed
            // answer is opened with the ANSWER purpose, whose extra data also holds the request
            // id.
            when (r["state"]?.jsonPrimitive?.contentOrNull) {
                "allowed" ->
                    return open(
                        r["locked"]!!.jsonPrimitive.content,
                        MachineLock.aad(state.id, LockPurpose.ANSWER, itemId, request),
                        itemId,
                    )
                "refused" -> throw MachineRefused("refused", "Not allowed. The person said no.")
                "waiting" -> {}
                else -> throw MachineRefused("expired", "No answer in two minutes.")
            }
        }
        // Reached when the deadline passes while the state is still waiting.
        throw MachineRefused("expired", "No answer in two minutes.")
    }

    /**
     * What came out has to open with the machine's own key, and be the item
     * it was asked for.
     */
    private fun open(
        sealed: String,
        aad: ByteArray,
        itemId: String,
    ): MachineItem {
        val opened = MachineLock.open(sealed, state.keys.box, aad)
        val item = MachineItem.parse(opened.toString(Charsets.UTF_8))
        // Even a value that opens must name the asked id; another id raises MachineLockError.
        if (item.id != itemId) throw MachineLockError("the server handed over another item")
        return item
    }

    companion object {
        /** Complete a pairing. Returns (machine id, name, mode). */
        fun redeem(
            http: Http,
            link: MachinePairLink,
            keys: MachineKeys,
        ): Triple<String, String, String> {
            // The pairing sends the link code and both public keys in base64.
            val body =
                buildJsonObject {
                    put("code", link.code)
                    put("signPub", BwCrypto.b64(keys.signPub))
                    put("boxPub", BwCrypto.b64(keys.boxPub))
                }.toString()
            val response =
                http.request(
                    "POST",
                    "${link.server}/lp/app/v1/machine/redeem",
                    body,
                    mapOf("X-ZalvoTix-Request" to "1"),
                )
            val json =
                try {
                    Json.parseToJsonElement(response.body).jsonObject
                } catch (e: Exception) {
                    throw IOException(
                        "the server's answer was not understood (${response.code})",
                    )
                }
            if (!response.ok) {
                throw MachineRefused(
                    json["code"]?.jsonPrimitive?.contentOrNull ?: "refused",
                    json["error"]?.jsonPrimitive?.contentOrNull
                        ?: "The server refused.",
                )
            }
            val saw = json["fingerprint"]?.jsonPrimitive?.contentOrNull
            // The check runs only when the server returns a fingerprint; a reply without one is
            // accepted.
            if (saw != null && saw != keys.fingerprint) {
                throw MachineRefused(
                    "mismatch",
                    "The server saw different keys from this machine's. Nothing was paired here.",
                )
            }
            // The name defaults to empty and the mode to "ask".
            return Triple(
                json["id"]!!.jsonPrimitive.content,
                json["name"]?.jsonPrimitive?.contentOrNull ?: "",
                json["mode"]?.jsonPrimitive?.contentOrNull ?: "ask",
            )
        }
    }
}
