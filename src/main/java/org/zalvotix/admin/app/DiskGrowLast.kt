package org.zalvotix.admin.app

// The last grow the server reports in its status.
class DiskGrowLast(
    val state: String,
    val why: String,
    val mount: String,
    val at: Long,
    val beforeBytes: Long,
    val afterBytes: Long,
) {
    /**
     * A "grown" state with no size increase is not counted as grown.
     */
    val grown: Boolean get() = state == "grown" && afterBytes > beforeBytes
    val words: String get() = DiskGrowCli.words(mount, beforeBytes, afterBytes)
}
