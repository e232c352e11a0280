package org.zalvotix.admin.app

// The result of an actual grow, from the last "result" event. ok is true for grown
// and nothing (a no-op is not a failure).
class DiskGrowResult(
    val state: String,
    val why: String,
    val mount: String,
    val beforeBytes: Long,
    val afterBytes: Long,
    val failedStep: String,
) {
    /**
     * Every other state, including blank or unknown ones, counts as not ok.
     */
    val ok: Boolean get() = state == "grown" || state == "nothing"
    // Before/after line for the mount.
    val words: String get() = DiskGrowCli.words(mount, beforeBytes, afterBytes)
}
