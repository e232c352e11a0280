/*
 * Wraps CompanyLinkTitle in a row with nothing in the first and last slots.
 */
package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import org.zalvotix.admin.app.FoundCompany

@Composable
internal fun CompanyLinkTitleEntry(
    accounts: List<String>,
    found: FoundCompany,
) {
    RowLayout(
        stacked = false,
        spaceBetween = true,
        {},
        {
            CompanyLinkTitle(
                accounts = accounts,
                found = found,
            )
        },
        {},
    )
}
