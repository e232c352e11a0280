/*
 * Shows an info button titled "Which account", its body taken from the info of step.explain(t).
 */
package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import org.zalvotix.admin.install.InstallStep
import org.zalvotix.admin.install.StepCtx

@Composable
internal fun CompanyLinkInfoButton(
    step: InstallStep,
    t: StepCtx,
) {
    InfoButton(
        title = "Which account",
        body = step.explain(t).info,
    )
}
