/*
 * Pretends to apply network specs. Apply records one "up" status per spec with a fixed since
 * value, and status replays that last answer.
 */
package org.zalvotix.admin.demo

import org.zalvotix.admin.platform.NetEngine
import org.zalvotix.admin.vpn.EngineAnswer
import org.zalvotix.admin.vpn.NetSpec
import org.zalvotix.admin.vpn.NetStat

/** Demo [NetEngine]: it never touches a router, and "applying" is always clean. */
class DemoNetEngine(override val kind: String) : NetEngine {
    override fun setupNeeded(): String? = null

    /**
     * Before any apply, status reports success with no networks.
     */
    private var last = EngineAnswer(true)

    override fun apply(nets: List<NetSpec>, upstream: List<String>): EngineAnswer {
        last = EngineAnswer(true, nets = nets.map { NetStat(it.id, true, since = 1_793_960_400_000) })
        return last
    }

    override fun status(): EngineAnswer = last
}
