package org.zalvotix.admin.ui

import org.zalvotix.admin.install.StepMode

// A step mode option: the mode it stands for, the callback that picks it, and whether
// the automatic option is available (true unless stated otherwise).
class WhoSpec(
    val mode: StepMode,
    val onPick: (StepMode) -> Unit,
    val autoAvailable: Boolean = true
)
