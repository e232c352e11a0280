package org.zalvotix.admin.domains

/** What the provider serves for one domain: its [rrsets], the [readOnly] ones and [extras]. */
class HostZone(val rrsets: List<RRset>,
    val readOnly: List<RRset> = emptyList(),
    val extras: Map<String, String> = emptyMap(),
)
