package org.zalvotix.admin.domains

/** One change against a zone. [name] = relative subdomain ("" = apex, "www", "_acme-challenge"). */
data class Edit(val name: String, val type: String, val mode: EditMode,
    val ttl: Int = 3600, val values: List<String> = emptyList(),
    val explicit: Boolean = false,
    val optional: Boolean = false,
    val why: String = "")             // the justification for the change
