package org.zalvotix.admin.domains

/**
 * # Verification
 *
 * The outcome of checking one record.
 */
class Verification(
    val key: String,      // which record this is about
    val ok: Boolean?,     // null when it could not be told
    val note: String,     // the outcome, in words
    val atHost: Boolean? = null,
)
