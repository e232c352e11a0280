/*
 * Shows a step's info button only when its info text is not blank, titled by the explanation's
 * infoTitle or else by the step's title.
 */
package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import org.zalvotix.admin.install.Explain
import org.zalvotix.admin.install.InstallStep

private class StepHeadInfo(
    private val info: String,
    private val explain: Explain,
    private val step: InstallStep,
) {
    @Composable
    operator fun invoke() {
    if (info.isNotBlank()) {
        InfoButton(explain.infoTitle ?: step.title, info, guide = explain.guide)
    }
    }

}
