/*
 * Semibold heading whose wording turns on whether accounts is empty.
 */
package org.zalvotix.admin.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import org.zalvotix.admin.app.FoundCompany

@Composable
internal fun CompanyLinkTitle(
    accounts: List<String>,
    found: FoundCompany,
) {
    Text(
        if (accounts.isEmpty()) "Add your ${found.name} login" else "Add another ${found.name} account",
        style = MaterialTheme.typography.bodyLarge.copy(
            color = Lp.strong,
            fontWeight = FontWeight.SemiBold,
        ),
    )
}
