package org.zalvotix.admin.health

import kotlinx.serialization.Serializable

/**
 * An admin "block now": an immediate block that can apply to many servers at once.
 *
 * [servers] lists the explicit targets; [allServers] makes the block apply to
 * every server.
 *
 * [endedAt] is 0 while the block is still in force; once ended it records when.
 * A block is "active" iff it was never ended AND hasn't passed its optional
 * [until] expiry.
 *
 * [clearedOn] tracks which servers have confirmed removal of the block.
 */
@Serializable
data class ManualBlock(
    val id: String,
    /** The blocked address. */
    val address: String,
    val reason: String = "",
    /** Epoch millis the block expires, or null for no fixed end. */
    val until: Long? = null,
    /** Explicit server ids this block applies to. */
    val servers: List<String> = emptyList(),
    /** True = apply to every server. */
    val allServers: Boolean = false,
    val createdBy: String = "",
    val createdAt: Long = 0L,
    /** 0 while still active; epoch millis it was removed otherwise. */
    val endedAt: Long = 0L,
    /** Server ids that have confirmed removal of this block. */
    val clearedOn: List<String> = emptyList(),
) {
    /**
     * Expiry is inclusive: with until = 5000, the block is already inactive at now = 5000. An
     * ended block stays inactive even if until lies in the future.
     */
    fun active(now: Long): Boolean =
        endedAt == 0L && !(until != null && now >= until)

    /** True when the block's fixed duration has run out (regardless of [endedAt]). */
    fun expired(now: Long): Boolean = until != null && now >= until

    /** Seconds until auto-expiry (at least 1), or null when there's no fixed end. */
    fun secondsLeft(now: Long): Long? = until?.let { ((it - now) / 1000).coerceAtLeast(1) }

    /**
     * allServers overrides the servers list. With allServers false and an empty list, the block
     * applies to no server.
     */
    fun appliesTo(serverId: String): Boolean = allServers || serverId in servers
}
