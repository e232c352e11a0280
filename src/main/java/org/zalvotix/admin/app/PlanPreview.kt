package org.zalvotix.admin.app

import org.zalvotix.admin.domains.DnsEngine
import org.zalvotix.admin.domains.Edit
import org.zalvotix.admin.domains.Plan

/** Preview the plan for applying edits to one domain's zone. */
internal class PlanPreview(
    private val engine: DnsEngine,
    private val d: String,
    private val edits: List<Edit>,
) {
    /**
     * Asks the engine only for a preview; the edits list is passed as given.
     */
    suspend operator fun invoke(): Plan = engine.preview(d, edits)
}
