package org.zalvotix.admin.provider

import org.zalvotix.admin.brand.Brand

/**
 * How ZalvoTix gets into a company, and how much of the work it can do for
 * you.
 */
enum class ProviderLevel(val words: String, val hint: String) {
    /** The company has an API, so ZalvoTix does everything once a key is
     *  connected. */
    FULL(
        "Fully automatic",
        "The company has an API for buying and managing, so ${Brand.name} does everything once a key is connected.",
    ),
    /** No customer API: the user orders on the company's site and the app
     *  connects the machine over SSH. */
    HALF(
        "Half automatic",
        "No customer API. You buy on the company's website and tell ${Brand.name} the address; it does the rest over SSH.",
    ),
    /** No customer API, so ZalvoTix works through the company's own website in
     *  a private window; the user signs in and pays there. */
    WINDOW(
        "Through its website",
        "No customer API, so ${Brand.name} works through the company's own website in a private window. You sign in and pay there yourself; the app does the rest.",
    ),
    /** One company used for one job only (storage, VPN, a DNS host). */
    SINGLE(
        "Single job",
        "Used for one thing (a storage box, a DNS host, a VPN) and nothing else.",
    ),
}
