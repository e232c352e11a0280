package org.zalvotix.admin.ovh

/**
 * A consumer key's live state. [rules] are the key's access grants.
 */
class CredentialInfo(
    val status: String,          // e.g. "validated"
    val rules: List<String>,
    val expiration: String?,
    val lastUse: String?,
) {
    /**
     * Exact, case-sensitive match; every other status counts as not validated.
     */
    val validated: Boolean get() = status == "validated"
}
