package org.zalvotix.admin.status

/**
 * A server's monitoring snapshot. Every field is nullable or defaulted so that a
 * partial or empty report still yields a status.
 */
data class ServerStatus(
    val hostname: String? = null,
    val uptimeSec: Long? = null,
    val load1: Double? = null,
    val load5: Double? = null,
    val load15: Double? = null,
    val cpus: Int? = null,
    val memTotalKb: Long? = null,
    val memAvailKb: Long? = null,
    val swapTotalKb: Long? = null,
    val swapFreeKb: Long? = null,
    val disks: List<DiskUse> = emptyList(),
    val rebootRequired: Boolean = false,
    val rebootPkgs: String? = null,
    val updates: Int? = null,
    val docker: DockerCounts? = null,
    val lp: LpState? = null,
    val apps: List<String>? = null,
    val cpuPct: Int? = null,
    val cpuIowaitPct: Int? = null,
    val cpuStealPct: Int? = null,
    val topProcs: List<TopProc> = emptyList(),
    val publicV4: String? = null,
    val publicV6: String? = null,
    val os: String? = null,
    val takenAt: Long = 0L,
) {
    /** Fullest mount, or `null` when no disks are reported. */
    val worstDisk: DiskUse? get() = disks.maxByOrNull { it.pct }

    /** Memory in use (0..100), derived from total and available memory; `null` when either is unknown. */
    val memUsedPct: Int?
        get() {
            // A zero or negative total counts as unknown, which also keeps the division below from
            // dividing by zero.
            val t = memTotalKb?.takeIf { it > 0 } ?: return null
            val a = memAvailKb ?: return null
            // Integer division truncates the available share, so usage rounds up: 2999 of 8000 KB
            // available gives 37, so 63% used. The clamp covers available exceeding total.
            return (100 - a * 100 / t).toInt().coerceIn(0, 100)
        }

    /**
     * Swap in use (0..100); null when swap is absent (total 0) or either figure is unknown.
     */
    val swapUsedPct: Int?
        get() {
            val t = swapTotalKb?.takeIf { it > 0 } ?: return null
            val f = swapFreeKb ?: return null
            return (100 - f * 100 / t).toInt().coerceIn(0, 100)
        }

    /**
     * A missing lp state does not count as a restart request.
     */
    val restartNeeded: Boolean get() = rebootRequired || lp?.restartNeeded == true

    /** Why a reboot is pending, derived from the packages that requested it. */
    val restartReason: String? get() = RestartWhy.of(rebootPkgs)

    /** Number of unhealthy containers — 0 when there are no container counts. */
    val unhealthy: Int get() = docker?.unhealthy ?: 0

    /** True when the fullest mount is at or above [DISK_ALERT_PCT]. */
    val diskFull: Boolean get() = (worstDisk?.pct ?: 0) >= DISK_ALERT_PCT

    /** Short messages about what needs attention right now; empty when nothing does. */
    fun attention(): List<String> = buildList {
        // diskFull is true only when worstDisk is non-null, because the null fallback of 0 stays
        // below DISK_ALERT_PCT.
        if (diskFull) add("Disk ${worstDisk!!.pct}% full")
        if (restartNeeded) add("Restart needed")
        if (unhealthy > 0) add("${if (unhealthy == 1) "1 container" else "$unhealthy containers"} unhealthy")
    }

    companion object {
        const val DISK_ALERT_PCT = 90
    }
}
