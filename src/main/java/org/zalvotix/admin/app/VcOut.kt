package org.zalvotix.admin.app

/** The result of one `lp ...` call: its `exit` code and its printed `out`. The JSON the
 *  CLI printed is the last line starting with `{`. */
class VcOut(
    val exit: Int, val out: String,
    val unreachable: Boolean = false, val refused: Boolean = false, val neverReached: Boolean = false,
    // TRUE when the target is this device, not a remote.
    val onServer: Boolean = false
) {
    /**
     * Trimmed before matching, so indented JSON still counts; null when no line starts with `{`.
     */
    fun json(): String? = out.lineSequence().map { it.trim() }.filter { it.startsWith("{") }.lastOrNull()
    /**
     * Only exit code and reachability decide; refused and neverReached do not affect ok.
     */
    val ok get() = exit == 0 && !unreachable
}
