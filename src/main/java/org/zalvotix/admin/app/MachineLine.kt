package org.zalvotix.admin.app

/** One line of the `lp check` report. */
class MachineLine(
    val id: String,
    val group: String,
    val status: String,
    val title: String,
    val message: String,
    val fix: String,
) {
    /**
     * Exact, case-sensitive match. Any other status is neither fail nor warn.
     */
    val fail get() = status == "fail"
    val warn get() = status == "warn"
}
