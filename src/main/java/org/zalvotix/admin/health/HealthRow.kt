package org.zalvotix.admin.health

/** One row on screen: a chip at a glance and enough line underneath to act on. */
class HealthRow(
    val id: String,
    val title: String,
    val light: Light,
    val detail: String,
    /** Whether this can be restarted, which is not the same as whether it is up. */
    val restart: Boolean = false,
    /** The action that would fix this, if any. */
    val fix: AttentionAction? = null,
    /** Why this row is red, when known. */
    val reason: String? = null,
    /** What this is waiting on, if anything. */
    val waitingFor: String? = null,
    /** How long it has been up, in seconds; the health doc gives no such figure yet, so it stays null. */
    val uptime: Long? = null,
    /** What its containers use; the health doc gives no such figures yet, so it stays null. */
    val stats: ContainerStats? = null,
)
