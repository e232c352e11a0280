package org.zalvotix.admin.api

/**
 * Runs at start: the edition registers into [Extensions], then the brand
 * overrides are applied. The collected warnings are kept in [warnings].
 */
object EditionBoot {

    /** Warnings from the last start. */
    val warnings: MutableList<String> = mutableListOf()

    /**
     * Start this build; [edition] is null when there is none.
     */
    fun start(edition: Edition?) {
        warnings.clear()
        // Both are reset so a repeated start neither piles up warnings nor keeps an earlier
        // edition's registrations.
        Extensions.reset()
        // 1) The edition registers what it ships.
        edition?.let(Extensions::install)
        // 2) The overrides; every name applyBrand returns is unknown to this app.
        for (item in Extensions.applyBrand("", "")) {
            warnings.add("The brand names '$item' in hide= or order=, which this app does not have; it is ignored.")
        }
        // 3) The loader's own warnings.
        warnings.addAll(Extensions.problems)
    }
}
