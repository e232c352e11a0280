/*
 * Holds SSH and unlock connection settings, their fingerprint lists and an install command as one
 * read-only value.
 */
package org.zalvotix.admin.server

/**
 * Generated equality compares every field, including both fingerprint lists element by element.
 */
data class EncryptSummary(
    val ip: String,
    val alias: String,
    val sshUser: String,
    val sshPort: Int,
    val unlockEnabled: Boolean,
    val unlockPort: Int,
    val unlockUser: String,
    val sshFingerprints: List<String>,
    val unlockFingerprints: List<String>,
    val installCommand: String,
)
