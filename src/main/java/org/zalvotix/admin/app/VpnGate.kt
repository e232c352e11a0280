package org.zalvotix.admin.app

/** Decides whether the VPN step gates the app, a wizard step or a vault install. */
object VpnGate {
    /** The typed phrase that lets you skip the VPN step for now. An exact phrase,
     *  never a switch. */
    const val SKIP_PHRASE = "skip LibreVPN"

    /** What is missing while there is no way in yet. */
    val without = listOf(
        "No private way in to your servers",
        "Invites can't connect this device"
    )

    enum class State {
        /** No VPN is needed. */
        NOT_NEEDED,
        /** The VPN is installed and allowed. */
        OK,
        /** The VPN is installed but not allowed yet. */
        ALLOW,
        /** The VPN is needed but not installed. */
        GATED,
        /** The VPN step was skipped with the phrase. */
        SKIPPED
    }

    /**
     * Order matters: an installed, allowed VPN is OK even when skipped, and a skip hides ALLOW.
     * Needed, installed, skipped, not allowed gives SKIPPED.
     */
    fun state(needed: Boolean, installed: Boolean, skipped: Boolean, allowed: Boolean = true): State {
        return when {
            !needed -> State.NOT_NEEDED
            installed && allowed -> State.OK
            skipped -> State.SKIPPED
            // Reached only when installed, not allowed and not skipped.
            installed -> State.ALLOW
            else -> State.GATED
        }
    }

    /** TRUE when this state blocks the app. */
    fun blocksApp(s: State) = s == State.GATED || s == State.ALLOW

    /** TRUE when this state blocks a step; unlike [blocksApp], a skip blocks too. */
    fun blocksStep(s: State) = s == State.GATED || s == State.ALLOW || s == State.SKIPPED

    /** Ignores surrounding whitespace and case. */
    fun phraseOk(typed: String) =
        typed.trim().equals(SKIP_PHRASE, ignoreCase = true)

    /** Server-/vault-touching installs need the VPN installed first. */
    fun vaultBlocks(needed: Boolean, installed: Boolean) = needed && !installed
}
