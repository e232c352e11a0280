package org.zalvotix.admin.ui

/**
 * One part of an Access: whether it is [ok], an optional [note] about it,
 * and whether its state is [known] at all.
 */
class AccessPart(
    val key: String,
    val name: String,
    val ok: Boolean,
    val note: String? = null,
    val known: Boolean = true,
)
