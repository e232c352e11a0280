package org.zalvotix.admin.app

import org.zalvotix.admin.domains.DnsEngine
import org.zalvotix.admin.domains.Plan
import org.zalvotix.admin.domains.ZoneBackup

/** Plan for restoring a domain's zone from a backup. */
internal class RestorePlanPreview(
    private val engine: DnsEngine,
    private val d: String,
    private val backup: ZoneBackup,
) {
    /**
     * The same backup object is handed to previewRestore on every call made.
     */
    suspend operator fun invoke(): Plan = engine.previewRestore(d, backup)
}
