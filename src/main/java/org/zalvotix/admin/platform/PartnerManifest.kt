package org.zalvotix.admin.platform

import kotlinx.serialization.Serializable

// Version, sha256 and size of a partner build; every field may be missing.
@Serializable
class PartnerManifest(
    val version: String = "",
    val sha256: String = "",
    val size: Long = 0L,
)
