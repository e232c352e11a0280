/*
 * Passes id as the logo slug at 36 dp, with the found company's name as its description.
 */
package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.FoundCompany

@Composable
internal fun CompanyLinkProviderLogo(
    id: String,
    found: FoundCompany,
) {
    ProviderLogo(
        slug = id,
        size = 36.dp,
        description = found.name,
    )
}
