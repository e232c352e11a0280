package org.zalvotix.vault.core

/**
 * Keeps the keyring, sealed, on servers. It places it on a server, pulls what is kept there into this keyring,
 * replaces what is kept, writes it back in the older sealed form, and removes it.
 *
 * None of this reaches a network directly. Every server sits behind a [KeptCarrier], which answers with the
 * sealed keyring and a hash to guard the next write with.
 *
 * ### How a change lands
 *
 * 1. Take what is kept. If this keyring can open it, merge in whatever it holds.
 * 2. If what is kept is now the same as this keyring, that is the write. Done.
 * 3. Otherwise put this keyring, guarded by the hash just read. If it changed in between, go round again,
 *    at most [MAX_ROUNDS] times.
 */
class KeyringKeeper(
    private val keyring: Keyring,
    private val carrier: KeptCarrier,
    main: String
) {
    /**
     * Strength is read once here; the password itself is not kept.
     */
    private val strong = Passwords.strength(main) == Passwords.Strength.STRONG

    /** Whether the main password is strong enough for the keyring to be kept on a server. */
    val strongEnough: Boolean
        get() = strong

    /** This keyring sealed, or null where the sealed form is not one that can be sent. */
    private fun sent(): String? =
        keyring.sealedNow().takeIf { it.startsWith("LVCONN2 ") || it.startsWith("LVCONN3 ") }

    /**
     * An id-only keyring matches only a format 3 copy with the same id view; any other keyring
     * needs the whole data equal.
     */
    private fun same(remote: ConnectorData, format: Int) =
        if (keyring.idOnly) format == 3 && remote.idView() == keyring.data.idView() else remote == keyring.data

    /** Read what is kept back from the carrier; unless it is what was sent, put back what was there and say why. */
    private fun proven(serverId: String, sent: String, before: String?, newHash: String?): String? {
        val back = carrier.call(serverId, "get", "", "")
        // A failed read, nothing kept, or any other text counts as unproven.
        if (!back.ok || !back.kept || back.text != sent) {
            // The restore is guarded by the hash the write returned, so it fails rather than
            // overwrite a newer change.
            if (before != null) carrier.call(serverId, "put", before, newHash ?: "")
            return "It could not be checked after it was kept there" +
                (if (before != null) ", so what was there before was put back." else ".")
        }
        return null
    }

    /** Keep this keyring on a server, merging in what is already kept there first. */
    fun place(serverId: String): KeptOutcome {
        // Checked before any server call, so a weak password sends nothing.
        if (!strong) return KeptOutcome(Kept.TOO_WEAK)
        var got = carrier.call(serverId, "get", "", "")
        if (!got.ok) return KeptOutcome(Kept.FAILED, got.error)
        var added = false
        repeat(KeyringKeeper.MAX_ROUNDS) {
            val hash: String
            val then: String?
            when {
                // A conflict answer carries what is kept now, so it is opened and merged like a
                // plain read.
                got.kept || got.conflict -> {
                    val remote = got.text?.takeIf { it.isNotBlank() }
                        ?: return KeptOutcome(Kept.FAILED, "It sent nothing to open.", added)
                    hash = got.hash?.takeIf { it.isNotBlank() }
                        ?: return KeptOutcome(Kept.FAILED, "It sent nothing to check against.", added)
                    // What was there before this write, put back if the write cannot be proven.
                    then = got.text
                    when (val opened = keyring.openForeign(remote)) {
                        is ConnectorOpen.Ok -> {
                            // A newer format this keyring cannot write is left alone, and nothing
                            // is merged from it.
                            if (opened.format == 3 && !keyring.idOnly)
                                return KeptOutcome(Kept.NEWER_KIND, null, added)
                            if (keyring.mergeIn(opened.data)) added = true
                            // what is kept already matches this keyring.
                            if (same(opened.data, opened.format)) return KeptOutcome(Kept.PLACED, null, added)
                        }
                        // it does not open with this keyring. never write over it.
                        is ConnectorOpen.Failed -> return KeptOutcome(Kept.DIFFERENT, null, added)
                    }
                }
                else -> {
                    // An empty hash guards a first write.
                    hash = ""
                    then = null
                    // nothing kept there yet.
                }
            }
            // sealed after any merge above.
            val sealed = sent() ?: return KeptOutcome(Kept.NEWER_KIND, null, added)
            got = carrier.call(serverId, "put", sealed, hash)
            if (!got.ok) return KeptOutcome(Kept.FAILED, got.error, added)
            if (!got.conflict) {
                // A put without conflict still counts as failed unless reading it back gives the
                // same text.
                proven(serverId, sealed, then, got.hash)?.let { return KeptOutcome(Kept.FAILED, it, added) }
                return KeptOutcome(Kept.PLACED, null, added)
            }
            // it changed in between. the conflict answer is read in the next round.
        }
        // Every round met a conflict; anything merged stays in this keyring though nothing was
        // written.
        return KeptOutcome(Kept.LATER, null, added)
    }

    /** Take what is kept there and merge it into this keyring, never writing anything back. */
    fun pull(serverId: String): KeptOutcome {
        val got = carrier.call(serverId, "get", "", "")
        if (!got.ok) return KeptOutcome(Kept.FAILED, got.error)
        if (!got.kept) return KeptOutcome(Kept.FAILED, "Nothing is kept there.")
        val holder = got.text?.takeIf { it.isNotBlank() } ?: return KeptOutcome(Kept.FAILED, "Nothing is kept there.")
        return when (val opened = keyring.openForeign(holder)) {
            is ConnectorOpen.Failed -> KeptOutcome(Kept.DIFFERENT)
            is ConnectorOpen.Ok -> {
                // The merge result is passed on as whether anything was added.
                if (opened.format == 3 && !keyring.idOnly) KeptOutcome(Kept.NEWER_KIND)
                else KeptOutcome(Kept.PLACED, null, keyring.mergeIn(opened.data))
            }
        }
    }

    /** Write this keyring to a server over whatever that server holds. */
    fun replace(serverId: String): KeptOutcome {
        if (!strong) return KeptOutcome(Kept.TOO_WEAK)
        val got = carrier.call(serverId, "get", "", "")
        if (!got.ok) return KeptOutcome(Kept.FAILED, got.error)
        val sealed = sent() ?: return KeptOutcome(Kept.NEWER_KIND)
        // guarded by the hash just read.
        val put = carrier.call(serverId, "put", sealed, if (got.kept) got.hash ?: "" else "")
        if (!put.ok) return KeptOutcome(Kept.FAILED, put.error)
        // it changed in between. do not write over it.
        if (put.conflict) return KeptOutcome(Kept.FAILED, "It changed just now. Look again.")
        return KeptOutcome(Kept.PLACED)
    }

    /** Write this keyring back in the older LVCONN2 form, unless the kept one holds vaults this device lacks. */
    fun goBackOn(serverId: String): KeptOutcome {
        val now = carrier.call(serverId, "get", "", "")
        if (!now.ok) return KeptOutcome(Kept.FAILED, now.error)
        // Nothing kept means nothing to go back from, so it counts as placed without a write.
        if (!now.kept) return KeptOutcome(Kept.PLACED)
        val kept = (keyring.openForeign(now.text ?: "") as? ConnectorOpen.Ok)?.data
            ?: return KeptOutcome(Kept.DIFFERENT)
        // writing over a kept keyring with vaults this device does not have would lose them.
        for (server in kept.servers) {
            if (keyring.server(server.id) == null) return KeptOutcome(
                Kept.NEWER_KIND,
                "It holds vaults this device does not have, so it was left as it is."
            )
        }
        val ours = sent()
        // Only the older form is written; a keyring that seals as LVCONN3 stops here.
        if (ours == null || !ours.startsWith("LVCONN2 ")) return KeptOutcome(Kept.NEWER_KIND)
        val put = carrier.call(serverId, "put", ours, now.hash ?: "")
        if (!put.ok) return KeptOutcome(Kept.FAILED, put.error)
        if (put.conflict) return KeptOutcome(Kept.FAILED, "It changed just now. Look again.")
        proven(serverId, ours, now.text, put.hash)?.let { return KeptOutcome(Kept.FAILED, it) }
        return KeptOutcome(Kept.PLACED)
    }

    /** The previous version kept on the server, or null where there is none. */
    fun previous(serverId: String): String? =
        carrier.call(serverId, "prev", "", "").takeIf { it.ok && it.kept }?.text?.takeIf { it.isNotBlank() }

    /** Remove what is kept there, but only if it opens with this keyring. */
    fun remove(serverId: String): Pair<Removal, String?> {
        val got = carrier.call(serverId, "get", "", "")
        if (!got.ok) return Removal.FAILED to got.error
        if (!got.kept) return Removal.NOTHING_THERE to null
        val holder = got.text ?: ""
        // A blank or unopenable copy is never deleted.
        if (holder.isBlank() || keyring.openForeign(holder) !is ConnectorOpen.Ok)
            return Removal.NOT_THIS_ONE to null
        val deleted = carrier.call(serverId, "delete", "", "")
        return if (deleted.ok) Removal.REMOVED to null else Removal.FAILED to deleted.error
    }

    companion object {
        /**
         * Bounds the conflict rounds in place before it gives up with LATER.
         */
        const val MAX_ROUNDS = 5
    }
}
