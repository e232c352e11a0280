package org.zalvotix.admin.provider

import java.util.Locale

import org.zalvotix.admin.model.ProviderType
import org.zalvotix.admin.njalla.NjallaApi
import org.zalvotix.admin.njalla.NjallaCatalogue
import org.zalvotix.admin.njalla.NjallaFailure
import org.zalvotix.admin.njalla.NjallaServer
import org.zalvotix.admin.ovh.Catalogue
import org.zalvotix.admin.ovh.Place
import org.zalvotix.admin.ovh.Plan
import org.zalvotix.admin.platform.Platform

/**
 * Servers at Njalla, paid from a prepaid wallet and installed with Njalla's
 * Debian and the user's SSH key. Njalla has no rescue system.
 */
class NjallaProvider(
    private val p: Platform,
    /** Resolved each time it is needed; null when Njalla is not connected. */
    private val api: () -> NjallaApi?,
) : HostingProvider {

    override val type = ProviderType.NJALLA
    override val name = "Njalla"
    override val signUpUrl = "https://njal.la/servers/"
    override val creditHint = "Njalla is paid from a prepaid wallet. Add credit before you order."

    private fun requireApi() = api() ?: throw HostFailure(0, "Njalla is not connected")

    override fun plans(subsidiary: String, force: Boolean): Catalogue =
        NjallaCatalogue.catalogue(
            p.now(),
            runCatching { requireApi().serverTypes() }.getOrNull(),
        )

    override fun servers(): List<RemoteServer> =
        requireApi().servers().map { s ->
            val row = NjallaCatalogue.spec(s.type)
            RemoteServer(
                provider = type,
                id = s.id,
                name = s.name.ifBlank { s.id },
                ip = s.ipv4,
                plan = row?.name ?: s.type,
                specs = row?.let { "${it.cpu} vCPU · ${it.ramGb} GB RAM · ${it.diskGb} GB disk" }.orEmpty(),
                place = "Sweden",
                state = stateWords(s),
                expires = s.expiry,
                autoRenew = s.autorenew,
            )
        }

    /**
     * This relies on stateWords returning exactly "Running".
     */
    override fun ready(server: RemoteServer): Boolean =
        !server.ip.isNullOrBlank() && server.state == "Running"

    /**
     * The order id is the id of the created server, so it serves directly as the server id.
     */
    override fun newServerId(purchase: Purchase): String? = purchase.orderId

    override val keyAtOrder: Boolean = true
    override val hasRescue: Boolean = false
    override val emailsRescuePassword: Boolean = false

    /**
     * Njalla will not say what the new server will cost before it is made,
     * so the quote is the plan's list price for one month. It checks that
     * there is a Debian to install and that the wallet covers the month.
     */
    override fun quote(plan: Plan, place: Place, subsidiary: String): Quote {
        val api = requireApi()
        if (api.debianImage() == null) throw HostFailure(0, "Njalla has no Debian to install")
        val balance = api.balance()
        // The tiny margin stops float rounding from refusing a wallet that holds exactly the
        // monthly price, e.g. 14.999999999 against 15.0.
        if (balance + 0.000000001 < plan.monthly) {
            throw NjallaFailure(
                0,
                NjallaApi.lowBalanceMessage(balance, plan.monthly),
                true,
                "https://njal.la/settings/",
            )
        }
        return Quote(
            provider = ProviderType.NJALLA,
            cartId = "${plan.code}|${place.code}",
            plan = plan,
            place = place,
            currency = plan.currency,
            withoutTax = plan.monthly,
            withTax = plan.monthly,
            withTaxText = null,
            contracts = listOf("Njalla's terms" to "https://njal.la/terms/"),
            exact = false,
            note = "Njalla does not give a price for an order in advance. This is its list price " +
                "for one month, paid from your wallet. Your Njalla account shows the amount taken.",
        )
    }

    /** Orders one month of the quoted plan with Njalla's Debian and the given SSH key. */
    override fun buy(quote: Quote, publicKey: String?): Purchase {
        // A blank key counts as missing and is refused before Njalla is contacted.
        val sshKey = publicKey?.takeIf { it.isNotBlank() }
            ?: throw HostFailure(0, "Choose the SSH key first: Njalla puts it on the new server.")
        val api = requireApi()
        val image = api.debianImage() ?: throw HostFailure(0, "Njalla has no Debian to install")
        val created = api.addServer(
            name = "ZalvoTix",
            type = quote.plan.code,
            os = image,
            sshKey = sshKey,
            months = 1,
            price = quote.plan.monthly,
        )
        return Purchase(orderId = created.id, payUrl = null)
    }

    override fun restart(id: String) = requireApi().restartServer(id)
    override fun powerOn(id: String) = requireApi().startServer(id)
    override fun powerOff(id: String) = requireApi().stopServer(id)

    /** Njalla has no rescue system, so there is nothing to switch. */
    override fun rescue(id: String, on: Boolean, publicKey: String?) {
        // Switching off succeeds as a no-op.
        if (on) throw HostFailure(0, "Njalla has no rescue system.")
        // Switching it off is what the admin asked for, and there is nothing there.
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
        val image = api.debianImage() ?: throw HostFailure(0, "Njalla has no Debian to install")
        val current = api.servers().firstOrNull { it.id == id }
            ?: throw HostFailure(0, "Njalla does not list that server")
        // The reset needs the server's current type, so a server without one cannot be
        // reinstalled.
        val type = current.type ?: throw HostFailure(0, "Njalla does not list that server")
        step("Asking Njalla to reinstall")
        api.resetServer(id, image, publicKey, type)

        // A reset may answer before the install has started, so the first reads
        // could be of the old install. Wait to see it busy, or for ninety seconds,
        // before believing what comes up again.
        step("Njalla is installing $image")
        var sawBusy = false
        var elapsed = 0L
        while (elapsed <= waitMs) {
            val s = api.servers().firstOrNull { it.id == id }
            if (s != null) {
                // Once the server has been seen busy, the next idle read with an IPv4 address
                // counts as the new install. If it is never seen busy, idle reads are trusted only
                // after 90 000 ms.
                if (busy(s)) sawBusy = true
                else if (sawBusy || elapsed >= 90_000) {
                    if (s.ipv4 != null) return
                }
            }
            p.sleep(pollMs)
            // Adding at least 1 ms keeps the loop finite even when pollMs is zero or negative.
            // Elapsed counts poll intervals, not wall-clock time, so slow API calls make the real
            // wait longer than waitMs.
            elapsed += pollMs.coerceAtLeast(1)
        }
        throw HostFailure(0, "The reinstall is taking longer than expected. Check the server at Njalla.")
    }

    override fun discardQuote(quote: Quote) {}

    companion object {
        /**
         * Null becomes empty and Locale.ROOT keeps lowercasing the same on every device locale.
         */
        private fun words(x: String?): String = (x ?: "").lowercase(Locale.ROOT)

        /** Whether Njalla is still making the server ready. */
        fun busy(s: NjallaServer): Boolean {
            val states = listOf(words(s.osState), words(s.status))
            return states.any { w -> BUSY.any { w.contains(it) } }
        }

        /** Njalla says what has happened, not what the user would call it. */
        fun stateWords(s: NjallaServer): String {
            val states = listOf(words(s.osState), words(s.status))
            // The first non-blank state other than the generic "active" or "ok" is used, with
            // osState before status. If there is none, it falls back to whichever of the two is
            // non-blank.
            val said = states.firstOrNull { it.isNotBlank() && it !in setOf("active", "ok") }
                ?: words(s.osState).ifBlank { words(s.status) }
            return when {
                // First match wins, so a busy state is reported as installing or setting up before
                // any stop, suspend or running words are checked.
                busy(s) -> when {
                    said.contains("install") || said.contains("reset") -> "Installing"
                    else -> "Setting up"
                }
                said.contains("stop") || said.contains("off") -> "Switched off"
                said.contains("expire") || said.contains("suspend") -> "Suspended"
                said.isBlank() || said in setOf("running", "active", "ok", "started", "on") -> "Running"
                else -> say(said)
            }
        }

        /** Parts of the state words Njalla uses while a server is being made ready. */
        private val BUSY = listOf(
            "install", "pending", "creat", "provision", "reset", "build", "setup", "starting",
        )

        /**
         * For example "under_maintenance" becomes "Under maintenance".
         */
        private fun say(s: String) =
            s.replace('_', ' ').replaceFirstChar { it.uppercase() }
    }
}
