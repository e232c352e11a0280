package org.zalvotix.admin.health

/**
 * Turns a [SecurityDoc] into glance tiles and short summary text. The wording surfaces what is
 * new without calling anything *wrong* or *safe*.
 */
object SecurityView {
    /** Failed logins at or above this get the NOTE tint. */
    const val MANY_FAILED = 200

    /** The four glance tiles, in display order. */
    fun tiles(d: SecurityDoc): List<GlanceTile> = listOf(crowdsec(d), failed(d), keys(d), ports(d))

    /**
     * Installed is checked first, so a missing install never reads as merely stopped.
     */
    fun crowdsec(d: SecurityDoc): GlanceTile = when {
        !d.csInstalled ->
            GlanceTile("crowdsec", "Off", "CrowdSec", "Not installed on this server", Tint.NOTE)
        !d.csRunning ->
            GlanceTile("crowdsec", "Stopped", "CrowdSec", "It is not protecting this server right now", Tint.LOOK)
        else -> GlanceTile(
            "crowdsec", "${d.csDecisions}", "Blocked",
            if (d.csAlerts24h == 1) "1 alert in 24 hours" else "${d.csAlerts24h} alerts in 24 hours",
            Tint.CALM)
    }

    fun failed(d: SecurityDoc): GlanceTile = when {
        !d.failedAvailable -> GlanceTile(
            "failed", "?", "Failed logins",
            when {
                // Only a reason starting "No log" means an unreadable log; any other reason, or
                // none, is shown as needing an update.
                d.failedReason?.startsWith("No log") == true -> "The login log can't be read"
                else -> "Needs a server update to be read"
            },
            Tint.NOTE)
        d.failedCount == 0 ->
            GlanceTile("failed", "0", "Failed logins", "None in 24 hours", Tint.CALM)
        else -> GlanceTile(
            "failed", "${d.failedCount}", "Failed logins",
            if (d.failedByIp.size == 1) "From 1 address" else "From ${d.failedByIp.size} addresses",
            if (d.failedCount >= MANY_FAILED) Tint.NOTE else Tint.CALM)
    }

    fun keys(d: SecurityDoc): GlanceTile = when {
        // With no baseline and no additions there is nothing to compare yet.
        d.baselineSavedMs == null && d.keysAdded.isEmpty() ->
            GlanceTile("keys", "0", "New SSH keys", "Looking from now on", Tint.CALM)
        // Removed keys alone stay CALM; only additions get LOOK.
        d.keysAdded.isEmpty() -> GlanceTile(
            "keys", "0", "New SSH keys",
            if (d.keysRemoved.isEmpty()) "Same as last accepted" else "${d.keysRemoved.size} gone since",
            Tint.CALM)
        else -> GlanceTile(
            "keys", "${d.keysAdded.size}", "New SSH keys",
            // The labels of the new keys.
            d.keysAdded.joinToString(", ") { it.label },
            Tint.LOOK)
    }

    fun ports(d: SecurityDoc): GlanceTile = when {
        d.portsNew.isEmpty() ->
            GlanceTile("ports", "0", "New ports", "${d.portsTotal} listening, none new", Tint.CALM)
        else -> GlanceTile(
            "ports", "${d.portsNew.size}", "New ports",
            // The labels of the new ports.
            d.portsNew.joinToString(", ") { it.label },
            Tint.LOOK)
    }

    /** A short summary of new keys and new ports, joined with a middle dot; empty if none. */
    fun changeWords(d: SecurityDoc): String {
        val newKeys = d.keysAdded
        // Ports are deduplicated by number, so 22/tcp and 22/udp read as "New port 22".
        val newPorts = d.portsNew.map { it.port }.distinct()
        return buildList {
            when (newKeys.size) {
                0 -> Unit
                // Long labels are cut to 28 characters to keep the summary short.
                1 -> add("New key: ${newKeys[0].label.take(28)}")
                else -> add("${newKeys.size} new keys")
            }
            when (newPorts.size) {
                0 -> Unit
                1 -> add("New port ${newPorts[0]}")
                2 -> add("New ports ${newPorts[0]} and ${newPorts[1]}")
                else -> add("${newPorts.size} new ports")
            }
        }.joinToString(" · ")
    }

    /** True when a new key or port arrived, or CrowdSec is installed but not running. */
    fun needsLook(d: SecurityDoc): Boolean = d.changes > 0 || (d.csInstalled && !d.csRunning)
}
