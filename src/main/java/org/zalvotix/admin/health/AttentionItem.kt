package org.zalvotix.admin.health

/** One item that needs the person's choice. */
data class AttentionItem(
    val id: String,
    val app: String,
    val name: String,
    val severity: String,
    val reason: String,
    val appsWaiting: List<String>,
    val action: AttentionAction?,
)
