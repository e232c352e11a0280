package org.zalvotix.admin.ovh

import kotlinx.serialization.Serializable

/**
 * Result of a validity probe. Every field falls back to its default when absent.
 */
@Serializable
class OvhValidityReport(
    val found: Boolean = false,
    val kind: String = "",
    val value: String = "",
    val open: Boolean = false,
    val unlimited: Boolean = false,
)
