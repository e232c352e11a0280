package org.zalvotix.admin.domains

class TemplateResult(
    val edits: List<Edit>,
    /** Advice about the zone that the edits themselves do not carry out. */
    val notes: List<String>,
    /** What the template needed and was not given. */
    val missing: List<String>,
)
