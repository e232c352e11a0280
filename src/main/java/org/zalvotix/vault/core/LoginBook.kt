/*
 * Holds a backup login, a device key, per-server logins, two id-to-label/value maps and pinned
 * host details, and saves them as one JSON object passed to Sealed.seal under TAG with the main
 * secret. The file's sealed text is read once, at construction; load opens it with the same secret
 * and iteration count and refills the maps. Every accessor, save and forget waits on a LoadGate,
 * so callers after beginLoad block until load returns; without beginLoad they never wait.
 */
package org.zalvotix.vault.core

import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

// Every server login kept on this device, sealed as one file at rest.
class LoginBook(
    private val file: File?,                  // null: nothing kept on disk at all
    private val iterations: Int = 600000,     // the cost this file is sealed at
) {

    companion object {
        const val TAG = "LVLOGINS1"
    }

    /**
     * Sealed text as last read or written: save sets it, forget clears it, and exists and load
     * both look at it.
     */
    private var text: String? = if (file != null && file.isFile) file.readText() else null

    private var _backup: BackupLogin? = null
    private var _deviceKey: DeviceKey? = null

    /**
     * Each get and set waits for a begun load to finish before touching the backing field.
     */
    var backup: BackupLogin?
        get() { gate.await(); return _backup }
        set(v) { gate.await(); _backup = v }

    var deviceKey: DeviceKey?
        get() { gate.await(); return _deviceKey }
        set(v) { gate.await(); _deviceKey = v }

    /**
     * These return the live maps, not copies; edits made through them reach the file only on the
     * next save.
     */
    val servers: LinkedHashMap<String, BackupLogin>
        get() { gate.await(); return _servers }
    val forNewServer: LinkedHashMap<String, Pair<String, String>>
        get() { gate.await(); return _forNewServer }
    val noVaultKeys: LinkedHashMap<String, Pair<String, String>>
        get() { gate.await(); return _noVaultKeys }
    val pinned: LinkedHashMap<String, Pinned>
        get() { gate.await(); return _pinned }

    private val gate = LoadGate()

    private val _servers = LinkedHashMap<String, BackupLogin>()
    private val _forNewServer = LinkedHashMap<String, Pair<String, String>>()
    private val _noVaultKeys = LinkedHashMap<String, Pair<String, String>>()
    private val _pinned = LinkedHashMap<String, Pinned>()

    val exists: Boolean get() = text != null

    // Say a load is starting, so the readers block until it finishes.
    fun beginLoad() { gate.begin() }

    /**
     * Waits for any load, then writes every field; a null backup or device key is left out, and
     * the sealed text is kept in memory even with no file.
     */
    fun save(main: String) {
        gate.await()
        val root = buildJsonObject {
            _backup?.let { put("backup", Json.parseToJsonElement(it.toJson())) }
            _deviceKey?.let { k -> put("deviceKey", buildJsonObject { put("private", k.privatePem); put("public", k.publicLine) }) }
            put("noVaultKeys", buildJsonObject { _noVaultKeys.forEach { (id, v) -> put(id, buildJsonObject { put("label", v.first); put("value", v.second) }) } })
            put("forNewServer", buildJsonObject { _forNewServer.forEach { (id, v) -> put(id, buildJsonObject { put("label", v.first); put("value", v.second) }) } })
            put("pinned", buildJsonObject {
                _pinned.forEach { (id, p) ->
                    put(id, buildJsonObject {
                        put("port", p.port)
                        put("user", p.user)
                        put("hostKeys", JsonArray(p.hostKeys.map { JsonPrimitive(it) }))
                    })
                }
            })
            put("servers", buildJsonObject { _servers.forEach { (id, b) -> put(id, Json.parseToJsonElement(b.toJson())) } })
        }
        // Uses the same iteration count that read passes to Sealed.open.
        val text = Sealed.seal(TAG, root.toString().toByteArray(Charsets.UTF_8), main, iterations)
        this.text = text
        file?.let { PrivateFiles.atomic(it, text) }
    }

    // Returns whether the book could be read; true when there is none.
    fun load(main: String): Boolean {
        // The finally releases waiting readers whether read returns true, returns false or throws.
        try { return read(main) } finally { gate.done() }
    }

    private fun read(main: String): Boolean {
        // No sealed text means nothing to restore: the maps stay as they are and the read counts
        // as success.
        val sealed = text ?: return true
        // A null plain result returns false before any field is touched.
        val plain = Sealed.open(TAG, sealed, main, iterations).plain ?: return false
        try {
            // A missing required key hits a !! and a malformed value throws; both land in the
            // catch, after fields handled earlier have already been replaced.
            val root = Json.parseToJsonElement(plain.toString(Charsets.UTF_8)).jsonObject
            _backup = root["backup"]?.let { BackupLogin.parse(it.toString()) }
            _servers.clear()
            _deviceKey = root["deviceKey"]?.jsonObject?.let {
                DeviceKey(it["private"]!!.jsonPrimitive.content, it["public"]!!.jsonPrimitive.content)
            }
            _noVaultKeys.clear()
            root["noVaultKeys"]?.jsonObject?.forEach { (id, v) ->
                _noVaultKeys[id] = v.jsonObject["label"]!!.jsonPrimitive.content to v.jsonObject["value"]!!.jsonPrimitive.content
            }
            _forNewServer.clear()
            root["forNewServer"]?.jsonObject?.forEach { (id, v) ->
                _forNewServer[id] = v.jsonObject["label"]!!.jsonPrimitive.content to v.jsonObject["value"]!!.jsonPrimitive.content
            }
            _pinned.clear()
            root["pinned"]?.jsonObject?.forEach { (id, v) ->
                val o = v.jsonObject
                _pinned[id] = Pinned(
                    o["port"]!!.jsonPrimitive.int,
                    o["user"]!!.jsonPrimitive.content,
                    o["hostKeys"]!!.jsonArray.map { it.jsonPrimitive.content })
            }
            // Entries that BackupLogin.parse turns into null are skipped, so a bad server record
            // drops only itself.
            root["servers"]?.jsonObject?.forEach { (id, v) ->
                BackupLogin.parse(v.toString())?.let { _servers[id] = it }
            }
        } catch (e: Exception) {
            return false
        }
        return true
    }

    // Drop what is written down, and the file itself.
    fun forget() {
        // Waits for a load first; afterwards exists is false, and a later load returns true with
        // nothing to read.
        gate.await()
        _backup = null
        _deviceKey = null
        _forNewServer.clear()
        _noVaultKeys.clear()
        _pinned.clear()
        _servers.clear()
        text = null
        file?.delete()
    }

    // A host's pinned port, user and keys.
    class Pinned(val port: Int, val user: String, val hostKeys: List<String>)
}
