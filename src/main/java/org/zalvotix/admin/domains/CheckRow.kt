package org.zalvotix.admin.domains

/** One row of a DNS record check: the expected value, its state and what was found. */
class CheckRow(
    val label: String,
    val expected: String,
    val state: CheckState,
    val found: String,
)
