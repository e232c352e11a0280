/*
 * Models four kinds of app link (Invite, Pair, Join and Backup) that share a server id, name,
 * optional expiry, addresses and pins. They differ only in their secret: Join has a token and the
 * others a code. expired() tests the expiry in seconds against a clock in milliseconds.
 */
package org.zalvotix.admin.oneapp

sealed class AppLink {
    abstract val serverId: String?
    abstract val name: String
    abstract val expires: Long?
    abstract val addresses: List<String>
    abstract val pins: Map<String, String>

    class Invite(
        override val serverId: String?,
        override val name:     String,
        val code:     String,
        override val expires:  Long?,
        override val addresses:List<String>,
        override val pins:     Map<String, String>,
    ) : AppLink()

    class Pair(
        override val serverId: String?,
        override val name:     String,
        val code:     String,
        override val expires:  Long?,
        override val addresses:List<String>,
        override val pins:     Map<String, String>,
    ) : AppLink()

    class Join(
        override val serverId: String?,
        override val name:     String,
        val token:    String,
        override val expires:  Long?,
        override val addresses:List<String>,
        override val pins:     Map<String, String>,
    ) : AppLink()

    class Backup(
        override val serverId: String?,
        override val name:     String,
        val code:     String,
        override val expires:  Long?,
        override val addresses:List<String>,
        override val pins:     Map<String, String>,
    ) : AppLink()

    /** expires je v sekundách, nowMs v milisekundách. */
    fun expired(nowMs: Long): Boolean {
        // Copied to a local because an abstract property can't be smart-cast to non-null.
        val expires = expires
        // A null expiry never expires. With expires = 100, the cutoff is 100000 ms, so nowMs =
        // 100000 gives false and 100001 gives true.
        return expires != null && expires * 1000 < nowMs
    }
}
