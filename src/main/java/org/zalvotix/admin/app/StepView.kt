package org.zalvotix.admin.app

import org.zalvotix.admin.install.StepMode

/** The view the screen draws: a step, its state, its mode, its line of text, and its number. */
class StepView(
    val step: MoveStep,
    val state: ProcState,
    val mode: StepMode,
    val line: String,
    val number: Int,
)
