package org.zalvotix.admin.domains

import org.zalvotix.admin.njalla.NjallaApi
import org.zalvotix.admin.njalla.NjallaFailure
import org.zalvotix.admin.njalla.NjallaOffer
import org.zalvotix.admin.ovh.CheckoutResult

/**
 * Buying a domain from Njalla: paid from the account balance and registered in
 * Njalla's own name, so no owner details are needed. [buy] checks the price and
 * the balance again before registering.
 */
class NjallaDomainShop(private val host: () -> NjallaApi?) : DomainShop {

    override val alwaysPrivate = true
    override val needsOwner = false
    override fun privacy(domain: String) =
        "Njalla is the registrant, so your name and address are not in the public record."
    override fun privacyLine(domain: String) =
        "Registered in Njalla's own name, so your details stay private (included)."

    private fun api() = host() ?: throw DnsException("Njalla is not connected.")

    /**
     * Turns Njalla's failures into DnsException, keeping the code and link; a missing message
     * becomes an empty string.
     */
    private fun <T> run(f: () -> T): T = try {
        f()
    } catch (e: NjallaFailure) {
        throw DnsException(e.message ?: "", e.code, e.link)
    }

    override fun owned(): Set<String> = run { api().domains() }.map { it.name }.toSet()

    /** Looks the name up as typed, then by its first label, and keeps the offer for exactly that name. */
    private fun find(domain: String): NjallaOffer? = run {
        val name = domain.lowercase()
        // For "example.se" the second lookup is for "example"; only an offer named exactly
        // "example.se" is kept.
        api().findDomains(name).firstOrNull { it.name == name }
            ?: api().findDomains(name.substringBefore('.')).firstOrNull { it.name == name }
    }

    override fun search(subsidiary: String, domain: String): DomainOffer {
        val offer = find(domain)
            ?: return DomainOffer(domain, false, null, null, "EUR", "Njalla does not sell that ending.")
        if (!offer.available) {
            return DomainOffer(domain, false, null, null, "EUR", "That name is already taken.")
        }
        val price = offer.price ?: return DomainOffer(
            domain, false, null, null, "EUR", "Njalla gave no price for it, so it can't be bought here.",
        )
        // The same figure for the first year and the renewal.
        return DomainOffer(domain, true, price, price, "EUR")
    }

    /**
     * The owner argument is not used, since Njalla registers in its own name.
     */
    override fun quote(subsidiary: String, domain: String, owner: OwnerDetails): DomainQuote {
        val offer = search(subsidiary, domain)
        if (!offer.orderable) throw DnsException(offer.reason ?: "That name can't be bought.")
        val price = offer.firstYear ?: 0.0
        // An account that can't pay is sent to the payment page before the buy.
        val balance = run { api().balance() }
        // The 1e-9 margin lets a balance equal to the price pass despite floating-point rounding.
        if (1e-9 + balance < price) {
            throw DnsException(NjallaApi.lowBalanceMessage(balance, price), 0, "https://njal.la/settings/")
        }
        return DomainQuote(
            cartId = "njalla:${Math.round(100 * price)}",
            domain = domain,
            currency = "EUR",
            withoutTax = price,
            withTax = price,
            renewal = offer.renewal,
            contracts = listOf("Njalla's terms" to "https://njal.la/terms/"),
        )
    }

    override fun buy(q: DomainQuote): CheckoutResult {
        // An id without a whole-number cent figure, such as one from another shop, stops the buy.
        val pence = q.cartId.substringAfter("njalla:").toIntOrNull()
            ?: throw DnsException("The price is missing. Get the total again.")
        // Check again that the name is still for sale, at the quoted price, and that
        // the balance covers it.
        val offer = find(q.domain)?.takeIf { it.available }
        val price = offer?.price ?: throw DnsException(
            "Njalla no longer offers ${q.domain}. Nothing was charged.",
        )
        // Compared in rounded cents, so drift below half a cent does not count as a price change.
        if (Math.round(100 * price).toInt() != pence) {
            throw DnsException(
                "The price changed to ${NjallaApi.euro(price)}. Get the total again. Nothing was charged.",
            )
        }
        val balance = run { api().balance() }
        if (1e-9 + balance < price) {
            throw DnsException(NjallaApi.lowBalanceMessage(balance, price), 0, "https://njal.la/settings/")
        }
        // A refusal is passed through lowOr before it is shown.
        val id = try {
            api().registerDomain(q.domain, 1)
        } catch (e: NjallaFailure) {
            val shaped = api().lowOr(e, price)
            throw DnsException(shaped.message ?: "", shaped.code, shaped.link)
        }
        return CheckoutResult(id, null)
    }

    /**
     * Nothing is held per quote, so there is nothing to drop.
     */
    override fun discard(q: DomainQuote) {
    }
}
