/*
 * Turns a parsed RevokeDoc into display rows and one summary state; state ranks the dry-run cases
 * before the live result's ok and found flags.
 */
package org.zalvotix.admin.health

object RevokeView {
    /** One row for the SSH key side and, when requested, one for the VPN side. Rows
     *  without a VPN name fall back to the device name. */
    fun lines(d: RevokeDoc, device: String): List<RevokeLine> = buildList {
        // Actions other than remove or refused, including the default none, read as no key; a
        // removed key with keysAfter 3 gets ". 3 left." appended.
        when (d.keyAction) {
            "remove" -> add(RevokeLine("key",
                if (d.keyRemoved) "SSH key removed" + (d.keysAfter?.let { ". $it left." } ?: "")
                else "SSH key will be removed" + (d.keysAfter?.let { ". $it will be left." } ?: "")))
            "refused" -> add(RevokeLine("key",
                if (d.keyRefused == "last_key") "SSH key stays: it is the last one that can log in"
                else "SSH key stays: the server refused", bad = true))
            else -> add(RevokeLine("key", "No SSH key of $device is on this server"))
        }
        // vpnError outranks found and removed, so a failed removal always shows as bad.
        if (d.vpnRequested) when {
            d.vpnError != null -> add(RevokeLine("vpn", "VPN device not removed: ${d.vpnError}", bad = true))
            d.vpnFound && d.vpnRemoved -> add(RevokeLine("vpn", "VPN device ${d.vpnName ?: device} removed"))
            d.vpnFound -> add(RevokeLine("vpn", "VPN device ${d.vpnName ?: device} will be removed"))
            else -> add(RevokeLine("vpn", "No VPN device of $device is on this server"))
        }
    }

    fun state(d: RevokeDoc): RevokeState {
        val anyFound = d.keyFound || d.vpnFound
        return when {
            // A refused key gives REFUSED here only when no VPN peer was found; a found peer whose
            // action is remove gives WILL_REMOVE next.
            d.dryRun && d.keyAction == "refused" && !d.vpnFound -> RevokeState.REFUSED
            d.dryRun && (d.keyAction == "remove" || d.vpnAction == "remove") -> RevokeState.WILL_REMOVE
            d.dryRun && d.keyAction == "refused" -> RevokeState.REFUSED
            d.dryRun -> RevokeState.NOTHING
            // Live run: failure comes first, then DONE when either side was found, removed or not.
            !d.ok -> RevokeState.FAILED
            anyFound -> RevokeState.DONE
            else -> RevokeState.NOTHING
        }
    }
}
