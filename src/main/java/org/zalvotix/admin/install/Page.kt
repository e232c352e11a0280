package org.zalvotix.admin.install

/**
 * One page of the flow. [step] is the id of the step shown on it, if any.
 */
class Page(
    val id: String,
    val title: String,
    val step: String? = null,
    val skipWhenDone: Boolean = false,
    // Name of the group the page is listed under.
    val group: String = "Server",
)
