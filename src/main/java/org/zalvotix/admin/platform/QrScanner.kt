package org.zalvotix.admin.platform

/** Scanning a QR code with the camera. */
interface QrScanner {
    /** False when no scanner can be had, so the caller never offers an entry it can't fill. */
    val available: Boolean

    /** Start the camera; [then] gets the scanned text. */
    fun scan(then: (String) -> Unit)
}
