package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.domains.DnsException
import org.zalvotix.admin.domains.DomainOffer
import org.zalvotix.admin.domains.DomainQuote
import org.zalvotix.admin.domains.DomainShop
import org.zalvotix.admin.domains.NamecheapDomainShop
import org.zalvotix.admin.domains.NamecheapHost
import org.zalvotix.admin.domains.NjallaDomainShop
import org.zalvotix.admin.domains.OvhDomainShop
import org.zalvotix.admin.domains.OwnerDetails
import org.zalvotix.admin.domains.PorkbunDomainShop
import org.zalvotix.admin.domains.PorkbunHost
import org.zalvotix.admin.domains.Zone
import org.zalvotix.admin.model.DomainOrder
import org.zalvotix.admin.ovh.Money
import org.zalvotix.admin.ovh.OvhCatalogue
import org.zalvotix.admin.provider.Capability
import org.zalvotix.admin.provider.ProviderCatalogue
import org.zalvotix.admin.provider.ProviderInfo

class DomainBuy(
    private val controller: Controller,
    private val hub: DomainsHub,
) {
    var acknowledged by mutableStateOf<String?>(null)

    /** Who sells the domain: one of the domain-selling provider ids. Null
     *  before you pick one. */
    var company by mutableStateOf<String?>(null)

    /** A page the company's last error points to, if any. */
    var errorLink by mutableStateOf<String?>(null)

    /** The name as you typed it. */
    var query by mutableStateOf("")

    /** The OVH subsidiary, seeded from the locale. */
    var subsidiary by mutableStateOf(OvhCatalogue.subsidiaryFor(controller.p.locale))

    var searching by mutableStateOf(false)

    /** The result of the last search. */
    var offer by mutableStateOf<DomainOffer?>(null)

    /** What the last search said. */
    var message by mutableStateOf("")

    val tlds = listOf("", "", "", "", "")

    var tld by mutableStateOf("")

    /** Every name the last set search found. */
    var offers by mutableStateOf<List<DomainOffer>>(emptyList())

    /** The registrant, seeded with the subsidiary when it is a two-letter
     *  country. */
    var owner by mutableStateOf(
        OwnerDetails(country = subsidiary
            .takeIf { it.length == 2 } ?: "")
    )

    /** Hide the owner from WHOIS: on by default. */
    var privacy by mutableStateOf(true)

    var quote by mutableStateOf<DomainQuote?>(null)
    var quoting by mutableStateOf(false)
    var quoteError by mutableStateOf("")

    var phase by mutableStateOf(ApplyPhase.IDLE)
    var buyMessage by mutableStateOf("")
    fun connected(id: String) = id in controller.domains.hostIds()
        .map(ProviderCatalogue::baseId)

    /** Why a name must not be ordered again: an order for it is on record.
     *  Null when the name is free to order. */
    fun blockedBy(domain: String): String? {
        val order = controller.settings.domainOrders.firstOrNull { it.domain == domain }
            ?: return null
        val when_ = UtcStamp.stamp(order.at).take(10)
        return if (order.state == "placed") {
            "You already ordered $domain$when_."
        } else {
            "An order for $domain was started on $when_ and ${Brand.name} never heard back. " +
                "Look in your orders at the company before trying again."
        }
    }

    /** Forget any order on record for the name. */
    fun clearOrderRecord(domain: String) {
        val settings = controller.settings
        controller.updateSettings(settings.copy(domainOrders = settings.domainOrders.filter { it.domain != domain }))
        buyMessage = ""
    }

    val sellers: List<ProviderInfo> get() = ProviderCatalogue.all
        .filter { Capability.REGISTER_DOMAINS in it.capabilities && shopFor(it.id) != null }
        .sortedByDescending { connected(it.id) }

    fun reset() {
        company = null
        acknowledged = null
        offer = null
        message = ""
        quoteError = ""
        phase = ApplyPhase.IDLE
        buyMessage = ""
        errorLink = null
        discard()
    }

    /** Drop the current quote, releasing it at the company. */
    private fun discard() {
        quote?.let { q -> controller.scope.launch { withContext(controller.p.io) { shop.discard(q) } } }
        quote = null
    }

    private val ovhShop = OvhDomainShop { controller.ovh.api() }
    private val pbShop = PorkbunDomainShop { controller.domains.host("porkbun") as? PorkbunHost }
    private val ncShop = NamecheapDomainShop { controller.domains.host("namecheap") as? NamecheapHost }
    private val njShop = NjallaDomainShop { controller.njalla.api() }

    /** The shop by provider id, or null when there is none. */
    fun shopFor(id: String): DomainShop? = when (id) {
        "ovh" -> ovhShop
        "porkbun" -> pbShop
        "namecheap" -> ncShop
        "njalla" -> njShop
        else -> null
    }

    /** The shop of the chosen company, OVH when there is none. */
    val shop: DomainShop get() = company?.let(::shopFor) ?: ovhShop

    val companyName: String get() = company?.let { ProviderCatalogue.byId(it)?.name ?: it } ?: "the company"

    /** Search one whole name at the chosen company. */
    fun search() {
        val d = query.trim().lowercase().removePrefix("").trimEnd(*charArrayOf())
        if (!Zone.validDomain(d)) {
            message = "Type a whole name like example.org."
            return
        }
        company ?: run { message = "Pick a company first."; return }
        if (!connected(company!!)) {
            message = "Connect $companyName first."
            return
        }
        if (searching) return
        discard()
        offer = null
        message = ""
        searching = true
        phase = ApplyPhase.IDLE
        buyMessage = ""
        controller.scope.launch {
            try {
                // Names already in the account are not offered again.
                val have = withContext(controller.p.io) { shop.owned() }
                if (d in have) {
                    message = "$d is already in your $companyName account."
                    return@launch
                }
                offer = withContext(controller.p.io) { shop.search(subsidiary, d) }
            } catch (e: DnsException) {
                message = e.message ?: "$companyName would not search."
            } catch (e: Exception) {
                message = "Couldn't reach $companyName."
            } finally {
                searching = false
            }
        }
    }

    /** Search the base name in the chosen extension and the next ones of the
     *  list, in parallel. Names that fail are left out. */
    fun searchSet(base: String) {
        val label = base.trim().lowercase().removePrefix("")
            .substringBefore('.').trim(*charArrayOf())
        if (label.isBlank() || !Zone.validDomain(label + tld)) {
            message = "Type a name like yourname."
            return
        }
        company ?: run { message = "Pick a company first."; return }
        if (!connected(company!!)) {
            message = "Connect $companyName first."
            return
        }
        if (searching) return
        discard()
        offer = null
        offers = emptyList()
        message = ""
        searching = true
        phase = ApplyPhase.IDLE
        buyMessage = ""
        // The chosen extension first, then the rest of the list, three at most.
        val order = ((listOf(tld) + tlds.filterNot { it == tld }).take(3))
        controller.scope.launch {
            try {
                val taken = withContext(controller.p.io) { shop.owned() }
                val found = order.map { t ->
                    async(controller.p.io) {
                        val name = label + t
                        if (name in taken) null else runCatching { shop.search(subsidiary, name) }.getOrNull()
                    }
                }.mapNotNull { it.await() }
                offers = found
                if (found.isEmpty()) {
                    message = "$companyName would not search. Try again."
                } else {
                    offer = found.firstOrNull { it.orderable }
                }
            } catch (e: Exception) {
                message = "Couldn't reach $companyName."
            } finally {
                searching = false
            }
        }
    }

    /** A card is picked: it becomes the offer, and the quote left over from
     *  the card you looked at before does not follow it. */
    fun pickOffer(o: DomainOffer) {
        if (!o.orderable || o.domain == offer?.domain) return
        discard()
        quoteError = ""
        offer = o
    }

    /** Registrant fields still missing, when the shop needs an owner. */
    fun needed(): List<String> = if (shop.needsOwner) owner.missing() else emptyList()

    fun priceIt() {
        val o = offer ?: return
        if (!o.orderable || quoting) return
        blockedBy(o.domain)?.let { quoteError = it; return }
        val missing = needed()
        if (missing.isNotEmpty()) {
            quoteError = "Fill in: " + missing.joinToString(", ") + "."
            return
        }
        quoteError = ""
        errorLink = null
        quoting = true
        // Re-pricing: the old quote is released first.
        discard()
        controller.scope.launch {
            try {
                quote = withContext(controller.p.io) { shop.quote(subsidiary, o.domain, owner) }
            } catch (e: DnsException) {
                quoteError = e.message ?: "$companyName would not price that."
                errorLink = e.link
            } catch (e: Exception) {
                quoteError = "Couldn't reach $companyName."
            } finally {
                quoting = false
            }
        }
    }

    fun total(q: DomainQuote): String = Money.format(q.withTax, q.currency)

    /** Order the quoted name once it has been typed again to confirm. */
    fun buyNow(typed: String) {
        val q = quote ?: return
        if (phase == ApplyPhase.WORKING || phase == ApplyPhase.DONE) return
        if (!typed.trim().equals(q.domain, ignoreCase = true)) {
            buyMessage = "Type the domain name exactly to confirm."
            return
        }
        blockedBy(q.domain)?.let { buyMessage = it; return }
        phase = ApplyPhase.WORKING
        buyMessage = "Checking your account, then placing the order"
        errorLink = null
        controller.scope.launch {
            try {
                val have = withContext(controller.p.io) { shop.owned() }
                if (q.domain in have) {
                    phase = ApplyPhase.FAILED
                    buyMessage = q.domain + " is already in your " + companyName +
                        " account. Nothing was ordered."
                    return@launch
                }
                // Recorded before ordering, so a lost answer still blocks a
                // second order for the same name.
                val before = controller.settings
                controller.updateSettings(before.copy(domainOrders =
                    before.domainOrders.filter { it.domain != q.domain } +
                        DomainOrder(q.domain, controller.p.now(), "pending", null, total(q))))
                val result = withContext(controller.p.io) { shop.buy(q) }
                val after = controller.settings
                controller.updateSettings(after.copy(domainOrders =
                    after.domainOrders.filter { it.domain != q.domain } +
                        DomainOrder(q.domain, controller.p.now(), "placed", result.orderId, total(q))))
                quote = null
                controller.selectedServer?.takeUnless { it.paired?.isMember == true }?.let { server ->
                    val settings = controller.settings
                    controller.updateSettings(settings.copy(domainServers =
                        settings.domainServers + (q.domain.lowercase() to server.id)))
                }
                val url = result.url
                buyMessage = if (url != null) {
                    "Ordered. Pay it at " + url + "" + companyName + " asks."
                } else {
                    "Ordered. $companyName is registering ${q.domain}; it appears in your list in a few minutes."
                }
                if (privacy) {
                    val said = buyMessage
                    val switched = runCatching { withContext(controller.p.io) { shop.privacy(q.domain) } }
                    buyMessage = said + " " + switched.getOrElse {
                        "Privacy could not be switched on yet: do it from the domain's page."
                    }
                }
                phase = ApplyPhase.DONE
                hub.refresh(true)
            } catch (e: DnsException) {
                phase = ApplyPhase.FAILED
                errorLink = e.link
                buyMessage = if (e.link != null) {
                    // The company wants something done first: the pending
                    // record must not block the next try.
                    runCatching {
                        val settings = controller.settings
                        controller.updateSettings(settings.copy(domainOrders =
                            settings.domainOrders.filterNot { it.domain == q.domain && it.state == "pending" }))
                    }
                    e.message ?: ""
                } else if (e.uncertain) {
                    (e.message ?: "$companyName gave no clear answer, so ${q.domain} may be ordered.") +
                        " Nothing more will be ordered for it until you have looked."
                } else {
                    (e.message ?: "$companyName did not take the order.") +
                        " Look at your orders there before trying again, so you don't order twice."
                }
            } catch (e: Exception) {
                phase = ApplyPhase.FAILED
                buyMessage = "Couldn't reach $companyName." +
                    " Look at your orders there before trying again, so you don't order twice."
            }
        }
    }
}
