/*
 * Adapts a Contabo API client to the HostingProvider contract. Plans come from a fixed catalogue
 * dated by the platform clock, and servers are mapped from API instances with readable state
 * words. Buying, rescue and reinstall each register the given public key as an SSH secret before
 * acting, and buying and reinstall use the first Debian image the API lists. A missing client, key
 * or Debian image ends in HostFailure with code 0. Reinstall then polls the instance through the
 * platform's sleep until it runs with an address or the wait budget is spent.
 */
package org.zalvotix.admin.provider

import org.zalvotix.admin.contabo.ContaboApi
import org.zalvotix.admin.contabo.ContaboCatalogue
import org.zalvotix.admin.model.ProviderType
import org.zalvotix.admin.ovh.Catalogue
import org.zalvotix.admin.ovh.Place
import org.zalvotix.admin.ovh.Plan
import org.zalvotix.admin.platform.Platform

/**
 * Contabo as a hosting provider.
 *
 * Contabo cannot price an order in advance, so the quote is its list price
 * for a one-month contract, before VAT and any discount, and says so.
 */
class ContaboProvider(
    private val p: Platform,
    private val api: () -> ContaboApi?,
) : HostingProvider {

    override val type = ProviderType.CONTABO
    override val name = "Contabo"
    override val signUpUrl = "https://contabo.com/en/vps/"

    override val creditHint =
        "Contabo sometimes runs offers for new customers. Check its price page before you buy."

    /** Contabo does not e-mail a rescue password. */
    override val emailsRescuePassword: Boolean
        get() = false

    /** Contabo takes the SSH key at order time. */
    override val keyAtOrder: Boolean
        get() = true

    /**
     * The supplier is asked on every call, so connecting or disconnecting takes effect on the next
     * operation without rebuilding this provider.
     */
    private fun requireApi(): ContaboApi =
        api() ?: throw HostFailure(0, "Contabo is not connected")

    /**
     * Both arguments are ignored, and the catalogue depends only on the platform's current time.
     */
    override fun plans(subsidiary: String, force: Boolean): Catalogue =
        ContaboCatalogue.catalogue(p.now())

    /**
     * Name falls back from display name to name to id when blank, and plan falls back from product
     * name to catalogue name to raw product id. Specs joins only known parts, e.g. cpu 4, RAM 8,
     * disk null gives "4 vCPU · 8 GB RAM". autoRenew is false once a cancel date exists and
     * otherwise unknown.
     */
    override fun servers(): List<RemoteServer> = requireApi().instances().map { i ->
        RemoteServer(
            provider = type,
            id = i.id,
            name = i.displayName.ifBlank { i.name.ifBlank { i.id } },
            ip = i.ip,
            plan = i.productName ?: ContaboCatalogue.planName(i.productId) ?: i.productId,
            specs = listOfNotNull(
                i.cpu?.let { "$it vCPU" },
                i.ramGb?.let { "$it GB RAM" },
                i.diskGb?.let { "$it GB disk" },
            ).joinToString(" · "),
            place = i.regionName,
            state = stateWords(i.status),
            expires = i.cancelDate,
            autoRenew = if (i.cancelDate != null) false else null,
            inRescue = i.status == "rescue",
        )
    }

    /**
     * Compares against the word stateWords produces, not the raw status "running".
     */
    override fun ready(server: RemoteServer): Boolean =
        !server.ip.isNullOrBlank() && server.state == "Running"

    /**
     * buy stores the id returned by create as the order id, so it doubles as the new server's id.
     */
    override fun newServerId(purchase: Purchase): String? = purchase.orderId

    override fun quote(plan: Plan, place: Place, subsidiary: String): Quote {
        // Only checks that a Debian image exists, so a quote fails early rather than at purchase.
        requireApi().debianImages().firstOrNull()
            ?: throw HostFailure(0, "Contabo has no Debian to install")
        // cartId joins plan and place codes with "|", and both tax fields carry the same monthly
        // price because VAT is unknown.
        return Quote(
            provider = type,
            cartId = plan.code + "|" + place.code,
            plan = plan,
            place = place,
            currency = plan.currency,
            withoutTax = plan.monthly,
            withTax = plan.monthly,
            withTaxText = null,
            contracts = listOf(
                "Contabo's terms and conditions" to
                    "https://contabo.com/en/legal/terms-and-conditions/",
            ),
            exact = false,
            note = "Contabo cannot price an order in advance. This is its list price for a " +
                "one-month contract, before VAT and any discount. Its invoice is final and " +
                "can include a one-time set-up fee.",
        )
    }

    override fun buy(quote: Quote, publicKey: String?): Purchase {
        // The key is checked before the client, so a missing key is reported even when Contabo is
        // not connected.
        val key = publicKey?.takeIf { it.isNotBlank() }
            ?: throw HostFailure(0, "Choose the SSH key first: Contabo puts it on the new server.")
        val api = requireApi()
        val instance = api.debianImages().firstOrNull()
            ?: throw HostFailure(0, "Contabo has no Debian to install")
        val secret = api.sshSecret(key)
        val id = api.create(
            quote.plan.code, quote.place.code, instance.id, secret, 1, "ZalvoTix",
        )
        return Purchase(id, null)
    }

    override fun restart(id: String) = requireApi().restart(id)

    override fun powerOn(id: String) = requireApi().start(id)

    override fun powerOff(id: String) = requireApi().stop(id)

    override fun rescue(id: String, on: Boolean, publicKey: String?) {
        // Turning rescue off does nothing here, and only turning it on needs a key.
        if (!on) return
        val key = publicKey?.takeIf { it.isNotBlank() }
            ?: throw HostFailure(0, "Choose the SSH key first.")
        val api = requireApi()
        api.rescue(id, api.sshSecret(key))
    }

    override fun reinstall(
        id: String,
        publicKey: String,
        step: (String) -> Unit,
        waitMs: Long,
        pollMs: Long,
    ) {
        val api = requireApi()
        step("Looking for Debian")
        val debian = api.debianImages().firstOrNull()
            ?: throw HostFailure(0, "Contabo has no Debian to install")
        val secret = api.sshSecret(publicKey)
        step("Asking Contabo to reinstall")
        api.reinstall(id, debian.id, secret)
        step("Contabo is installing ${debian.name}")

        // "running" only counts once Contabo has been seen working on the
        // server, or after 90 seconds, and only with an address.
        var sawWork = false
        var elapsed = 0L
        while (elapsed <= waitMs) {
            val instance = api.instance(id)
            when (instance.status) {
                "installing", "provisioning", "reset_password" -> sawWork = true
                "running" -> if (sawWork || elapsed >= 90_000) {
                    if (!instance.ip.isNullOrBlank()) return
                }
                "error" -> throw HostFailure(
                    0,
                    instance.error ?: "Contabo could not finish the reinstall.",
                )
            }
            p.sleep(pollMs)
            // Elapsed time counts poll intervals, not wall-clock time spent in API calls, and is
            // clamped to at least 1 so a pollMs of 0 still ends the loop. With waitMs 600000 and
            // pollMs 5000 there are at most 121 polls.
            elapsed += pollMs.coerceAtLeast(1)
        }
        throw HostFailure(0, "The reinstall is taking longer than expected. Check the server at Contabo.")
    }

    /**
     * Quoting reserves nothing at the API, so there is nothing to release.
     */
    override fun discardQuote(quote: Quote) = Unit

    companion object {
        /**
         * Unknown statuses get underscores turned to spaces and the first letter capitalised, e.g.
         * "some_state" becomes "Some state".
         */
        fun stateWords(s: String): String = when (s) {
            "running" -> "Running"
            "stopped" -> "Switched off"
            "installing" -> "Installing"
            "provisioning" -> "Setting up"
            "reset_password" -> "Resetting the password"
            "rescue" -> "In rescue mode"
            "error" -> "Error"
            "pending_payment" -> "Waiting for payment"
            "verification_required" -> "Needs verification"
            else -> s.replace('_', ' ').replaceFirstChar { it.uppercase() }
        }
    }
}
