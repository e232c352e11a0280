package org.zalvotix.admin.app

/** One screen's worth of the repair flow, which phase it is in and what to say. */
class RepairView(
    val phase: RepairPhase,
    val addresses: List<String> = emptyList(),
    /** What to say. */
    val message: String = "",
)
