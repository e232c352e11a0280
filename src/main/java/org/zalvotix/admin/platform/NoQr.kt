package org.zalvotix.admin.platform

/** Platforms without a QR scanner: scanning yields no text. */
object NoQr : QrScanner {
    override val available = false
    /**
     * Never calls back, since no text is ever scanned; callers only offer a scan where
     * [available] is true.
     */
    override fun scan(then: (String) -> Unit) {}
}
