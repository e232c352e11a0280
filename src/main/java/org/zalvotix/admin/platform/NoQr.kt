package org.zalvotix.admin.platform

/** Platforms without a QR scanner: scanning always yields null. */
object NoQr : QrScanner {
    override val available = false
    /**
     * Calls back at once, on the caller's thread, with null.
     */
    override fun scan(then: (String?) -> Unit) = then(null)
}
