package org.zalvotix.admin.health

/** Alerts only for new SSH keys and new open ports that are not in the seen set. With no
 *  seen set for a node there is nothing to compare against, so nothing is alerted. */
object SecurityAlerts {
    fun diff(name: String, cur: SecurityDoc, seen: Set<String>?): List<SecurityAlert> {
        seen ?: return emptyList()   // no earlier set: nothing to compare against
        val out = mutableListOf<SecurityAlert>()
        for (k in cur.keysAdded) {
            // These key formats must match those in now(), or every finding alerts again on each
            // diff.
            val key = "k:${k.fingerprint}"
            if (key !in seen) out += SecurityAlert(
                key,
                "A new SSH key on $name",
                "${k.label} (${k.type.removePrefix("ssh-")}) can now log in. " +
                    "If that wasn't you, remove it.",
            )
        }
        for (p in cur.portsNew) {
            val key = "p:${p.proto}/${p.port}"
            if (key !in seen) out += SecurityAlert(
                key,
                "A new port is open on $name",
                "${p.label}${if (p.open) " is open to the internet." else " is open on the server itself."} " +
                    "If you didn't start something there, look.",
            )
        }
        // Alerts come in the order of keysAdded, then portsNew. A finding listed twice in cur and
        // not seen alerts twice.
        return out
    }

    /** Every finding currently present, as keys for the seen set of a later diff. */
    fun now(cur: SecurityDoc): Set<String> =
        cur.keysAdded.map { "k:${it.fingerprint}" }.toSet() +
            cur.portsNew.map { "p:${it.proto}/${it.port}" }.toSet()
}
