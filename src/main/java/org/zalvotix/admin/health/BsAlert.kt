package org.zalvotix.admin.health

/** One alert. */
data class BsAlert(
    val source: String,
    val kind: String,
    val atMs: Long?,
    val text: String,
) {
    /** Stable identity for this alert. */
    val key: String get() = "$source:$kind:${atMs ?: 0L}"
}
