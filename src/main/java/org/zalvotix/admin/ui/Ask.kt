package org.zalvotix.admin.ui

/**
 * A deferred confirmation: the prompt (title/body/action) and the work to run once it
 * is accepted.
 */
internal class Ask(
    val title: String,
    val body: String,
    val action: String,
    val go: () -> Unit,
)
