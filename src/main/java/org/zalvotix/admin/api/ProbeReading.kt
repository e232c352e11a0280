package org.zalvotix.admin.api

/**
 * What [ExtProbe.read] hands back: plain facts, chips to show, and
 * notices.
 */
class ProbeReading(
    val facts: Map<String, String> = emptyMap(),
    val chips: List<ExtChip> = emptyList(),
    val notices: List<String> = emptyList(),
)
