package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.provider.ProviderInfo

/**
 * The logo square for the managed-DNS guide.
 */
@Composable
fun GuideBlockLogo(provider: ProviderInfo) {
    // The provider name doubles as the logo's accessibility description.
    ProviderLogo(provider.id,
        size = 34.dp, description = provider.name)
}
