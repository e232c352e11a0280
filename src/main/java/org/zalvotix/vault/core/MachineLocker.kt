package org.zalvotix.vault.core

import java.security.MessageDigest

/** Seals replies to the pinned keys, not to a key the server itself passed
 *  along. */
class MachineLocker(val machineId: String, private val pinned: MachinePublic) {

    /** Throws [PinMismatch] if the live session's keys aren't the pinned
     *  ones. */
    @Throws(PinMismatch::class)
    fun check(serverSign: ByteArray, serverBox: ByteArray) {
        // Constant-time comparison; both keys must match, or nothing is sealed.
        if (!MessageDigest.isEqual(serverSign, pinned.signPub) ||
            !MessageDigest.isEqual(serverBox, pinned.boxPub)
        ) throw PinMismatch()
    }

    /**
     * Fixed subject "index", so this lock never opens as an item lock.
     */
    fun index(index: MachineIndex): String = MachineLock.lock(
        index.toJson().toByteArray(), pinned.boxPub,
        MachineLock.aad(machineId, LockPurpose.INDEX, "index"),
    )

    /**
     * Subject is the item id, tying the lock to that item.
     */
    fun item(item: MachineItem): String = MachineLock.lock(
        item.toJson().toByteArray(), pinned.boxPub,
        MachineLock.aad(machineId, LockPurpose.ITEM, item.id),
    )

    /**
     * The question is bound in too, so the answer opens only for the same question text.
     */
    fun answer(item: MachineItem, question: String): String = MachineLock.lock(
        item.toJson().toByteArray(), pinned.boxPub,
        MachineLock.aad(machineId, LockPurpose.ANSWER, item.id, question),
    )
}
