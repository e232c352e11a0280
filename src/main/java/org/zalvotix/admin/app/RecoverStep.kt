package org.zalvotix.admin.app

/** One step of a recovery run, shown as it happens. */
class RecoverStep(
    val id: String,
    val title: String,
    val detail: String,
    val state: RState,
    /** The action offered for this step, if any. */
    val action: CheckAction? = null,
    /** An optional second action beside `action`. */
    val second: CheckAction? = null,
)
