package org.zalvotix.admin.ui

import org.zalvotix.admin.install.InstallStep
import org.zalvotix.admin.install.StepStatus

/**
 * The setup ledger: the install steps grouped by state, plus pending updates and check results.
 */
class SetupSummary(
    /** Things that need the owner. */
    val attention: List<Pair<InstallStep, StepStatus>>,
    val todo: List<Pair<InstallStep, StepStatus>>,
    val optional: List<Pair<InstallStep, StepStatus>>,
    val done: List<Pair<InstallStep, StepStatus>>,
    val updates: List<String>,
    /** Check results that need attention. */
    val checks: List<String> = emptyList(),
    /** What is checking right now. */
    val checking: List<Pair<InstallStep, StepStatus>> = emptyList(),
    /** Installs that hit an error instead of finishing. */
    val couldnt: List<Pair<InstallStep, StepStatus>> = emptyList(),
) {
    // pending updates count once, however many there are
    val needAttention: Int get() = attention.size + (if (updates.isNotEmpty()) 1 else 0) + checks.size
    /**
     * Optional, done, checking and couldnt steps never make the setup unfinished; e.g. 2
     * attention, 5 updates and 1 check give needAttention 2+1+1=4.
     */
    val unfinished: Boolean get() = needAttention > 0 || todo.isNotEmpty()
}
