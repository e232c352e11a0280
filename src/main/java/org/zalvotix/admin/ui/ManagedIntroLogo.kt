package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.provider.ProviderInfo

/**
 * The provider's logo in the intro of a managed domain.
 */
@Composable
private fun ManagedIntroLogo(info: ProviderInfo) {
    // The provider name doubles as the logo's accessibility description.
    ProviderLogo(info.id, 34.dp, description = info.name)
}
