package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.provider.ProviderInfo

/**
 * Leading part of the connect screen's header row: the provider's logo,
 * shown for every provider except "any-vps".
 */
@Composable
internal fun RowScope.ProviderConnectHeaderItem(info: ProviderInfo, providerId: String) {
    // "any-vps" shows no logo, and the spacer goes with the logo so no gap is left. The check uses
    // info.id, but the logo is drawn from providerId.
    if (info.id != "any-vps") {
        ProviderLogo(providerId, 36.dp, info.name)
        Spacer(Modifier.width(12.dp))
    }
}
