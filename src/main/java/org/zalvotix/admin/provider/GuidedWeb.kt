package org.zalvotix.admin.provider

/**
 * A web page the operator is guided through, with the lines to show over it.
 */
class GuidedWeb(
    val url: String,
    val overlay: List<String>,
)
