package org.zalvotix.admin.vpn

import kotlinx.serialization.Serializable

// Decoded tolerantly: a payload with no `edition` field decodes with a null edition.
@Serializable
data class WithEdition(
    val edition: EditionInfo? = null,
)
