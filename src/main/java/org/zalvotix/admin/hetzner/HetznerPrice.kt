package org.zalvotix.admin.hetzner

/**
 * A Hetzner price in two figures, before and with VAT.
 */
data class HetznerPrice(
    /** Before VAT. */
    val net: Double,
    /** With VAT. */
    val gross: Double,
)
