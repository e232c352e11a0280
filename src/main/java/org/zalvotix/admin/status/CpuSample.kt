package org.zalvotix.admin.status

/** One history sample: the box's own `top` figure and its 1-minute load,
 *  with when it was taken. */
data class CpuSample(val at: Long, val pct: Int?, val load1: Double?, val cpus: Int?, val top: String?) {
    // Busy if `top` is high, or 1‑min load has reached the core count.
    val busy: Boolean
        get() = (pct != null && pct >= 85) || (load1 != null && cpus != null && cpus > 0 && load1 >= cpus)
}
