package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ClipboardManager
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.provider.ConnectStep

/** Step content: the open-the-right-page chip, and the pasteable settings block. */
@Composable
internal fun connectStepContent(step: ConnectStep, controller: Controller, clip: ClipboardManager) {
    if (step.url != null) ActionChip(step.urlLabel, LpIcons.external, { controller.openUrl(step.url, true) })
    if (step.settings.isNotEmpty()) {
        // The gap is drawn only when the chip above exists, so a settings block on its own starts
        // flush.
        if (step.url != null) VSpace(8)
        InsetPanel { copySettingsContent(step, clip, controller) }
    }
}
