package org.zalvotix.admin.install

/** Grouped bullets. */
class RecordGroup(
    val title: String,
    val line: String,
    val ok: Boolean,
    val info: String? = null,
    val improve: Boolean = true,
    val key: String = "",
    val accepted: Boolean = false,
)
