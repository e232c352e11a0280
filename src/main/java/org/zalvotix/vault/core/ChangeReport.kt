/*
 * Per-outcome server counts from one change run, plus a one-line summary.
 */
package org.zalvotix.vault.core

class ChangeReport(val changed: Int, val waiting: Int, val failed: Int) {
    /**
     * Built on each read, e.g. "Changed 2, waiting 1, failed 0".
     */
    val line get() = "Changed $changed, waiting $waiting, failed $failed"
}
