/*
 * Holds one upgrade plan's code, with an optional product name, monthly price and currency.
 */
package org.zalvotix.admin.ovh

class OvhUpgradeOption(
    val planCode: String,
    val productName: String?,
    val monthly: Double?,
    val currency: String?
)
