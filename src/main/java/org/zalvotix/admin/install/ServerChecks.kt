package org.zalvotix.admin.install

/** The checks for a server you already have. */
object ServerChecks {
    val all: List<InstallStep> = listOf(
        LpReadyStep,
        UnlockSavedStep,
        VpnSavedStep,
        KeyHygieneStep,
        DnsRecordsStep,
    )

    /**
     * Keeps the order of all. Each status already has skips applied.
     */
    fun listFor(x: StepCtx): List<Pair<InstallStep, StepStatus>> =
        all.filter { it.applies(x) }.map { it to it.detect(x) }
}
