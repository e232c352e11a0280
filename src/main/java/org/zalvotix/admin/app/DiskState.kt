package org.zalvotix.admin.app

/**
 * One drive as the admin needs to see it: whether their password opens it, and who each open slot
 * belongs to. Renewal is only offered on a drive without a keyfile whose password opens it.
 */
class DiskState(val disk: LuksDisk, val pwOpens: Boolean, val slots: List<Slot>) {
    /** This admin can replace the stored key only when their password can actually authorise the change. */
    val renew: Boolean get() = disk.keyFile == null && pwOpens
    /**
     * Only EXTRA slots are listed here. UNKNOWN and KEYFILE slots never appear, matching what
     * removeExtra will accept.
     */
    val extras: List<Slot> get() = slots.filter { it.kind == SlotKind.EXTRA }
}
