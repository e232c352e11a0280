package org.zalvotix.admin.health

/**
 * The outcome of reading the server's security report: a parsed report, a failure, or a
 * server whose CLI needs installing or upgrading.
 */
sealed class SecurityRead {
    class Ok(val doc: SecurityDoc) : SecurityRead()

    /** SSH couldn't reach the server, or a current server's answer couldn't be parsed. */
    class Failed(val why: String) : SecurityRead()
    /**
     * installed is false when no CLI was found, true when one answered unreadably.
     */
    class NeedsUpgrade(val installed: Boolean) : SecurityRead()

    companion object {
        fun of(exit: Int, out: String, now: Long, knownVersion: String? = null): SecurityRead {
            // The marker is checked before parsing, so it decides the outcome whatever else the
            // output holds.
            if (out.contains("lp-no-cli")) return NeedsUpgrade(installed = false)
            val doc = SecurityDoc.parse(out, now)
            if (doc != null) return Ok(doc)
            // ssh itself exits with 255 on its own errors; this only applies once parsing has
            // failed, so a readable report is kept.
            if (exit == 255) return Failed("Couldn't reach the server over SSH.")

            // A server known to be current that returns something unreadable is a fault,
            // not a reason to ask the owner to update.
            return if (knownVersion != null && LpCli.atLeast(knownVersion)) Failed("The server's answer wasn't understood.")
            else NeedsUpgrade(installed = true)
        }
    }
}
