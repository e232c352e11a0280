package org.zalvotix.vault.core

/**
 * The result of a kept operation: its [state], an optional [note], and
 * whether the result was [merged].
 */
class KeptOutcome(
    val state: Kept,
    val note: String? = null,
    val merged: Boolean = false,
)
