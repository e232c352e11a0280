/*
 * Renders the providers' display name for key k as semibold bodyLarge text.
 */
package org.zalvotix.admin.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import org.zalvotix.admin.app.Controller

@Composable
internal fun CompanyLinkDisplayName(
    c: Controller,
    k: String,
) {
    Text(
        text = c.providers.displayName(k),
        style = MaterialTheme.typography.bodyLarge.copy(
            color = Lp.strong,
            fontWeight = FontWeight.SemiBold,
        ),
    )
}
