/*
 * One account row: provider logo, display name for k, and a radio that is marked when pick equals
 * k.
 */
package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.FoundCompany

@Composable
internal fun CompanyLinkEntry(
    id: String,
    found: FoundCompany,
    c: Controller,
    k: String,
    pick: MutableState<String?>,
) {
    RowLayout(
        stacked = false,
        spaceBetween = true,
        {
            CompanyLinkProviderLogo(
                id = id,
                found = found,
            )
        },
        {
            CompanyLinkDisplayName(
                c = c,
                k = k,
            )
        },
        { CompanyLinkRadio(k = k, pick = pick) },
    )
}
