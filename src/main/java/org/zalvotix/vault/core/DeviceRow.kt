package org.zalvotix.vault.core

/** One key in a server's authorized_keys: the whole [line], its comment, its fingerprint, the
 *  name this device gives it, and whether it is this device's own key. */
class DeviceRow(
    val line: String,
    val comment: String,
    val fingerprint: String,
    val name: String?,
    val own: Boolean,
) {
    /** A few characters of the fingerprint, to tell keys apart on screen. */
    val shortId: String get() = fingerprint.removePrefix("SHA256:").take(8)
}
