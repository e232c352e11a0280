package org.zalvotix.admin.alphavps

/** What a plan's order form offers: the systems, the locations, the billing cycles and whether it asks for a hostname. */
data class OrderForm(
    val oses: List<AvOption>,
    val locations: List<AvLocation>,
    val cycles: List<String>,
    val hostname: Boolean,
) {
    /** The Debian the form offers, or null when it offers none. */
    val debian: AvOption? get() = oses.firstOrNull { it.label.contains("Debian", ignoreCase = true) }
}
