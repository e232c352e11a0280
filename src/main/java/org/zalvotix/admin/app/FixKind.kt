package org.zalvotix.admin.app

/** A kind of fix, with the text shown while it runs and once it is done. */
enum class FixKind(val doing: String, val done: String) {
    /**
     * Each kind's first string is shown while the fix runs, the second once it is done.
     */
    ENGINE_BLOCKED("Looking at the other VPN app", "The other VPN app is out of the way"),

    ENGINE_ALLOW("Turning the VPN on", "The VPN is on"),

    NET_MISSING("Adding the private network again", "The private network is back"),

    NET_OFF("Switching the private network on", "The private network is switched on"),

    NET_SILENT("Waiting for the private network to answer", "The private network answers"),

    SIGN_IN("Signing in again", "Signed in"),
}
