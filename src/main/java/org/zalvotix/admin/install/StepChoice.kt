package org.zalvotix.admin.install

/**
 *  One choice a step offers, with the [values] that go with it.
 */
data class StepChoice(
    val id: String,
    val label: String,
    val hint: String = "",
    val default: Boolean = false,
    val values: Map<String, String> = emptyMap(),
)
