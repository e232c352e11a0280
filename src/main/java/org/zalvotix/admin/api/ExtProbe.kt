package org.zalvotix.admin.api

import kotlin.ranges.coerceIn

/**
 * A regular status reading: command → [parse] → [ProbeReading].
 */
class ExtProbe(

    val id: String,
    val command: String,
    val timeoutSec: Int = 10,
    /** Which servers to poll. */
    val appliesTo: (EditionServer) -> Boolean = { true },

    /**
     * Optional cheap reachability test run before [command];
     * null = no precheck.
     */
    val precheck: String? = null,
    /** How long a precheck result is kept, in seconds. */
    val precheckTtlSec: Int = 600,
    /** Turns the command's output into a reading. */
    val parse: (stdout: String) -> ProbeReading,
) {
    // The timeoutSec and precheckTtlSec fields are not checked here; the getters below clamp them.
    // For example, timeoutSec 30 gives limitSec 30 and precheckLimitSec 10.
    init {
        checkId("probe", id)
        // Unlike ExtAction, there is no length or control-character limit, so newlines and tabs
        // pass; only blank text and NUL are refused.
        require(command.isNotBlank() && '\u0000' !in command) { "probe '$id' needs a command" }
        // A null precheck skips this check; a given one must meet the same rule as command.
        precheck?.let { require(it.isNotBlank() && '\u0000' !in it) { "probe '$id' has an empty precheck" } }
    }

    /** Time limit of the precheck: [timeoutSec] clamped to 1–10 s. */
    val precheckLimitSec: Int
        get() = timeoutSec.coerceIn(1, 10)

    /** How long the precheck result is kept: [precheckTtlSec] clamped
     * to 10 s – 24 h. */
    val precheckKeepSec: Int
        get() = precheckTtlSec.coerceIn(10, 86400)

    /** Time limit of the real status call: [timeoutSec] clamped to
     * 1–60 s. */
    val limitSec: Int
        get() = timeoutSec.coerceIn(1, 60)
}
