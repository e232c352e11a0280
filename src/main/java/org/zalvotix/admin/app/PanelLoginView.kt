package org.zalvotix.admin.app

/** The screen-facing state of the panel login. */
class PanelLoginView(
    val phase: LoginPhase,
    val user: String = "",
    val password: String? = null,
    val kept: Boolean = false,
    val message: String = "",
    val from: String = "",
)
