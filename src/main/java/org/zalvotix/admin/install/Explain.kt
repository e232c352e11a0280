package org.zalvotix.admin.install

/**
 * What is asked in front of a step.
 */
data class Explain(
    val question: String,
    val body: String,
    val choices: List<StepChoice> = emptyList(),
    val info: String = "",
    val later: Boolean = false,
    val guide: String? = null,
    val infoTitle: String? = null,
    val doneTitle: String? = null,
)
