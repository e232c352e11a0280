package org.zalvotix.admin.provider

/**
 * One step in getting a key out of a provider's portal.
 */
class ConnectStep(
    val title: String,
    val detail: String = "",
    val url: String? = null,
    val urlLabel: String = "Open the page",
    /** Pairs of strings that go with the step. */
    val settings: List<Pair<String, String>> = emptyList(),
    val kind: String? = null,
    /** The chip's label. */
    val chip: String = "Open",
)
