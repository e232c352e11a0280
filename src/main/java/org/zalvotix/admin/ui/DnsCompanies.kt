package org.zalvotix.admin.ui

import java.util.Locale
import org.zalvotix.admin.provider.ProviderCatalogue
import org.zalvotix.admin.provider.ProviderInfo
import org.zalvotix.admin.provider.ProviderJob

// The DNS provider list, the seller lookups and the option text helpers (the company picker in
// DomainHelpUi.kt builds its rows from them).

/** Built providers that can run DNS: the hosting provider first, then the recommended ones. */
fun dnsCompanies(hostingFirst: String? = null): List<ProviderInfo> =
    ProviderCatalogue.all
        .filter { ProviderJob.DNS in it.jobs && it.built }
        .sortedWith(
            compareByDescending<ProviderInfo> { it.id == hostingFirst }
                .thenByDescending { it.dnsRecommended }
        )

/** A readable name for the registrar; an all-caps name is turned into title case. */
fun sellerName(registrar: String?): String? {
    // A null, empty or blank registrar gives null, so callers fall back to the wording without a
    // seller name.
    val name = registrar?.trim()?.takeIf { it.isNotBlank() } ?: return null
    // A catalogue match gives the catalogue's spelling, whatever case the registrar string used.
    ProviderCatalogue.registrarNamed(name)?.let { return it.name }
    // Mixed-case names are kept as written. Only an all-caps name is recased word by word, so
    // "GANDI SAS" becomes "Gandi Sas".
    if (name.any { it.isLowerCase() }) return name
    return name.lowercase(Locale.ROOT)
        .split(' ')
        .joinToString(" ") { w -> w.replaceFirstChar { it.uppercase(Locale.ROOT) } }
}

/** The registrar's provider entry, only when it can also run the DNS. */
fun sellerCompany(registrar: String?): ProviderInfo? {
    val info = ProviderCatalogue.registrarNamed(registrar) ?: return null
    // A registrar that is not built or cannot run DNS gives null, so no seller row is added.
    return if (dnsCompanies().any { it.id == info.id }) info else null
}

fun dnsOptionTitle(p: ProviderInfo, isSeller: Boolean): String =
    if (isSeller) "Keep it at " + p.name else p.name

fun dnsOptionLine(p: ProviderInfo, isSeller: Boolean): String {
    if (isSeller) {
        // For the seller, this line replaces the provider-specific text below.
        return "Where you bought it \u00b7 " +
            (if (p.automation == "full") "fully automatic" else "a few records you copy across")
    }
    // Without a tagline, the country is shown.
    return when (p.id) {
        "desec" -> "Free DNS run by a German non-profit \u00b7 fully automatic"
        "ovh" -> "If you already use OVH"
        else -> p.tagline ?: p.country
    }
}
