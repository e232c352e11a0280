/*
 * Shows an info button explaining, with the brand and provider names, why a key is requested
 * instead of a website password.
 */
package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.provider.ProviderInfo

/**
 * The "Why a key?" explainer button.
 */
@Composable
internal fun ProviderConnectInfoButton(info: ProviderInfo) {
    InfoButton(
        title = "Why a key?",
        body =
            "A key lets ${Brand.name} ask ${info.name} a question without your website password, " +
                "which ${Brand.name} never asks for. You can delete the key on ${info.name}'s site at any time."
    )
}
