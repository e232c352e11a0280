/*
 * Adapts a Hetzner cloud API client to the HostingProvider interface, covering plans, server
 * listing, quoting, buying, power, rescue and reinstall. Every operation fetches the client from
 * the api supplier and fails with HostFailure code 0 when it is null, so the connection state is
 * held elsewhere and read fresh on each call. A purchase runs quote, then buy: quote checks that
 * the plan, its price at the place and a Debian image all exist, and buy registers the SSH key and
 * creates the server. Raw API statuses are turned into display words by stateWords, and ready()
 * tests those words.
 */
package org.zalvotix.admin.provider

import org.zalvotix.admin.hetzner.HetznerApi
import org.zalvotix.admin.hetzner.HetznerCatalogue
import org.zalvotix.admin.model.ProviderType
import org.zalvotix.admin.ovh.Catalogue
import org.zalvotix.admin.ovh.Place
import org.zalvotix.admin.ovh.Plan
import org.zalvotix.admin.platform.Platform

/**
 * p supplies the clock used for catalogue stamps and server names, and the sleep used while
 * polling a reinstall.
 */
class HetznerProvider(
    private val p: Platform,
    private val api: () -> HetznerApi?   // null until connected
) : HostingProvider {
    override val type = ProviderType.HETZNER
    override val name = "Hetzner"
    override val signUpUrl = "https://www.hetzner.com/cloud"
    override val creditHint = "Hetzner may ask a new account to verify its identity before it can order servers."

    /**
     * Public operations go through this, so a disconnected provider gives a HostFailure with code
     * 0 rather than a null dereference.
     */
    private fun connectedApi(): HetznerApi = api() ?: throw HostFailure(0, "Hetzner is not connected")

    /**
     * subsidiary and force are ignored; the catalogue is rebuilt each time from live server types
     * and locations.
     */
    override fun plans(subsidiary: String, force: Boolean): Catalogue {
        val api = connectedApi()
        return HetznerCatalogue.catalogue(api.serverTypes(), api.locations(), p.now())
    }

    /**
     * Null spec parts are dropped, so cores 2, memory 4 and disk null give "2 vCPU · 4 GB RAM"; a
     * blank name falls back to the id.
     */
    override fun servers() = connectedApi().servers().map {
        RemoteServer(
            ProviderType.HETZNER, it.id,
            it.name.ifBlank { it.id }, it.ip, it.typeName.uppercase(),
            listOfNotNull(
                it.cores?.let { c -> "$c vCPU" }, it.memoryGb?.let { g -> "${g.toInt()} GB RAM" },
                it.diskGb?.let { d -> "$d GB disk" }
            ).joinToString(" · "),
            // place - as a person would say it: "Nuremberg, Germany".
            listOfNotNull(it.city, it.country?.let(HetznerCatalogue::countryName))
                .joinToString(", ").ifBlank { null },
            stateWords(it.status),
            null, null,
            it.rescue
        )
    }

    /**
     * This compares against the word stateWords produces, not the raw "running", so changing that
     * mapping would stop any server from counting as ready.
     */
    override fun ready(server: RemoteServer) =
        !server.ip.isNullOrBlank() && server.state == "Running"

    /**
     * buy puts the created server's id in orderId, so it serves as the server id unchanged.
     */
    override fun newServerId(purchase: Purchase) = purchase.orderId

    override fun quote(plan: Plan, place: Place, subsidiary: String): Quote {
        val api = connectedApi()
        val type = api.serverTypes().find { it.name == plan.code }
            ?: throw HostFailure(0, "Hetzner no longer sells ${plan.name}")
        // prices is keyed by location code, so a plan sold elsewhere but not at this place has no
        // entry.
        val price = type.prices[place.code]
            ?: throw HostFailure(0, "Hetzner does not sell ${plan.name} in ${place.city}")
        // This only checks that an image exists; buy looks the images up again and uses the first.
        api.debianImages().firstOrNull() ?: throw HostFailure(0, "Hetzner has no Debian to install")
        return Quote(
            provider = ProviderType.HETZNER,
            cartId = "${plan.code}|${place.code}",   // Hetzner has no quote: what to buy is just what you asked for
            plan = plan, place = place, currency = "EUR",
            withoutTax = price.net, withTax = price.gross,
            withTaxText = null,
            contracts = listOf(
                "Hetzner's terms and conditions" to "https://www.hetzner.com/legal/terms-and-conditions"
            ),
            note = "No contract. A switched-off server still counts until it is deleted.",
            exact = true,
        )
    }
    override fun discardQuote(quote: Quote) {}   // there was no quote to throw away

    override fun buy(quote: Quote, publicKey: String?): Purchase {
        // Null and blank keys are both refused before any API call.
        val key = publicKey?.ifBlank { null }
            ?: throw HostFailure(0, "Choose the SSH key first: Hetzner puts it on the new server.")
        val api = connectedApi()
        val image = api.debianImages().firstOrNull()
            ?: throw HostFailure(0, "Hetzner has no Debian to install")
        val id = api.sshKey(key)
        // The suffix is p.now() / 1000 % 1_000_000, so 1700000123456 gives "zalvotix-123".
        val serverId = api.create(
            name = "zalvotix-${p.now() / 1000 % 1_000_000}",
            type = quote.plan.code, location = quote.place.code,
            image = image.name, sshKeyId = id
        )
        return Purchase(serverId, null)
    }

    override fun restart(id: String) { connectedApi().reboot(id) }
    override fun powerOn(id: String) { connectedApi().powerOn(id) }
    override fun powerOff(id: String) { connectedApi().powerOff(id) }

    override fun rescue(id: String, on: Boolean, publicKey: String?) {
        val api = connectedApi()
        if (!on) { runCatching { api.disableRescue(id) }; return }   // a failure to switch rescue off is ignored
        val key = publicKey?.ifBlank { null } ?: throw HostFailure(0, "Choose the SSH key first.")
        // Turning rescue on needs a key id, so the key is registered through sshKey first.
        api.enableRescue(id, api.sshKey(key))
    }

    override fun reinstall(id: String, publicKey: String, step: (String) -> Unit, waitMs: Long, pollMs: Long) {
        val api = connectedApi()
        step("Looking for Debian")
        val image = api.debianImages().firstOrNull()
            ?: throw HostFailure(0, "Hetzner has no Debian to install")
        step("Asking Hetzner to reinstall")
        val action = api.rebuild(id, image.name)
        step("Hetzner is installing ${image.name}")
        // This wait gets the full waitMs, and the loop below gets another waitMs, so a reinstall
        // can take nearly twice waitMs.
        api.wait(action, waitMs = waitMs, pollMs = pollMs)
        // And now it waits for the SERVER to be running, not for Hetzner to say it has.
        var waited = 0L
        // The steps are counted at least 1 ms each, so a pollMs of 0 still ends; with waitMs 60000
        // and pollMs 5000 there are up to 13 checks.
        while (waited <= waitMs) {
            val s = api.server(id)
            if (s.status == "running" && !s.ip.isNullOrBlank()) return
            p.sleep(pollMs)
            waited += pollMs.coerceAtLeast(1)
        }
        throw HostFailure(0, "The reinstall is taking longer than expected. Check the server at Hetzner.")
    }

    /**
     * buy refuses to continue without a key, which matches this flag.
     */
    override val keyAtOrder = true
    override val emailsRescuePassword = false
    override val reinstallDropsKey = true

    /**
     * Statuses without their own entry are made readable, so "some_state" becomes "Some state".
     */
    companion object {
        /** Hetzner's words for what a server is doing, in ours. */
        fun stateWords(s: String) = when (s) {
            "running" -> "Running"
            "off" -> "Switched off"
            "initializing" -> "Setting up"
            "rebuilding" -> "Reinstalling"
            "starting" -> "Starting"
            "stopping" -> "Stopping"
            "migrating" -> "Moving"
            "deleting" -> "Being deleted"
            else -> s.replace('_', ' ').replaceFirstChar { it.uppercase() }
        }
    }
}
