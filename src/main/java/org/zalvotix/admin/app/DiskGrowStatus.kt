/*
 * Holds one parsed disk status report, which DiskGrowCli.status builds from the JSON; the two
 * getters derive whether a grow is waiting and which stepper mode applies.
 */
package org.zalvotix.admin.app

import org.zalvotix.admin.install.StepMode

// What "system disk status --json" reports.
class DiskGrowStatus(
    val mode: String,
    val state: String,
    val why: String,
    val mount: String,
    val fs: String,
    val unusedBytes: Long,
    val gainBytes: Long,
    val needsPassword: Boolean,
    val steps: List<Pair<String, String>>,
    val backupRecent: Boolean,
    val backupAgeDays: Int,
    val blocker: String,
    val item: Boolean,
    val itemWhy: String,
    val last: DiskGrowLast?,
) {
    /**
     * True only for the exact state "grow"; any other state, blank included, reads as not waiting.
     */
    val waiting: Boolean get() = state == "grow"
    /**
     * A blank or unrecognised mode word maps to AUTO, so "manual" gives MANUAL but "" gives AUTO.
     */
    val stepMode: StepMode get() = DiskGrowCli.stepMode(mode)
}
