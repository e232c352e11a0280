/*
 * Draws the outlined "Skip for now" button only when canSkip is true, and tapping it passes the
 * controller, step and context to skipStep. While busy, the button is disabled rather than hidden,
 * so the footer keeps its layout.
 */
package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.install.InstallStep
import org.zalvotix.admin.install.StepCtx

internal class StepFooterSkipButton(
    private val canSkip: Boolean,
    private val controller: Controller,
    private val step: InstallStep,
    private val ctx: StepCtx,
    private val busy: Boolean,
) {
    @Composable
    fun Content(m: Modifier) {
    if (canSkip) {
        PillButton("Skip for now", LpIcons.Skip, { skipStep(controller, step, ctx) },
            m, PillStyle.OUTLINED, enabled = !busy)
    }
    }

}
