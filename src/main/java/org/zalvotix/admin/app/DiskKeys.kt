package org.zalvotix.admin.app

/**
 * The rules that decide what a stored password is allowed to do against the disks.
 *
 * Removing a password must never strand the server behind the one that is left. So this file reads
 * the keyslots before anything changes, works out who each slot belongs to, and only removes the
 * slot the caller names. A slot is one of four kinds:
 *
 *  - MINE: the password this screen is acting for.
 *  - KEYFILE: the key the box also presents to itself on its own.
 *  - EXTRA: opened by neither, while the password is proven on some other slot.
 *  - UNKNOWN: opened by neither, but the password could not be proven, so the slot is left alone.
 */
object DiskKeys {

    suspend fun inspect(ops: DiskRenewOps, pw: String?): DiskInspection? {
        // A failed read of the disk list makes the whole inspection null, so a broken read is
        // never shown as a box with no disks.
        val disks = ops.disks() ?: return null
        return DiskInspection(
            disks.map { d ->
                val opens = pw != null && ops.opens(d.dev, pw)
                // Slots are classified only when the password opens the disk. Otherwise the list
                // stays empty, so no slot can be offered for removal.
                val slots = if (pw != null && opens) classify(ops, d, pw) else emptyList()
                DiskState(d, opens, slots)
            })
    }

    /**
     * Works out who each keyslot belongs to. `classifiable` is the whole point: an EXTRA slot can
     * only be named when the password demonstrably opens some slot of its own.
     */
    suspend fun classify(ops: DiskRenewOps, d: LuksDisk, pw: String): List<Slot> {
        val slots = ops.slots(d.dev) ?: return emptyList()
        val mine = slots.filter { ops.opensSlot(d.dev, it, pw) }.toSet()
        val kf = d.keyFile
        val keyfile = if (kf == null) emptySet() else
            slots.filter { it !in mine && ops.opensSlotWithKeyFile(d.dev, it, kf) }.toSet()
        // With a keyfile that opens none of the other slots, those slots might still be its own.
        // Example: slots 0, 1, 2; the password opens 0; the keyfile opens neither 1 nor 2; so 1
        // and 2 become UNKNOWN, not EXTRA.
        val classifiable = mine.isNotEmpty() &&
            (kf == null || keyfile.isNotEmpty() || slots.all { it in mine })
        return slots.map { n ->
            val k = when {
                n in mine -> SlotKind.MINE
                n in keyfile -> SlotKind.KEYFILE
                // The order matters: MINE and KEYFILE are settled before classifiability can
                // demote a slot to UNKNOWN.
                !classifiable -> SlotKind.UNKNOWN
                else -> SlotKind.EXTRA
            }
            Slot(n, k)
        }
    }

    /**
     * Removes ONLY the one slot that was asked for, after re-checking the password and the slots.
     * Returns null on success, otherwise a message saying why nothing (or not everything) happened.
     */
    suspend fun removeExtra(ops: DiskRenewOps, d: LuksDisk, slot: Int, pw: String): String? {
        if (!ops.opens(d.dev, pw))
            return "The password no longer opens ${d.title}, so nothing was removed."
        // The slots are classified again here rather than trusted from the screen, because they
        // may have changed since it loaded.
        val live = classify(ops, d, pw)
        val target = live.firstOrNull { it.n == slot }
            ?: return "That password is already gone from ${d.title}."
        if (target.kind != SlotKind.EXTRA)
            return "It isn't clear who that password belongs to, so it was left in place."
        if (live.isEmpty() || live.none { it.kind == SlotKind.MINE })
            return "Your password wasn't found on its own slot, so nothing was removed."
        if (!ops.killSlot(d.dev, slot, pw))
            return "The extra password couldn't be removed from ${d.title}."
        // A second check confirms the admin's own password still opens the disk after the slot is
        // gone.
        if (!ops.opens(d.dev, pw))
            return "The extra password was removed, but your password no longer opens ${d.title}." +
                " Check it before restarting the server."
        return null
    }
}
