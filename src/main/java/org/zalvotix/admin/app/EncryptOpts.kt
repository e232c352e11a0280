package org.zalvotix.admin.app

/**
 * What the user chose in the encryption wizard.
 */
class EncryptOpts(
    val disk: String?,
    val secondDisk: String?,
    val mirror: Boolean,
    val net: String?,
    val rescueReady: Boolean = true,
    val stopAfterScript: Boolean = true,
    val rescueConfirmed: Boolean = false,
    val eraseAnyway: Boolean = false,
)
