package org.zalvotix.vault.core

/**
 * The LibreVault Keyring: every server's vault password, sealed under the main password in a
 * [ConnectorFile] text kept in a [ConnectorStore]. A random data key seals the contents; the main
 * password, and a recovery key once one is made, each open that data key.
 *
 * Every change is sealed and written at once, then [onChange] runs and the sealed copy goes to
 * [backup] when one is set. An id-only Keyring (format 3) keeps only ids and passwords; the names
 * and addresses then come from the places book on this device ([resolve]).
 */
class Keyring private constructor(
    private val store: ConnectorStore,
    private var main: String,
    private val iterations: Int,
    data: ConnectorData,
    private var dk: ByteArray,
    idOnly: Boolean,
) {
    /** The contents, as last written. */
    var data: ConnectorData = data
        private set

    /** Whether this Keyring holds only an id for each vault (the LVCONN3 form). */
    var idOnly: Boolean = idOnly
        private set

    /** The Keyring password. */
    val password: String get() = main

    val servers: List<ConnServer> get() = data.servers

    /** Whether a recovery key can open this Keyring. */
    val hasRecovery: Boolean get() = data.recovery != null

    /** Runs after every change that was written. */
    var onChange: (() -> Unit)? = null

    /** Where a sealed copy of every change is sent; null keeps none. */
    var backup: ConnectorBackup? = null

    /** Runs when [backup] took a copy. */
    var onBackupSaved: (() -> Unit)? = null

    /** True while the last change has not reached [backup]. */
    var backupPending: Boolean = false
        private set

    /** The places book that names and places the entries on this device. */
    var places: PlacesBook? = null
        private set

    /** Enrols [key] as this Keyring's recovery key: from now on it opens the Keyring too. */
    var recoveryKey: ByteArray?
        // The key itself is never kept.
        get() = null
        set(key) {
            if (key == null) return
            setRecovery(key)
        }

    /** Makes a new recovery key, replacing any earlier one, and returns it written out. */
    fun makeRecoveryKey(): String {
        val key = Recovery.make()
        setRecovery(key)
        return Recovery.format(key)
    }

    private fun setRecovery(key: ByteArray) {
        // The data key is kept beside its wrap, so a merged-in recovery brings the key it opens.
        data = data.copy(recovery = RecoveryWrap(BwCrypto.b64(dk), Recovery.wrap(key, dk), now()))
        changed()
    }

    fun server(id: String): ConnServer? = data.servers.firstOrNull { it.id == id }

    /** [c] with its name, addresses and copies from the places book, when it has them. */
    fun resolve(c: ConnServer): ConnServer = places?.resolve(c) ?: c

    /** Adds [s], or replaces the entry with its id. */
    fun put(s: ConnServer) {
        val old = server(s.id)
        val entry = s.copy(at = stamp(old))
        data = data.copy(
            servers = if (old == null) data.servers + entry else data.servers.map { if (it.id == s.id) entry else it },
            gone = data.gone - s.id,
        )
        changed()
    }

    private fun edit(id: String, how: (ConnServer) -> ConnServer): Boolean {
        val old = server(id) ?: return false
        val new = how(old)
        if (new == old) return false
        put(new)
        return true
    }

    fun setPassword(id: String, password: String) { edit(id) { it.copy(password = password) } }

    /** Writes down the next password before a change is sent; null clears it. */
    fun setNext(id: String, next: String?) { edit(id) { it.copy(next = next) } }

    /** The next password worked: it becomes the password. */
    fun promote(id: String) {
        edit(id) { s -> if (s.next == null) s else s.copy(password = s.next, next = null) }
    }

    fun setCopies(id: String, copies: List<CopyEndpoint>) { edit(id) { it.copy(copies = copies) } }

    /** Takes the server out of the changes made to every server at once. */
    fun keepSeparate(id: String) { edit(id) { it.copy(separate = true) } }

    /** The entries that hold the vault with this sync ID. */
    fun entriesWithSid(sid: String): List<ConnServer> = data.servers.filter { it.sid == sid }

    /** Makes [id] the entry that wins among those sharing its sync ID. True when that changed. */
    fun prefer(id: String): Boolean {
        val s = server(id) ?: return false
        if (s.sid == null || id !in supersededIn(data)) return false
        // Newer than every entry of its group, so it wins on time alone.
        val at = maxOf(now(), entriesWithSid(s.sid).maxOf { it.at } + 1)
        data = data.copy(servers = data.servers.map { if (it.id == id) s.copy(at = at) else it })
        changed()
        return true
    }

    /** Ids of entries another entry with the same sync ID supersedes. */
    fun superseded(): Set<String> = supersededIn(data)

    /** Forgets where an entry is placed on this device. True when a place was dropped. */
    fun unplace(id: String): Boolean {
        val p = places ?: return false
        if (!p.unplace(id)) return false
        savePlaces()
        return true
    }

    /** Places an entry where the ZalvoTix app saw its server. True when that changed anything. */
    fun noteSeen(id: String, seen: AppSeen): Boolean {
        val p = places ?: return false
        if (!p.learnApp(id, seen)) return false
        savePlaces()
        return true
    }

    /** Places an entry at an address typed by hand. */
    fun noteTyped(id: String, sid: String?, name: String, address: String): Boolean {
        val p = places ?: return false
        if (!p.learnTyped(id, sid, name, address)) return false
        savePlaces()
        return true
    }

    /** Takes the account email the app established for an entry. */
    fun noteAccount(id: String, email: String): Boolean {
        val p = places ?: return false
        if (!p.learnAccount(id, email)) return false
        savePlaces()
        return true
    }

    /** The key of the places book's quick sidecar, made from the data key. */
    fun placesKey(): ByteArray = BwCrypto.hmac(dk, "librevault-places".toByteArray(Charsets.UTF_8))

    /** Takes [book] through its quick sidecar. False when that could not be read. */
    fun usePlacesFast(book: PlacesBook): Boolean {
        if (!book.loadFast(placesKey())) return false
        places = book
        if (book.learn(data.servers)) savePlaces()
        return true
    }

    /** Takes [book], read with the Keyring password, and teaches it the entries' places. */
    fun usePlaces(book: PlacesBook) {
        book.load(main)
        places = book
        book.learn(data.servers)
        savePlaces()
    }

    private fun savePlaces() {
        places?.save(main, dk = placesKey())
    }

    /** This Keyring sealed as it is now. */
    fun sealedNow(): String = file.seal(data, main, dk, data.recovery?.wrap, idOnly)

    /** Opens a sealed Keyring from elsewhere: with the Keyring password, else with this data key. */
    fun openForeign(text: String): ConnectorOpen {
        val opened = file.open(text, main)
        if (opened is ConnectorOpen.Ok) return opened
        val byKey = file.openWithDataKey(text, dk)
        return if (byKey is ConnectorOpen.Ok) byKey else opened
    }

    /** Merges [other] in. True when that changed this Keyring. */
    fun mergeIn(other: ConnectorData): Boolean {
        val merged = ConnectorMerge.merge(data, if (idOnly) other.idView() else other)
        if (merged == data) return false
        data = merged
        // A recovery merged in from elsewhere brings the data key it opens, and the places
        // sidecar is sealed again under it.
        val before = dk
        dk = keyOf(merged, dk)
        places?.let { if (it.learn(other.servers.filter { s -> !s.unplaced }) || !dk.contentEquals(before)) savePlaces() }
        changed()
        return true
    }

    /** Seals the Keyring under [newMain] from now on. */
    fun changeMain(newMain: String) {
        main = newMain
        places?.save(newMain, force = true, dk = placesKey())
        changed()
    }

    /** Sends the sealed Keyring to [backup]. True when it took it. */
    fun pushBackup(): Boolean {
        val b = backup ?: return false
        val ok = try { b.put(sealedNow()) } catch (e: Exception) { false }
        backupPending = !ok
        if (ok) onBackupSaved?.invoke()
        return ok
    }

    /**
     * Moves to the id-only form: the names and addresses go to the places book, and the Keyring
     * as it was is kept aside under [stamp] first.
     */
    fun moveToIdOnly(stamp: String): Move {
        if (idOnly) return Move.Already
        val p = places ?: return Move.Refused("The places on this device aren't open yet.")
        val before = store.read() ?: sealedNow()
        if (!store.keepAside(MOVED + stamp, before)) return Move.Refused("This device can't keep the Keyring as it was, so it stays as it is.")
        p.learn(data.servers)
        if (!p.save(main, force = true, dk = placesKey())) return Move.Refused("The places on this device couldn't be saved.")
        data = data.idView()
        idOnly = true
        changed()
        return Move.Moved
    }

    /** What the Keyring was moved to ids only from: the stamp it was kept aside under. */
    fun movedFrom(): String? = store.asides().map { it.first }.filter { it.startsWith(MOVED) }.maxOrNull()

    /** Goes back to the older form, with each entry's name and address written in again. */
    fun goBack(stamp: String): Move {
        if (!idOnly) return Move.Already
        val p = places ?: return Move.Refused("The places on this device aren't open yet.")
        val full = data.servers.map { s ->
            val r = p.resolve(s)
            if (r.addresses.isEmpty()) s else r.copy(bare = false)
        }
        store.read()?.let { store.keepAside(BACK + stamp, it) }
        data = data.copy(servers = full)
        idOnly = false
        changed()
        return Move.Moved
    }

    /** Puts back the vault passwords that earlier copies kept aside on this device still hold. */
    fun healFromAsides(): List<ConnServer> = heal(store.asides().map { it.second })

    /**
     * Puts back each vault password this Keyring lost and one of [earlier] (sealed Keyrings)
     * still holds. Returns the entries put back.
     */
    fun heal(earlier: List<String>): List<ConnServer> {
        val back = ArrayList<ConnServer>()
        for (text in earlier) {
            val old = (openForeign(text) as? ConnectorOpen.Ok)?.data ?: continue
            for (o in old.servers) {
                val now = server(o.id) ?: continue
                if (now.password != null || o.password == null || back.any { it.id == o.id }) continue
                val fixed = now.copy(password = o.password)
                data = data.copy(servers = data.servers.map { if (it.id == o.id) fixed else it })
                back += fixed
            }
        }
        if (back.isNotEmpty()) changed()
        return back
    }

    private val file get() = ConnectorFile(iterations)

    private fun stamp(old: ConnServer?): Long = maxOf(now(), (old?.at ?: 0L) + 1)

    private fun write() {
        store.write(sealedNow())
    }

    private fun changed() {
        write()
        if (backup != null) pushBackup()
        onChange?.invoke()
    }

    companion object {
        private const val MOVED = "moved-"
        private const val BACK = "back-"

        private fun now() = System.currentTimeMillis()

        /** The data key to seal with: the one a recovery wrap opens, when there is one. */
        private fun keyOf(d: ConnectorData, fallback: ByteArray?): ByteArray =
            d.recovery?.let { runCatching { BwCrypto.unb64(it.dk) }.getOrNull() } ?: fallback ?: BwCrypto.random(32)

        private fun of(store: ConnectorStore, main: String, iterations: Int, o: ConnectorOpen.Ok): Keyring =
            Keyring(store, main, iterations, o.data, keyOf(o.data, o.dk), o.format == 3)

        /** A new, empty Keyring sealed under [main]. */
        fun create(store: ConnectorStore, main: String, iterations: Int = 600_000): Keyring =
            Keyring(store, main, iterations, ConnectorData(), BwCrypto.random(32), false).also { it.write() }

        /** Opens this device's Keyring with its password. */
        fun open(store: ConnectorStore, main: String, iterations: Int = 600_000): Pair<Keyring?, ConnectorProblem?> {
            val text = store.read() ?: return null to ConnectorProblem.DAMAGED
            return when (val o = ConnectorFile(iterations).open(text, main)) {
                is ConnectorOpen.Ok -> of(store, main, iterations, o) to null
                is ConnectorOpen.Failed -> null to o.why
            }
        }

        /** Opens this device's Keyring with its recovery key, and seals it under [newMain]. */
        fun openWithRecovery(store: ConnectorStore, recoveryKey: String, newMain: String, iterations: Int = 600_000): Pair<Keyring?, ConnectorProblem?> {
            val text = store.read() ?: return null to ConnectorProblem.DAMAGED
            return adoptWithRecovery(store, text, recoveryKey, newMain, iterations)
        }

        /** Takes a sealed Keyring from elsewhere as this device's, opened with [main]. */
        fun adopt(store: ConnectorStore, sealed: String, main: String, iterations: Int = 600_000): Pair<Keyring?, ConnectorProblem?> =
            when (val o = ConnectorFile(iterations).open(sealed, main)) {
                is ConnectorOpen.Ok -> of(store, main, iterations, o).also { it.write() } to null
                is ConnectorOpen.Failed -> null to o.why
            }

        /** Takes a sealed Keyring opened with its recovery key, sealed from now on under [newMain]. */
        fun adoptWithRecovery(store: ConnectorStore, sealed: String, recoveryKey: String, newMain: String, iterations: Int = 600_000): Pair<Keyring?, ConnectorProblem?> =
            when (val o = ConnectorFile(iterations).openWithRecovery(sealed, recoveryKey)) {
                is ConnectorOpen.Ok -> of(store, newMain, iterations, o).also { it.write() } to null
                is ConnectorOpen.Failed -> null to o.why
            }

        /** Brings the Keyring back from [backup], opened with [main]. */
        fun restore(store: ConnectorStore, backup: ConnectorBackup, main: String, iterations: Int = 600_000): Pair<Keyring?, ConnectorProblem?> {
            val sealed = try { backup.get() } catch (e: Exception) { null } ?: return null to ConnectorProblem.DAMAGED
            val (k, problem) = adopt(store, sealed, main, iterations)
            k?.backup = backup
            return k to problem
        }
    }
}
