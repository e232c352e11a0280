package org.zalvotix.admin.oneapp

/** A person no longer on the member list, with what they left behind. */
class LeftBehind(
    val id: String,
    val username: String,
    val name: String,
    val removedAt: String?,
    val vault: Boolean,
    val keyring: Boolean,
    val wiping: Boolean,
)
