package org.zalvotix.admin.platform

import org.zalvotix.admin.vpn.EngineAnswer
import org.zalvotix.admin.vpn.NetSpec

/** Refuses everything: there is no network engine on this platform. */
object NoNetEngine : NetEngine {
    /**
     * "none" makes available false through the interface default.
     */
    override val kind = "none"
    /**
     * Never null, so this device never counts as set up.
     */
    override fun setupNeeded(): String = "LibreVPN is not available for this system yet."
    /**
     * Returns the same message as setupNeeded, so both show one reason.
     */
    override fun apply(nets: List<NetSpec>, upstream: List<String>): EngineAnswer =
        EngineAnswer(ok = false, error = setupNeeded())

    /**
     * Reports ok with no error, so refusal shows only through apply and setupNeeded.
     */
    override fun status(): EngineAnswer = EngineAnswer(ok = true)
}
