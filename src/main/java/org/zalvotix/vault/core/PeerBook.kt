/*
 * Keeps this node's id and its sync peers, each with a shared secret, as JSON sealed under the
 * main password. Callers run beginLoad, then load; every reader and writer waits on the gate until
 * load ends, even if it throws. save rewrites the whole book, and with no file the book lives only
 * in memory.
 */
package org.zalvotix.vault.core

import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** Peers and our own identity, on disk. Holds the shared secrets of the peers, so it is
 * sealed with the main password. */
class PeerBook(private val file: File?, private val iterations: Int = 600000) {
    /** Everything that reads the book waits ([LoadGate]) until [load] has run, so nobody reads
     * an empty book before it is filled in. */
    private val gate = LoadGate()
    fun beginLoad() = gate.begin()
    fun load(main: String): Boolean {
        try {
            // A missing book counts as success: the random id stays and the peer list stays as it
            // was.
            val f = file ?: return true
            if (!f.isFile) return true
            // Returns false when the sealed text does not open with this password.
            val plain = Sealed.open(TAG, f.readText() ?: return true, main, iterations).plain
                ?: return false
            val o = Json.parseToJsonElement(plain.toString(Charsets.UTF_8)).jsonObject
            _id = o["id"]!!.jsonPrimitive.content
            // Clearing makes load replace any peers added before it instead of adding to them.
            list.clear()
            for (e in o["peers"]!!.jsonArray) {
                val p = e.jsonObject
                list += SyncPeer(p["id"]!!.jsonPrimitive.content, p["name"]!!.jsonPrimitive.content,
                    p["secret"]!!.jsonPrimitive.content, p["address"]?.jsonPrimitive?.contentOrNull,
                    p["port"]!!.jsonPrimitive.int)
            }
            return true
        } finally { gate.done() }
    }

    var id: String
        get() { gate.await(); return _id }
        private set(v) { _id = v }
    /**
     * A fresh id is 9 random bytes, or 12 base64 characters with no padding, made URL-safe by
     * swapping '+' and '/'. load overwrites it with the stored id.
     */
    private var _id: String = BwCrypto.b64(BwCrypto.random(9))
        .replace('+', '-').replace('/', '_')
    private val list = mutableListOf<SyncPeer>()
    /**
     * Hands out a copy, so a later add or remove does not change a list a caller already holds.
     */
    val peers: List<SyncPeer> get() { gate.await(); return list.toList() }

    fun peer(id: String): SyncPeer? { gate.await(); return list.firstOrNull { it.id == id } }
    /**
     * Removing the old entry first keeps peer ids unique; a re-added peer moves to the end.
     */
    fun add(p: SyncPeer) { gate.await(); list.removeAll { it.id == p.id }; list += p }
    fun remove(id: String) { gate.await(); list.removeAll { it.id == id } }

    fun save(main: String) {
        gate.await()
        val json = buildJsonObject {
            put("id", _id)
            put("peers", JsonArray(list.map {
                buildJsonObject {
                    put("id", it.id); put("name", it.name); put("secret", it.secret)
                    // A null address is left out, and load reads the missing key back as null.
                    it.address?.let { a -> put("address", a) }; put("port", it.port)
                }
            }))
        }.toString()
        file?.let { PrivateFiles.atomic(it, Sealed.seal(TAG, json.toByteArray(Charsets.UTF_8), main, iterations)) }
    }

    companion object { const val TAG = "LVPEERS1" }
}
