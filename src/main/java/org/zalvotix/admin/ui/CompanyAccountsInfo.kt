/*
 * Holds a composable lambda that shows an InfoButton about turning on two-step sign-in for company
 * accounts.
 */
package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import org.zalvotix.admin.brand.Brand

/**
 * Brand.name is read each time the lambda runs, because the string template sits inside its body.
 */
internal val companyAccountsInfo: @Composable (() -> Unit) = {
            InfoButton(
                "Company accounts",
                "Two-step sign-in on each company's own account stops a leaked password from opening your servers, domains and money. Open its page, turn it on there, then tick It's on. ${Brand.name} can't see inside a company's account, so this is your own confirmation."
            )
        }
