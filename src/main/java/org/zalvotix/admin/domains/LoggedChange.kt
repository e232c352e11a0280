package org.zalvotix.admin.domains

import kotlinx.serialization.Serializable

// A record set as it was before a change and as it became after it.
@Serializable
data class LoggedChange(
    val before: RRset? = null,
    val after: RRset? = null
)
