@file:JvmName("StepsKt")

package org.zalvotix.admin.install

import kotlinx.coroutines.delay

/** A Keep it as it is choice that nothing is written for. */
val KEEP = StepChoice("keep", "Keep it as it is", "Nothing changes.", default = true)

/** Waits while [busy] holds, polling every 20 ms up to [limitMs]; true when it stopped being busy. */
internal suspend fun waitWhile(limitMs: Long = 60_000, busy: () -> Boolean): Boolean {
    var waited = 0L
    // Only the delays count toward limitMs; time spent inside busy() is extra.
    while (busy() && waited < limitMs) {
        delay(20)
        waited += 20
    }
    // Checked again here, so a timeout still returns true if busy has just cleared.
    return !busy()
}

/** True when the server a step is on is one of the backup servers. */
fun isBackupServer(x: StepCtx): Boolean =
    x.server?.let { x.c.backupServers.isBackupServer(it) } == true
