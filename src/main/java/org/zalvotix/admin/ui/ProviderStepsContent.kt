/*
 * Builds the card that walks the user through getting a provider's key: a title with the step
 * count, each step numbered with its connect content, then optional buttons for the in-app guided
 * page and the provider's own guide.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.provider.ProviderInfo

@Composable
internal fun providerStepsContent(info: ProviderInfo, controller: Controller, clip: ClipboardManager) {
    // With no fields, the title reads "How to add it"; with three steps, the subtitle reads "3
    // steps".
    CardTitle(LpIcons.key, if (info.fields.isEmpty()) "How to add it" else "Get your key", "${info.steps.size} steps") {
        ProviderConnectInfoButton(info)
    }
    // The steps, numbered from 1.
    for ((i, sp) in info.steps.withIndex()) {
        VSpace(12)
        NumberedStep(
            n = "${i + 1}", title = sp.title,
            hint = sp.detail.takeIf { it.isNotBlank() }
        ) { connectStepContent(sp, controller, clip) }
    }
    // The guided page when there is one, and the provider's own guide when it has one.
    if (info.guided != null) {
        VSpace(14)
        PillButton("Open ${info.name} here", LpIcons.external, { controller.openGuidedPage(info) },
            modifier = Modifier.fillMaxWidth(), style = PillStyle.PRIMARY)
    }
    // This link depends only on guideUrl being non-null, so it can appear alongside the guided
    // page button.
    info.guideUrl?.let { guideUrl ->
        VSpace(14)
        ActionChip("${info.name}'s own guide", LpIcons.external, { controller.openUrl(guideUrl, true) })
    }
}
