package org.zalvotix.vault.ui

/**
 * A plain holder for an offer to back up, with its optional link, source and
 * target device.
 */
class BackupOffer(
    val link: String?,
    val name: String,
    val source: String? = null,
    /** Target device name, or null. */
    val deviceName: String? = null,
)
