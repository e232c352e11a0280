package org.zalvotix.admin.health

/** What a tile's button does. */
data class AttentionAction(
    val kind: String,
    val label: String,
    val app: String?,
    val tool: String?,
    val key: String?,
    val url: String?,
    val then: AttentionAction? = null,
)
