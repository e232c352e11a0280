package org.zalvotix.admin.app

/**
 * What one product on the box is doing, for the row that stands in for it: its version, and whether an
 * update to it is waiting.
 */
class ProductInfo(
    val product: Product,
    /** What it is running, exactly as the box reports it. Null when the box did not report one. */
    val version: String?,
    /** Whether the box says a newer version is waiting, or null when it has said nothing yet. */
    val updateWaiting: Boolean?,
) {
    /**
     * The line under the product's name, built only from what the box reported.
     */
    fun line(latest: String? = null): String = when {
        updateWaiting == true -> listOfNotNull(
            version,
            latest?.let { "$it waiting" } ?: "update waiting",
        ).joinToString("")
        version != null && updateWaiting == false -> "$version · up to date"
        version != null -> version
        updateWaiting == false -> "Up to date"
        else -> "Installed"
    }
}
