package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.install.InstallStep
import org.zalvotix.admin.install.StepCtx

/**
 * Bundles every argument for installerScreenContent so the screen can be handed on as one
 * composable object; each call renders with exactly these stored values.
 */
class InstallerScreenLambda7(
    private val controller: Controller,
    private val step: InstallStep,
    private val ctx: StepCtx,
    private val label: String,
    private val icon: ImageVector,
    private val showMain: Boolean,
    private val enabled: Boolean,
    private val busy: Boolean,
    private val onMain: () -> Unit,
    private val stepIndex: Int,
    private val stepCount: Int,
) {
    @Composable
    operator fun invoke() {
        installerScreenContent(controller, step, ctx, label, icon, showMain, enabled, busy, onMain, stepIndex, stepCount)
    }

}
