package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import java.util.Locale
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.install.DomainChoice
import org.zalvotix.admin.provider.ProviderCatalogue
import org.zalvotix.admin.provider.ProviderInfo
import org.zalvotix.admin.provider.ProviderJob

// The DNS provider list and seller lookups, the option text helpers, the composable option
// row, and the company picker that builds its rows from those helpers.

/** Built providers that can run DNS: the hosting provider first, then the recommended ones. */
fun dnsCompanies(hostingFirst: String? = null): List<ProviderInfo> =
    ProviderCatalogue.all
        .filter { ProviderJob.DNS in it.jobs && it.built }
        .sortedWith(
            compareByDescending<ProviderInfo> { it.id == hostingFirst }
                .thenByDescending { it.dnsRecommended }
        )

private fun moveNote(id: String): String = when (id) {
    "ovh" -> "OVH adds the zone for you, free, after you confirm. A basket with a price is never ordered."
    "desec" -> "deSEC adds the domain for you, free."
    else -> "Namecheap only answers for domains registered with it, so this is not offered."
}

/** Namecheap only serves DNS for domains it sells, so a move there is never offered. */
private fun canMove(id: String): Boolean = id != "namecheap"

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

@Composable
private fun DnsOptionRow(
    selected: Boolean,
    title: String,
    line: String,
    pills: List<Pair<String, Color>>,
    badge: String?,
    note: String?,
    icon: @Composable () -> Unit,
    onClick: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(Spacing.rowGap)) {
        ChoiceRow(null, title, line, selected, pills, icon = icon, badge = badge, onClick = onClick)
        // The note only shows under the row that is picked.
        if (selected && note != null) {
            PageNote(LpIcons.infoCircle, note)
        }
    }
}

@Composable
fun DnsCompanyPicker(
    c: Controller,
    choice: DomainChoice,
    hostingFirst: String?,
    registrar: String? = null,
) {
    var companies = dnsCompanies(hostingFirst)
    val seller = sellerCompany(registrar)
    val sellerLabel = sellerName(registrar)
    // The seller goes right after the recommended providers.
    if (seller != null) {
        // Each group keeps its order from dnsCompanies. A hosting provider that is not recommended
        // now comes after the seller, not first.
        companies = companies.filter { it.dnsRecommended } + listOf(seller) +
            companies.filter { !it.dnsRecommended && it.id != seller.id }
    }
    // A seller that is also recommended sits in both the recommended group and the seller slot;
    // distinctBy keeps the first, so it stays where the recommended order put it.
    for (p in companies.distinctBy { it.id }) {
        val isSeller = p.id == seller?.id
        val selected = choice.dns == p.id
        val pills = listOfNotNull(
            automationPill(p.automation),
            if (p.mostPrivate) privatePill()
            else if (p.dnsRecommended) "Recommended" to Lp.green
            else null,
        )
        // Only free DNS options get a note. Without a readable seller name, the note says "where
        // you bought it".
        val note = when {
            p.freeDns && sellerLabel != null ->
                "The name stays with $sellerLabel; only its DNS moves. ${Brand.name} fills in every record for you."
            p.freeDns ->
                "The name stays where you bought it; only its DNS moves. ${Brand.name} fills in every record for you."
            else -> null
        }
        DnsOptionRow(
            selected,
            dnsOptionTitle(p, isSeller),
            dnsOptionLine(p, isSeller),
            pills,
            if (isSeller) null else p.country,
            note,
            icon = { ProviderLogo(p.id, 42.dp, p.name) },
            onClick = {
                choice.dns = p.id
                choice.error = ""
                if (!canMove(p.id)) choice.move = false
                // A managed plan at the hosting provider survives picking that provider again.
                if (p.id == c.domains.plans.hostId) {
                    val plan = c.domains.plans.get(choice.domain)
                    // Any other mode, or no plan at all, is cleared here just as for other
                    // providers.
                    if (plan?.mode != "managed") c.domains.plans.clear(choice.domain)
                } else {
                    c.domains.plans.clear(choice.domain)
                }
            },
        )
    }
    DnsOptionRow(
        choice.manual,
        "I'll do it myself",
        Brand.name + " shows the records to copy",
        listOf(automationPill("manual")),
        null,
        null,
        icon = { ProviderLogo("manual", 42.dp, "Manual") },
        onClick = {
            choice.dns = "manual"
            choice.move = false
            choice.error = ""
        },
    )
}
