package org.zalvotix.vault.ui

/**
 * Decides whether a local process may talk to the browser side of the vault.
 */
object BrowserPeer {

    const val PACKAGE = "librevault"

    const val PROGRAM = "/opt/librevault/bin/librevault"

    const val RELAY = "/opt/librevault/bin/librevault-browser-relay"

    const val ARG = "--native-host"

    /**
     * Whether process [pid] may connect. Every check is made on what [facts]
     * reports about it.
     */
    internal fun allow(pid: Int, ownUid: Int, facts: PeerFacts): Boolean {
        // Each check returns false straight away, so a refused process is not looked at any
        // further.
        if (facts.uid(pid) != ownUid) return false

        // The program has to be one this install put down, and not be traced.
        val exe = facts.exe(pid)
        // Exact string match: only these two paths pass.
        if (exe != PROGRAM && exe != RELAY) return false
        // Any tracer pid other than 0 refuses the process.
        if (facts.tracerPid(pid) != 0) return false

        // Only a process started as the browser's native host, from a root-owned
        // file that belongs to the package.
        if (facts.cmdline(pid)?.contains(ARG) != true) return false
        // exe is already known to be PROGRAM or RELAY at this point.
        if (!facts.rootOwnedOutOfReach(exe)) return false
        if (!facts.ownedByPackage(exe, PACKAGE)) return false

        // Refused when the environment cannot be read or holds a risky variable.
        return facts.envNames(pid)?.any { it in PeerCheck.RISKY_ENV } == false
    }
}
