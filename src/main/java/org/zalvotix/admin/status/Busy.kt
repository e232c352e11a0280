package org.zalvotix.admin.status

/** The CPU history kept per server, and whether it shows a busy stretch rather than a spike. */
object Busy {
    /** How far back the history goes. */
    const val KEEP_MS = 30 * 60_000L

    /** One sample from a status report taken at [now]; the top process names who kept it busy. */
    fun sample(st: ServerStatus, now: Long): CpuSample =
        CpuSample(now, st.cpuPct, st.load1, st.cpus, st.topProcs.firstOrNull()?.cmd)

    /** [history] with [s] added and samples older than [KEEP_MS] dropped. */
    fun keep(history: List<CpuSample>, s: CpuSample): List<CpuSample> =
        (history + s).filter { s.at - it.at <= KEEP_MS }

    /** Busy through the last [windowMs]: the history reaches back that far and every sample inside it is busy. */
    fun sustained(samples: List<CpuSample>, now: Long, windowMs: Long): Boolean {
        if (samples.none { it.at <= now - windowMs }) return false
        val inside = samples.filter { it.at > now - windowMs }
        return inside.isNotEmpty() && inside.all { it.busy }
    }
}
