package org.zalvotix.admin.domains

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import org.zalvotix.admin.ovh.CheckoutResult
import org.zalvotix.admin.ovh.Ovh
import org.zalvotix.admin.ovh.OvhApi
import org.zalvotix.admin.ovh.flag
import org.zalvotix.admin.ovh.obj
import org.zalvotix.admin.ovh.str
import org.zalvotix.admin.ovh.text

/**
 * [DomainShop] over OVH, using its cart API to price and order domains.
 *
 * [api] is looked up per call, so a null answer means OVH is not connected at that moment.
 */
class OvhDomainShop(private val api: () -> OvhApi?) : DomainShop {

    private fun requireApi(): OvhApi = api() ?: throw DnsException("OVH is not connected.")

    /**
     * Turn a non-OK reply into an error the screen can show usefully. A `401` means the
     * key is no longer accepted; a `403` means the key was made without the rights to buy
     * domains, so the user is told to reconnect OVH.
     */
    private fun need(reply: OvhApi.Reply, what: String): OvhApi.Reply {
        if (reply.ok) return reply
        throw DnsException(
            when (reply.code) {
                403 -> "Your OVH key was made before domains were added. " +
                    "Open Providers, disconnect OVH and connect it again to allow buying domains."
                401 -> "OVH no longer accepts the key. Reconnect it in Providers."
                else -> "$what: ${reply.message() ?: "OVH answered ${reply.code}"}"
            },
            reply.code
        )
    }

    /**
     * A reply that is not an array gives an empty set. Entries are lowercased and non-text entries
     * are dropped.
     */
    override fun owned(): Set<String> =
        (need(requireApi().call("GET", "/domain"), "OVH would not list your domains").json() as? JsonArray).orEmpty()
            .mapNotNull { (it as? JsonPrimitive)?.contentOrNull?.lowercase() }.toSet()

    /**
     * The price value of the first entry whose label matches one of [labels], tried in
     * order, or null when OVH gave none.
     */
    private fun price(o: JsonObject?, vararg labels: String): Double? {
        val prices = o?.get("prices") as? JsonArray ?: return null
        for (label in labels) {
            val p = prices.asSequence().filterIsInstance<JsonObject>()
                .firstOrNull { it["label"]?.jsonPrimitive?.contentOrNull.equals(label, true) }
                ?: continue
            // Once a label matches, its value is returned even when it is null, so later labels
            // are tried only when no entry carries the earlier label.
            return (p["price"] as? JsonObject)?.get("value")?.jsonPrimitive?.doubleOrNull
        }
        return null
    }

    /**
     * The currency is read from the first price entry, whatever its label.
     */
    private fun currency(o: JsonObject?): String? =
        (((o?.get("prices") as? JsonArray)?.firstOrNull() as? JsonObject)
            ?.get("price") as? JsonObject)?.get("currencyCode")?.jsonPrimitive?.contentOrNull

    /**
     * Ask OVH about one name. The search runs in a cart made here and deleted afterwards.
     */
    override fun search(subsidiary: String, domain: String): DomainOffer {
        val a = requireApi()
        val cart = obj(
            need(a.call("POST", "/order/cart", buildJsonObject {
                put("ovhSubsidiary", subsidiary)
            }), "OVH would not start a search").json()
        )
        // This throws before the try, so nothing is deleted; without an id there is no cart to
        // delete.
        val cartId = cart?.let { str(it, "cartId") } ?: throw DnsException("OVH gave no basket.")
        try {
            val reply = need(
                a.call("GET", "/order/cart/$cartId/domain", query = mapOf("domain" to domain)),
                "OVH would not search"
            )
            // Names compare case-insensitively, and a row without an action counts as a creation
            // offer. When no row fits, the return still passes through the finally and the cart is
            // deleted.
            val row = (reply.json() as? JsonArray).orEmpty().asSequence()
                .filterIsInstance<JsonObject>()
                // Pick the row for this exact name that is offered for creation.
                .firstOrNull {
                    it["domain"]?.jsonPrimitive?.contentOrNull.equals(domain, true) &&
                        (it["action"]?.jsonPrimitive?.contentOrNull ?: "create") == "create"
                }
                ?: return DomainOffer(domain, false, null, null, "EUR", "OVH does not sell this name.")

            // A row without an orderable flag is treated as orderable.
            val orderable = row["orderable"]?.jsonPrimitive?.booleanOrNull ?: true
            val buy = price(row, "PRICE", "CREATE")
            val renew = price(row, "RENEW", "RENEWAL")
            // Being taken is checked before a missing price, so a taken name still reports
            // whatever prices OVH gave.
            return when {
                !orderable -> DomainOffer(
                    domain, false, buy, renew, currency(row) ?: "EUR", "That name is already taken."
                )
                // Without a buying price the renewal is dropped too and the currency falls back to
                // EUR.
                buy == null -> DomainOffer(
                    domain, false, null, null, "EUR",
                    "OVH gave no price for it, so it can't be bought here."
                )
                else -> DomainOffer(domain, true, buy, renew, currency(row) ?: "EUR")
            }
        } finally {
            // A failed delete is swallowed, so it never replaces the offer being returned or the
            // exception already leaving the try.
            runCatching { a.deleteCart(cartId) }
        }
    }

    /**
     * Create the owner contact at OVH and return its path, `/me/contact/<id>`. A non-blank
     * `organisation` makes the legal form a corporation.
     */
    @Throws(DnsException::class)
    private fun contact(o: OwnerDetails): String {
        val reply = requireApi().call("POST", "/me/contact", buildJsonObject {
            put("firstName", o.firstName.trim())
            put("lastName", o.lastName.trim())
            put("email", o.email.trim())
            put("phone", o.phone.trim())
            put("legalForm", if (o.organisation.isBlank()) "individual" else "corporation")
            if (o.organisation.isNotBlank()) put("organisationName", o.organisation.trim())
            putJsonObject("address") {
                put("line1", o.line1.trim()); put("city", o.city.trim())
                put("zip", o.zip.trim()); put("country", o.country.trim().uppercase())
            }
            put("language", "en_GB")
        })
        val id = text(obj(need(reply, "OVH would not save the owner details").json())?.get("id"))
            ?: throw DnsException("OVH gave no contact.")
        return "/me/contact/$id"
    }

    /**
     * The search makes and deletes its own cart, so a quote talks to OVH through two carts.
     */
    override fun quote(subsidiary: String, domain: String, owner: OwnerDetails): DomainQuote {
        val a = requireApi()

        // The renewal price comes from a search; if that fails the quote goes on without it.
        val renewal = runCatching { search(subsidiary, domain).renewal }.getOrNull()

        // Create the contact up front, before the cart exists. If OVH refuses the owner
        // details there is then nothing to throw away.
        val contactPath = contact(owner)

        val cart = obj(
            need(a.call("POST", "/order/cart", buildJsonObject {
                put("ovhSubsidiary", subsidiary)
            }), "OVH would not start an order").json()
        )
        // This throws outside the try, so the cleanup below never runs for a cart without an id.
        val cartId = cart?.let { str(it, "cartId") } ?: throw DnsException("OVH gave no basket.")

        try {
            // The cart is tied to the account before anything is added to it.
            need(a.call("POST", "/order/cart/$cartId/assign"), "OVH would not attach the order to your account")

            val item = obj(
                need(a.call("POST", "/order/cart/$cartId/domain", buildJsonObject {
                    put("domain", domain)
                    // ISO 8601 duration for one year.
                    put("duration", "P1Y")
                }), "OVH would not add that domain").json()
            )
            val itemId = item?.let { str(it, "itemId") } ?: throw DnsException("OVH gave no item.")

            // Point the item at the owner contact.
            need(a.call("POST", "/order/cart/$cartId/item/$itemId/configuration", buildJsonObject {
                put("label", "OWNER_CONTACT")
                put("value", contactPath)
            }), "OVH would not accept the owner details")

            val pricing = a.previewCheckout(cartId)
            return DomainQuote(
                cartId = cartId,
                domain = domain,
                currency = pricing.currency ?: "EUR",
                withoutTax = pricing.withoutTax ?: 0.0,
                withTax = pricing.withTax ?: pricing.withoutTax ?: 0.0,
                renewal = renewal,
                contracts = pricing.contracts
            )
        } catch (e: Exception) {
            // Building the order failed: do not leave a half-finished cart behind.
            a.deleteCart(cartId)
            // Errors that are not DnsException are wrapped so callers see one exception type.
            throw if (e is DnsException) e else DnsException("OVH would not price that: ${e.message}")
        }
    }

    override fun discard(q: DomainQuote) {
        // Does nothing when OVH is not connected.
        api()?.deleteCart(q.cartId)
    }

    override fun buy(q: DomainQuote): CheckoutResult = try {
        requireApi().checkout(q.cartId)
    } catch (e: Ovh.Failure) {
        // A code of zero or less shows as "no answer"; the code is kept on the exception either
        // way.
        throw DnsException("OVH did not take the order (${e.code.takeIf { it > 0 } ?: "no answer"}).", e.code)
    }

    // Endings whose registry makes the owner's details public, so whois hiding cannot apply.
    private val NO_OWO = setOf("us")

    override fun privacyLine(domain: String): String {
        // A name with no dot is used whole as its ending, so "example" gives "example".
        val tld = domain.substringAfterLast('.').lowercase()
        if (tld in NO_OWO) {
            return "This ending cannot hide your name and address: its registry makes them public."
        }
        return "Your name and address stay private (free)."
    }

    override fun privacy(domain: String): String {
        val a = requireApi()

        val info = a.call("GET", "/domain/$domain")
        // Any non-OK reply is read as "not in the account yet" and returned as text, not thrown.
        if (!info.ok) return "The domain is not in your account yet, so privacy could not be switched on. Do it from the domain's page once it appears."
        // A missing flag counts the same as false.
        if (flag(obj(info.json())?.get("owoSupported")) != true) {
            return "OVH does not offer whois hiding for this ending (many hide the owner by default)."
        }

        val r = a.call("POST", "/domain/$domain/owo", buildJsonObject {
            putJsonArray("fields") {
                for (f in listOf("address", "email", "phone", "name", "organisation")) add(f)
            }
        })
        return if (r.ok) "Your details are hidden in the public whois."
               else "OVH would not switch whois hiding on: ${r.message() ?: r.code}."
    }
}
