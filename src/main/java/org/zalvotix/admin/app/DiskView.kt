package org.zalvotix.admin.app

/** The Disk screen's state: where the device stands and what can be
 *  swept. */
class DiskView(
    val phase: DiskPhase,
    val usage: DiskUsage? = null,
    /** Items that are safe to clean. */
    val safe: List<CleanItem> = emptyList(),
    /** What is actually big, shown for information. */
    val bigger: List<BiggerItem> = emptyList(),
    val message: String = "",
) {
    val safeBytes: Long get() = safe.sumOf { it.bytes }
}
