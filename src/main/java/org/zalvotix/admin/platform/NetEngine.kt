package org.zalvotix.admin.platform

import org.zalvotix.admin.vpn.EngineAnswer
import org.zalvotix.admin.vpn.NetInfo
import org.zalvotix.admin.vpn.NetSpec

/**
 * The device network capability boundary: each platform supplies its own
 * engine for bringing up a device VPN.
 */
interface NetEngine {
    /** "android" | "none" — a platform that has not implemented the engine yet. */
    val kind: String
    /**
     * Derived only from kind, so any kind other than "none" counts as available.
     */
    val available: Boolean get() = kind != "none"

    /** The engine's current state. */
    fun status(): EngineAnswer

    /** True where LAN entries get one device route per subnet. */
    val lanByRoutes: Boolean get() = kind == "android"

    /** Apply [nets], with [upstream] as extra input. */
    fun apply(nets: List<NetSpec>, upstream: List<String> = emptyList()): EngineAnswer

    /** Per-access state from the VPN. */
    fun describe(info: Map<String, NetInfo>) {}

    /** Bring the given accesses up. */
    fun switchOn(ids: Set<String>) {}

    /** Hand over to the Partner app. False where the platform has no handoff. */
    fun openPartner(allow: Boolean): Boolean = false

    /** Whether a Partner app is installed. */
    fun partner(): PartnerState = PartnerState.NONE

    /**
     * Is a one-time OS grant still missing, and what would pressing give it?
     * Null once the device needs no further setup.
     */
    fun setupNeeded(): String?

    /** Walk the user through the grant, then [then] with whether it now stands. */
    fun requestSetup(then: (Boolean) -> Unit) = then(false)
}
