package org.zalvotix.vault.core

import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * vault.places (`LVPLACES1`): the local, encrypted place of each item — where to fetch it,
 * who owns it, and where each of its fields was learned from.
 */
class PlacesBook(
    private val file: File?,
    private val iterations: Int = 600000,
) {
    /**
     * Insertion order keeps json() output stable across saves, so the comparison in save() only
     * sees real changes.
     */
    private val places = LinkedHashMap<String, Place>()

    // The last state written or loaded, kept so an unchanged save skips re-sealing.
    private var saved: String? = null

    // The last rk sidecar written: the places JSON followed by the base64 device key. Matching
    // the places JSON alone is not enough: the same places with a different device key would leave
    // the sidecar locked to the old key.
    private var rkMark: String? = null

    /**
     * A snapshot in insertion order; later changes to the book do not affect it.
     */
    val ids: List<String> get() = places.keys.toList()

    // A missing or a wrong-password file both leave `places` empty. A genuinely empty or absent
    // file is still usable; a failed decrypt or a corrupt inner payload is not.
    var usable: Boolean = true
        private set

    fun load(main: String): Boolean {
        places.clear(); saved = null
        usable = true
        // A missing or unreadable file counts as an empty, usable book.
        val text = (try { file?.takeIf { it.isFile }?.readText() } catch (_: Exception) { null }) ?: return true
        val plain = (try { Sealed.open(TAG, text, main, iterations, keys).plain } catch (_: Exception) { null }) ?: run {
            usable = false; return false
        }
        return try {
            val inner = String(plain, Charsets.UTF_8)
            // A missing "places" key throws here and marks the book unusable.
            Json.parseToJsonElement(inner).jsonObject["places"]!!.jsonObject
                .mapValuesTo(LinkedHashMap()) { Place.fromJson(it.value.jsonObject) }.let { places.putAll(it) }
            saved = inner
            true
        } catch (_: Exception) { places.clear(); usable = false; false }
    }

    /** A fresh book read from the same file+password, without touching this one. */
    fun readBack(main: String): PlacesBook = PlacesBook(file, iterations).also { it.load(main) }

    fun get(id: String): Place? = places[id]

    /** The stored place for a connection: by its id, or else by its sid where the place's
     *  account is the connection's id. */
    fun find(c: ConnServer): Place? =
        places[c.id] ?: c.sid?.let { s -> places.values.firstOrNull { it.sid == s && it.acct == c.id } }

    /** A ConnServer with the stored place's name, addresses, email, copies, link and cert applied;
     *  the connection's own sid wins. Without a place, or with one that has no addresses, the
     *  connection is returned as is. */
    fun resolve(c: ConnServer): ConnServer {
        val p = find(c) ?: return c
        if (p.addresses.isEmpty()) return c
        return c.copy(name = p.name, addresses = p.addresses, email = p.email,
            copies = p.copies, linkId = p.link, cert = p.cert, sid = c.sid ?: p.sid)
    }

    /**
     * Record the fetch places a connection listing carries, marking the fields as learned from the
     * keyring. A bare server without addresses, or one matching its stored place, is skipped. A
     * non-bare server that carries no copies, cert or link keeps the stored ones.
     * Returns whether anything changed.
     */
    fun learn(servers: List<ConnServer>): Boolean {
        var changed = false
        for (s in servers) {
            val existing = places[s.id]
            // Bare servers are skipped when they carry no addresses or when all six compared
            // fields equal the stored place.
            if (s.bare && (s.addresses.isEmpty() || (existing != null &&
                        existing.name == s.name && existing.addresses == s.addresses &&
                        existing.email == s.email && existing.copies == s.copies &&
                        existing.cert == s.cert && existing.link == s.linkId))
            ) continue
            // A bare server takes its copies as given, even when empty. A non-bare server with
            // empty copies keeps the stored ones.
            val copies = if (s.bare || s.copies.isNotEmpty() || existing == null) s.copies else existing.copies
            val cert = if (s.bare || s.cert.isNotBlank() || existing == null) s.cert else existing.cert
            // The map is copied so the existing Place stays unchanged for the comparison below.
            val newSrc = HashMap(existing?.src ?: emptyMap())
            mark(newSrc, SRC_KEYRING, "name", "addresses", "email")
            if (s.copies.isNotEmpty()) mark(newSrc, SRC_KEYRING, "copies")
            if (s.cert.isNotBlank())   mark(newSrc, SRC_KEYRING, "cert")
            if (s.linkId != null)      mark(newSrc, SRC_KEYRING, "link")
            val entry = Place(s.sid ?: existing?.sid, s.id, s.name, s.addresses, s.email,
                              copies, cert, s.linkId ?: existing?.link, newSrc,
                              existing?.owned ?: false, existing?.kept ?: false)
            // A new entry is only stored when its JSON differs, so repeated listings report no
            // change.
            if (existing == null || existing.toJson() != entry.toJson()) { places[s.id] = entry; changed = true }
        }
        return changed
    }

    /**
     * Record what the app observed for an entry. Each field taken from the observation is marked
     * with its source; blank name/cert and a missing address fall back to what we already know.
     * A no-op when the entry already holds the same data.
     */
    fun learnApp(entryId: String, seen: AppSeen): Boolean {
        val existing = places[entryId]
        val newSrc = HashMap(existing?.src ?: emptyMap())
        // A field with no recorded source counts as not from the keyring.
        fun notKeyring(field: String) = newSrc[field] != SRC_KEYRING
        // a field learned from the keyring is never overwritten by the app
        val name = if (seen.name.isNotBlank() && notKeyring("name")) { newSrc["name"] = seen.source; seen.name } else existing?.name.orEmpty()
        val addr = if (seen.address != null && notKeyring("addresses")) { newSrc["addresses"] = seen.source; listOf(seen.address) } else existing?.addresses.orEmpty()
        // adopt the app's email whenever the keyring did not supply one
        val email = if (notKeyring("email")) { newSrc["email"] = seen.source; seen.email } else existing?.email ?: seen.email
        // remember a certificate only when present and not learned from the keyring
        val cert = if (seen.cert.isNotBlank() && notKeyring("cert")) { newSrc["cert"] = seen.source; seen.cert } else existing?.cert ?: ""
        // the observed sid wins; else keep the stored one
        val sid = seen.sid ?: existing?.sid
        // owned and kept come from the app's observation
        val entry = Place(sid, entryId, name, addr, email, existing?.copies ?: emptyList(),
                          cert, existing?.link, newSrc, seen.owned, seen.kept)
        // A new entry is always stored; an existing one only when its JSON changed.
        if (existing != null && existing.toJson() == entry.toJson()) return false
        places[entryId] = entry
        return true
    }

    /**
     * Adopt the account email the app established, replacing only the built-in fallback email;
     * the email is then marked as learned from the app.
     */
    fun learnAccount(entryId: String, email: String): Boolean {
        val existing = places[entryId] ?: return false
        // The comparison ignores case. Any email other than the fallback, or the same address
        // again, is left alone.
        if (email.isNotBlank() && existing.email.equals("vault@librevault.invalid", ignoreCase = true)
            && !existing.email.equals(email, ignoreCase = true)
        ) {
            val newSrc = HashMap(existing.src)
            newSrc["email"] = SRC_APP
            places[entryId] = Place(existing.sid, entryId, existing.name, existing.addresses,
                email, existing.copies, existing.cert, existing.link,
                newSrc, existing.owned, existing.kept)
            return true
        }
        return false
    }

    /** Ids of the places with a sid whose addresses were learned from the app. */
    fun appPlaced(): List<String> = places
        .filterValues { it.sid != null && it.src["addresses"] == SRC_APP }
        .keys.toList()

    /** Ids of the places with a sid whose addresses were learned from the app or the keyring. */
    fun listPlaced(): List<String> = places
        .filterValues { it.sid != null && (it.src["addresses"] == SRC_APP || it.src["addresses"] == SRC_KEYRING) }
        .keys.toList()

    /** Drop a placed item and everything remembered about it. Only places whose addresses were
     *  learned from the app or the keyring are dropped; any other is refused. */
    fun unplace(entryId: String): Boolean {
        val existing = places[entryId] ?: return false
        // Places whose addresses were typed by hand, or have no recorded source, are never dropped
        // here.
        if (existing.src["addresses"] != SRC_APP && existing.src["addresses"] != SRC_KEYRING) return false
        places.remove(entryId)
        return true
    }

    /**
     * A deliberate placement: the address was typed in by hand, so it is marked "typed", and so is
     * the name when the item had none. A missing email falls back to the built-in one.
     */
    fun learnTyped(entryId: String, sid: String?, name: String, address: String): Boolean {
        val existing = places[entryId]
        val newSrc = HashMap(existing?.src ?: emptyMap())
        newSrc["addresses"] = SRC_TYPED
        // An existing non-blank name is kept and keeps its own source.
        if (existing == null || existing.name.isNullOrBlank()) newSrc["name"] = SRC_TYPED
        // A null or blank stored name falls back to the typed name.
        val entry = Place(sid ?: existing?.sid, entryId,
            existing?.name?.ifBlank { name } ?: name, listOf(address),
            existing?.email ?: "vault@librevault.invalid",
            existing?.copies ?: emptyList(), existing?.cert ?: "", existing?.link, newSrc,
            existing?.owned ?: false, existing?.kept ?: false)
        if (existing != null && existing.toJson() == entry.toJson()) return false
        places[entryId] = entry
        return true
    }

    /**
     * Overwrites any earlier source recorded for these fields.
     */
    private fun mark(src: HashMap<String, String>, who: String, vararg fields: String) =
        fields.forEach { src[it] = who }

    // The plain JSON form of the book, sealed by save() and stored in the rk sidecar.
    private fun json(): String = buildJsonObject {
        put("v", 1)
        put("places", buildJsonObject { places.forEach { (id, p) -> put(id, p.toJson()) } })
    }.toString()

    fun save(main: String, force: Boolean = false, dk: ByteArray? = null): Boolean {
        val w = file ?: return true                 // no backing file: nothing persists, so nothing fails to.
        return try {
            val json = json()
            // Only an absent file is skipped. A book emptied after it was written is still sealed,
            // so removals persist.
            if (places.isEmpty() && !w.isFile) return true   // never materialize empty
            // force re-seals even when the JSON matches the last saved state.
            if (force || json != saved) {
                PrivateFiles.atomic(w, Sealed.seal(TAG, json.toByteArray(Charsets.UTF_8), main, iterations, keys))
                saved = json
                usable = true            // we just wrote our own data — a faithful baseline
            }
            // the rk sidecar holds the same places JSON under the device key
            if (dk != null) saveRk(w, json, dk, force)
            true
        } catch (_: Exception) { false }
    }

    private val keys = Sealed.KeyCache()

    // <file>.rk = "LVPLACESRK1 <base64 nonce> <base64 AES-GCM(dk, nonce, aad = RK_AAD, places-json)>"
    private fun saveRk(f: File, json: String, dk: ByteArray, force: Boolean) {
        val mark = "$json${BwCrypto.b64(dk)}"
        if (!force && mark == rkMark) return
        // A failed sidecar write is swallowed and save() still returns true. rkMark is left
        // unchanged, so the next save() retries.
        runCatching {
            // A fresh 12-byte nonce on every write: AES-GCM must never reuse a nonce under the
            // same key.
            val nonce = BwCrypto.random(12)
            val c = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding")
            c.init(javax.crypto.Cipher.ENCRYPT_MODE,
                javax.crypto.spec.SecretKeySpec(dk, "AES"),
                javax.crypto.spec.GCMParameterSpec(128, nonce))
            c.updateAAD(RK_AAD)
            // The sidecar sits next to the main file, named with ".rk" appended to its path.
            val out = File(f.path + ".rk")
            PrivateFiles.atomic(out, "$RK_TAG ${BwCrypto.b64(nonce)} ${BwCrypto.b64(c.doFinal(json.toByteArray(Charsets.UTF_8)))}")
            rkMark = mark
        }
    }

    /** Fast unlock from the device key (no PBKDF2). */
    fun loadWithKey(dk: ByteArray): Boolean {
        places.clear(); saved = null
        val text = (try { file?.let { File(it.path + ".rk") }?.takeIf { it.isFile }?.readText() } catch (_: Exception) { null })
            ?: return false
        return try {
            val p = text.trim().split(' ')
            // The sidecar must be exactly three space-separated parts: tag, nonce, ciphertext.
            require(p.size == 3 && p[0] == RK_TAG)
            val c = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding")
            c.init(javax.crypto.Cipher.DECRYPT_MODE,
                javax.crypto.spec.SecretKeySpec(dk, "AES"),
                javax.crypto.spec.GCMParameterSpec(128, BwCrypto.unb64(p[1])))
            c.updateAAD(RK_AAD)
            // doFinal throws when the tag does not verify (a different dk, altered bytes, or
            // another AAD). The catch below then leaves the book empty.
            val inner = String(c.doFinal(BwCrypto.unb64(p[2])), Charsets.UTF_8)
            Json.parseToJsonElement(inner).jsonObject["places"]!!.jsonObject
                .mapValuesTo(LinkedHashMap()) { Place.fromJson(it.value.jsonObject) }.let { places.putAll(it) }
            true
        } catch (_: Exception) { places.clear(); false }
    }

    /** Fast start: load from the device key, and mark the loaded content as already sealed on disk,
     *  so the first save() of an unchanged session does not re-seal the main file. */
    fun loadFast(dk: ByteArray): Boolean {
        if (!loadWithKey(dk)) return false
        // The content is re-serialized with json() rather than keeping the decrypted text, so the
        // next save() compares like with like. rkMark stays null, so the first save() given a dk
        // rewrites the sidecar.
        saved = json(); usable = true   // the rk sidecar carried exactly this content
        return true
    }

    companion object {
        const val TAG = "LVPLACES1"
        /**
         * RK_TAG is a const, so its value is inlined here even though it is declared below. A
         * plain val would still be null at this point during companion initialization.
         */
        private val RK_AAD = RK_TAG.toByteArray(Charsets.UTF_8)   // bind to the format, not the path
        private const val RK_TAG = "LVPLACESRK1"
        private const val SRC_KEYRING = "keyring"
        private const val SRC_APP = "app"
        private const val SRC_TYPED = "typed"
    }
}
