/*
 * Adapts the OVH API to the hosting-provider contract for both VPS and dedicated servers.
 * servers() lists VPS first and then dedicated servers. Reading the dedicated list records whether
 * the account may see them, caches the dedicated names that isDedicated checks later, and keeps
 * the known rescue boot ids for each server. Restart, power, rescue and reinstall branch on
 * isDedicated: they make direct VPS calls, or start dedicated tasks that are polled until done or
 * until a time limit. A purchase runs as a cart: quote builds and previews it, buy checks it out,
 * and discardQuote deletes it.
 */
package org.zalvotix.admin.provider

import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.model.ProviderType
import org.zalvotix.admin.ovh.Catalogue
import org.zalvotix.admin.ovh.Ovh
import org.zalvotix.admin.ovh.OvhApi
import org.zalvotix.admin.ovh.OvhCatalogue
import org.zalvotix.admin.ovh.OvhDedicated
import org.zalvotix.admin.ovh.OvhDedicatedHardware
import org.zalvotix.admin.ovh.OvhDedicatedNetwork
import org.zalvotix.admin.ovh.Place
import org.zalvotix.admin.ovh.Plan
import org.zalvotix.admin.platform.Platform

/**
 * The api function is called again on every use, so the connection can change between calls; null
 * means not connected.
 */
class OvhProvider(
    private val p: Platform,
    private val api: () -> OvhApi?
) : HostingProvider {

    override val type = ProviderType.OVH
    override val name = "OVH"
    override val signUpUrl = "https://www.ovhcloud.com/"
    override val creditHint = "New OVH customers can sometimes get free credit. " +
        "Check the offers on OVH's sign-up page before you buy."

    /**
     * Throws a Failure with code 0, which is not an HTTP status, when api() yields null.
     */
    private val connectedApi: OvhApi
        get() = api() ?: throw Ovh.Failure(0, "OVH is not connected")

    override val shops: List<String>
        get() = OvhCatalogue.subsidiaries

    override fun plans(subsidiary: String, force: Boolean) =
        OvhCatalogue.load(p, subsidiary, force)

    override fun stalePlans(subsidiary: String) = OvhCatalogue.stale(p, subsidiary)

    // Dedicated servers need their own access right; these flags record
    // whether the dedicated list could be read when the servers were loaded.
    @Volatile
    var dedicatedSeen = false
        private set
    @Volatile
    var dedicatedNeedsRights = false
        private set
    /**
     * Passed as-is to reinstallDedicated as softwareRaid; null is passed on unchanged.
     */
    var dedicatedRaid: Int? = null
    @Volatile
    private var dedicatedNames: Set<String>? = null
    /**
     * Rescue boot ids per dedicated server, kept from the last successful read so a failed read
     * can still judge rescue state.
     */
    private val rescueBoots = HashMap<String, Set<Long>>()
    /**
     * Used only by waitTask for dedicated restarts. With 600000 and 3000, the task is checked 201
     * times, at waited 0, 3000, … 600000, before the slow message is thrown.
     */
    var taskWaitMs = 600_000L
    var taskPollMs = 3_000L
    private val noPower = "OVH cannot switch a dedicated server off or on from here. " +
        "Restart it instead, or use the OVH panel."

    /**
     * Non-null only after the dedicated list answered 403, and cleared by the next successful
     * list.
     */
    override val widerRights: String?
        get() = if (dedicatedNeedsRights) "Allow ${Brand.name} to see your dedicated servers" else null

    /**
     * Errors while reading VPS propagate to the caller, but dedicated errors never do;
     * dedicatedServers swallows them.
     */
    override fun servers(): List<RemoteServer> {
        val client = connectedApi
        val cloud = client.vpsNames().map { name ->
            val v = client.vps(name)
            // For example, vcore 2, ramGb 4 and no disk size give "2 vCPU · 4 GB RAM".
            val specs = listOfNotNull(
                v.vcore?.let { "$it vCPU" },
                v.ramGb?.let { "$it GB RAM" },
                v.diskGb?.let { "$it GB disk" }
            ).joinToString(" · ")
            // inRescue holds if either the netboot is rescue or the reported state is "rescued".
            RemoteServer(
                provider = ProviderType.OVH,
                id = v.serviceName,
                name = v.displayName,
                ip = v.ip,
                plan = v.planName,
                specs = specs,
                place = v.datacentre,
                state = stateWords(v.state),
                expires = v.expires,
                autoRenew = v.autoRenew,
                inRescue = v.netboot == "rescue" || v.state == "rescued",
                price = v.price,
                currency = v.currency,
                priceMonths = v.priceMonths
            )
        }
        return cloud + dedicatedServers(client)
    }

    private fun dedicatedServers(client: OvhApi): List<RemoteServer> {
        // A 403 marks that wider rights are needed. Any Ovh.Failure caches an empty name set.
        // Other exceptions return empty but leave the flags and the cache untouched.
        val names = try {
            client.dedicatedNames()
        } catch (e: Ovh.Failure) {
            if (e.code == 403) { dedicatedNeedsRights = true; dedicatedSeen = false }
            dedicatedNames = emptySet()
            return emptyList()
        } catch (_: Exception) { return emptyList() }
        dedicatedNeedsRights = false
        dedicatedSeen = true
        dedicatedNames = names.toSet()
        // A failing dedicated() call drops only that server. Hardware and boot-list failures are
        // tolerated and only thin out the entry.
        return names.mapNotNull { service ->
            try {
                val d = client.dedicated(service)
                val hardware = runCatching { client.dedicatedHardware(service) }.getOrNull()
                // A fresh boot list replaces the cached set; if the read fails, the last cached
                // set, or an empty one, is used.
                val rescue = runCatching { client.dedicatedBootIds(service, "rescue").toSet() }
                    .getOrNull()?.also { rescueBoots[service] = it }
                    ?: rescueBoots[service].orEmpty()
                // The plan name is the capitalised range, else the first 40 characters of the
                // hardware description, else a fixed label.
                RemoteServer(
                    provider = ProviderType.OVH,
                    id = service,
                    name = service,
                    ip = d.ip,
                    plan = d.range?.replaceFirstChar { it.uppercase() }
                        ?: hardware?.description?.take(40) ?: "Dedicated server",
                    specs = dedicatedSpecs(hardware),
                    place = d.datacentre?.uppercase(),
                    state = dedicatedStateWords(d),
                    expires = d.expires,
                    autoRenew = d.autoRenew,
                    inRescue = d.bootId != null && d.bootId in rescue,
                    kind = ServerKind.DEDICATED,
                    hardware = hardware?.let {
                        ServerHardware(
                            cores = it.cores,
                            ramGb = it.ramGb,
                            disks = it.diskGroups.map { g ->
                                DiskGroup(g.count, g.sizeGb, g.kind)
                            },
                            hardwareRaid = it.hardwareRaid
                        )
                    }
                )
            } catch (_: Exception) { null }
        }
    }

    /**
     * Groups with count 0 are dropped. Cores 8, 64 GB and groups 2×480 "SSD" plus 0×2000 give "8
     * cores · 64 GB RAM · 2 × 480 GB SSD"; an unknown size prints "?".
     */
    private fun dedicatedSpecs(h: OvhDedicatedHardware?): String {
        if (h == null) return ""
        val disks = h.diskGroups.filter { it.count > 0 }.joinToString(" + ") { group ->
            "${group.count} × ${group.sizeGb?.let { "$it GB" } ?: "?"}${group.kind?.let { " $it" } ?: ""}"
        }
        return listOfNotNull(
            h.cores?.let { "$it cores" },
            h.ramGb?.let { "$it GB RAM" },
            disks.ifBlank { null }
        ).joinToString(" · ")
    }

    /**
     * Order matters: a server that is both hacked and powered off shows as locked. The rescue test
     * reads the cache that dedicatedServers fills just before it calls this.
     */
    private fun dedicatedStateWords(d: OvhDedicated): String = when {
        d.state == "hacked" || d.state == "hackedBlocked" -> "Locked by OVH"
        d.state == "error" -> "Has a fault"
        d.powerState == "poweroff" -> "Switched off"
        d.bootId != null && d.bootId in (rescueBoots[d.serviceName] ?: emptySet()) -> "In rescue mode"
        else -> "Running"
    }

    /**
     * Uses the cached names if present. Otherwise, when connected, it fetches and caches them. No
     * connection or a failed fetch gives false and caches nothing, so the next call tries again.
     */
    fun isDedicated(id: String): Boolean =
        dedicatedNames?.let { id in it }
            ?: api()?.let { client ->
                try { client.dedicatedNames().toSet().also { dedicatedNames = it }.contains(id) }
                catch (_: Exception) { false }
            } ?: false

    @Throws(Ovh.Failure::class)
    fun dedicatedHardware(id: String): OvhDedicatedHardware = connectedApi.dedicatedHardware(id)
    @Throws(Ovh.Failure::class)
    fun dedicatedNetwork(id: String): OvhDedicatedNetwork = connectedApi.dedicatedNetwork(id)

    /**
     * The cart is created, assigned, given the VPS with its duration and pricing mode, then the
     * required options, the datacentre and, when offered, Debian 13, and finally previewed. Any
     * failure after creation deletes the cart and rethrows. On success the cart lives on in the
     * Quote for buy or discardQuote.
     */
    override fun quote(plan: Plan, place: Place, subsidiary: String): Quote {
        val client = connectedApi
        val cart = client.createCart(subsidiary)
        try {
            client.assignCart(cart)
            val item = client.addVps(cart, plan.code, plan.duration, plan.pricingMode)
            for (opt in plan.required) {
                client.addOption(cart, item, opt.code, plan.duration, plan.pricingMode)
            }
            client.configure(cart, item, "vps_datacenter", place.code)
            if (plan.hasDebian13) client.configure(cart, item, "vps_os", "Debian 13")
            // This local p hides the platform field for the rest of the block. Preview totals that
            // are missing fall back to the plan's catalogue prices.
            val p = client.previewCheckout(cart)
            return Quote(
                provider = ProviderType.OVH,
                cartId = cart,
                plan = plan,
                place = place,
                currency = p.currency ?: plan.currency,
                withoutTax = p.withoutTax ?: plan.monthly,
                withTax = p.withTax ?: plan.monthlyWithVat,
                withTaxText = p.withTaxText,
                contracts = p.contracts
            )
        } catch (e: Exception) {
            client.deleteCart(cart)
            throw e
        }
    }

    override fun buy(quote: Quote, publicKey: String?): Purchase {
        // Checks out the cart kept in the quote and hands back the order id and payment link.
        val r = connectedApi.checkout(quote.cartId)
        return Purchase(r.orderId, r.url)
    }

    override fun discardQuote(quote: Quote) {
        // When not connected nothing is sent and the cart stays on OVH.
        api()?.deleteCart(quote.cartId)
    }

    override fun restart(id: String) {
        val client = connectedApi
        // A VPS reboot returns at once, while a dedicated reboot yields a task id that waitTask
        // polls.
        if (!isDedicated(id)) { client.reboot(id); return }
        waitTask(client, id, client.rebootDedicated(id), "OVH could not restart the server.",
            "The restart is taking longer than expected. Check the OVH panel.")
    }

    override fun canPower(id: String): Boolean = !isDedicated(id)

    override fun powerOn(id: String) {
        if (isDedicated(id)) throw Ovh.Failure(0, noPower)
        connectedApi.start(id)
    }

    override fun powerOff(id: String) {
        if (isDedicated(id)) throw Ovh.Failure(0, noPower)
        connectedApi.stop(id)
    }

    /**
     * "done" returns, the three error states throw the failed text, and any other state keeps
     * polling. Adding at least 1 ms per round ends the loop even with a zero poll interval.
     */
    private fun waitTask(
        client: OvhApi,
        id: String,
        task: Long,
        failed: String,
        slow: String
    ) {
        var waited = 0L
        while (waited <= taskWaitMs) {
            when (client.dedicatedTaskState(id, task)) {
                "done" -> return
                "cancelled", "ovhError", "customerError" -> throw Ovh.Failure(0, failed)
            }
            p.sleep(taskPollMs)
            waited += kotlin.math.max(taskPollMs, 1L)
        }
        throw Ovh.Failure(0, slow)
    }

    /**
     * With a single rescue boot it returns that boot at once. With several, it fetches each boot's
     * kernel and description in order until the lowercased pair contains "pro", at one API call
     * per boot checked, and otherwise falls back to the first.
     */
    @Throws(Ovh.Failure::class)
    private fun rescueBoot(client: OvhApi, id: String): Long {
        val boots = client.dedicatedBootIds(id, "rescue")
        if (boots.isEmpty()) throw Ovh.Failure(0, "OVH has no rescue system for this server.")
        if (boots.size == 1) return boots.first()
        return boots.firstOrNull { boot ->
            val (kernel, description) = client.dedicatedBoot(id, boot)
            "${kernel.orEmpty()} ${description.orEmpty()}".lowercase().contains("pro")
        } ?: boots.first()
    }

    /**
     * A VPS only switches netboot between "rescue" and "local". A dedicated server gets the key
     * first, when one is given, and then the chosen boot.
     */
    override fun rescue(id: String, on: Boolean, publicKey: String?) {
        val client = connectedApi
        if (!isDedicated(id)) { client.setNetboot(id, if (on) "rescue" else "local"); return }
        if (on) {
            if (!publicKey.isNullOrBlank()) client.setDedicatedRescueKey(id, publicKey)
            val boot = rescueBoot(client, id)
            client.setDedicatedBoot(id, boot)
            // Recording the boot at once lets state and inRescue report rescue before the boot
            // list is read again.
            rescueBoots[id] = (rescueBoots[id] ?: emptySet()) + boot
        } else {
            // Leaving rescue uses the first "harddisk" boot id and fails if OVH lists none.
            val hard = client.dedicatedBootIds(id, "harddisk").firstOrNull()
                ?: throw Ovh.Failure(0, "OVH did not say how to start this server from its own disk.")
            client.setDedicatedBoot(id, hard)
        }
    }

    override val resizeNote: String
        get() = "OVH restarts the server to apply the new size. From here a server can only " +
            "move to a bigger plan, not back to a smaller one."

    private fun specsOf(p: Plan): String =
        "${p.cpu} vCPU · ${p.ramGb} GB · ${p.diskGb} GB"

    /**
     * Catalogue values win. Otherwise the offer's price hint is scaled by VAT: with vatPct 20, a
     * hint of 10.0 becomes 12.0. The name falls back to the offer's product name, then the code.
     */
    private fun resizeChoice(
        catalogue: Catalogue?,
        vatMultiplier: Double,
        code: String,
        fallbackName: String?,
        hint: Double?,
        hintCurrency: String?,
        current: Boolean
    ): ResizeOption {
        val plan = catalogue?.plans?.firstOrNull { it.code == code }
        return ResizeOption(
            code = code,
            name = plan?.name ?: fallbackName ?: code,
            specs = plan?.let { specsOf(it) }.orEmpty(),
            monthly = plan?.monthlyWithVat ?: hint?.let { it * vatMultiplier },
            currency = plan?.currency ?: hintCurrency ?: catalogue?.currency,
            current = current
        )
    }

    /**
     * Upgrade options and the VPS read must succeed. A failed catalogue load is tolerated, which
     * gives a multiplier of 1.0, so the hints stay untaxed.
     */
    override fun resizeChoices(id: String, subsidiary: String): ResizeChoices {
        val client = connectedApi
        val offered = client.upgradeOptions(id)
        val catalogue = runCatching { plans(subsidiary) }.getOrNull()
        val vatMultiplier = 1.0 + (catalogue?.vatPct ?: 0.0) / 100.0
        val v = client.vps(id)
        // Without a catalogue entry, the current price is the VPS price only when it covers one
        // month; a null priceMonths counts as 1.
        val listed = catalogue?.plans?.firstOrNull { it.code == v.planName }
        val current = ResizeOption(
            code = v.planName,
            name = listed?.name ?: v.planName,
            specs = listOfNotNull(
                v.vcore?.let { "$it vCPU" },
                v.ramGb?.let { "$it GB" },
                v.diskGb?.let { "$it GB" }
            ).joinToString(" · "),
            monthly = listed?.monthlyWithVat
                ?: (v.price?.takeIf { (v.priceMonths ?: 1) == 1 }),
            currency = listed?.currency ?: v.currency,
            current = true
        )
        // The current plan is left out. Options sort cheapest first, those with no known price go
        // last, and ties sort by name.
        val options = offered.filter { it.planCode != v.planName }
            .map { o ->
                resizeChoice(
                    catalogue, vatMultiplier, o.planCode, o.productName,
                    o.monthly, o.currency, current = false
                )
            }
            .sortedWith(compareBy({ it.monthly ?: Double.MAX_VALUE }, { it.name }))
        return ResizeChoices(current, options)
    }

    override fun resizeQuote(id: String, option: ResizeOption, current: ResizeOption?): ResizeQuote {
        // Previews the charge for moving to the option. The currency falls back to the option's,
        // then to an empty string.
        val p = connectedApi.previewUpgrade(id, option.code)
        return ResizeQuote(
            option = option,
            now = current,
            currency = p.currency ?: option.currency ?: "",
            chargeNow = p.withTax,
            chargeText = p.withTaxText,
            contracts = p.contracts,
            note = resizeNote
        )
    }

    override fun resizeOrder(id: String, option: ResizeOption): Purchase {
        val r = connectedApi.orderUpgrade(id, option.code)
        return Purchase(r.orderId, r.url)
    }

    /**
     * Polls the VPS until it settles or waitMs runs out, which returns false. Read failures are
     * skipped but still use up time. sawRestart latches on the first busy state.
     */
    override fun resizeWait(
        id: String,
        option: ResizeOption,
        from: String,
        step: (String) -> Unit,
        waitMs: Long,
        pollMs: Long
    ): Boolean {
        val client = connectedApi
        var waited = 0L
        var sawRestart = false
        var shown = ""
        while (waited <= waitMs) {
            val v = runCatching { client.vps(id) }.getOrNull()
            if (v != null) {
                val busy = v.state in setOf("upgrading", "installing",
                    "rebooting", "maintenance")
                if (busy) sawRestart = true
                val words = when {
                    busy -> "OVH is resizing the server"
                    sawRestart || v.planName != from -> "Waiting for it to start again"
                    else -> "OVH is getting ready"
                }
                // Calls step only when the text changes. For example: running on the old plan
                // gives "getting ready", then "upgrading" gives "resizing", then running on the
                // new plan returns true.
                if (words != shown) { step(words); shown = words }
                // Done once it runs on the new plan, or on any plan other than
                // the old one after a restart was seen.
                if (!busy && v.state == "running" &&
                    (v.planName == option.code || (sawRestart && v.planName != from))
                ) return true
            }
            p.sleep(pollMs)
            waited += kotlin.math.max(pollMs, 1L)
        }
        return false
    }

    // Picks the first template whose whole name is a plain Debian 13,
    // such as "debian13", "debian-13" or "debian_13_64".
    fun debianTemplate(names: List<String>): String? {
        // matches() needs the whole name to fit, case-insensitively: "Debian13" and "debian-13_64"
        // pass, but "debian13-64" and "debian13_64_fr" do not.
        val plain = Regex("""(?i)debian[_-]?13(_64)?""")
        return names.firstOrNull { plain.matches(it) }
    }

    /**
     * Dedicated servers use templates, dedicatedRaid and dedicated task states. A VPS picks an
     * image and rebuilds it. Both poll with the caller's waitMs and pollMs, not the task fields.
     */
    override fun reinstall(
        id: String,
        publicKey: String,
        step: (String) -> Unit,
        waitMs: Long,
        pollMs: Long
    ) {
        val client = connectedApi
        if (isDedicated(id)) {
            step("Looking for Debian 13")
            val image = debianTemplate(client.dedicatedTemplates(id))
                ?: throw Ovh.Failure(0, "OVH has no plain Debian 13 for this server.")
            step("Asking OVH to reinstall")
            val task = client.reinstallDedicated(id, image, publicKey, softwareRaid = dedicatedRaid)
            step("OVH is installing Debian 13")
            var waited = 0L
            while (waited <= waitMs) {
                when (client.dedicatedTaskState(id, task)) {
                    "done" -> return
                    "cancelled", "ovhError", "customerError" ->
                        throw Ovh.Failure(0, "OVH could not finish the reinstall.")
                }
                p.sleep(pollMs)
                waited += kotlin.math.max(pollMs, 1L)
            }
            throw Ovh.Failure(0, "The reinstall is taking longer than expected. Check the OVH panel.")
        }
        // Prefer an image named exactly "Debian 13"; else one that starts with it
        // and has no " - " suffix.
        step("Looking for Debian 13")
        val images = client.images(id)
        // Images are id and name pairs. " debian 13 " passes the trimmed exact test. "Debian 13 -
        // Docker" fails both tests, and the second test does not trim.
        val chosen = images.firstOrNull { it.second.trim().equals("Debian 13", ignoreCase = true) }
            ?: images.firstOrNull {
                it.second.startsWith("Debian 13", ignoreCase = true) && !it.second.contains(" - ")
            }
            ?: throw Ovh.Failure(0, "OVH has no plain Debian 13 for this server.")
        step("Asking OVH to reinstall")
        val task = client.rebuild(id, chosen.first, publicKey)
        step("OVH is installing Debian 13")
        var waited = 0L
        while (waited <= waitMs) {
            // VPS tasks fail on "error" or "cancelled", which are different names from the
            // dedicated task failures above.
            when (client.taskState(id, task)) {
                "done" -> return
                "error", "cancelled" -> throw Ovh.Failure(0, "OVH could not finish the reinstall.")
            }
            p.sleep(pollMs)
            waited += kotlin.math.max(pollMs, 1L)
        }
        throw Ovh.Failure(0, "The reinstall is taking longer than expected. Check the OVH panel.")
    }

    /**
     * Reported for every server, though the resize calls read VPS endpoints for the id.
     */
    override val canResize: Boolean
        get() = true

    companion object {
        /**
         * Maps VPS state codes to display words. An unknown code keeps its text with the first
         * letter capitalised, so "stopping" shows as "Stopping".
         */
        fun stateWords(s: String): String = when (s) {
            "running" -> "Running"
            "stopped" -> "Switched off"
            "rescued" -> "In rescue mode"
            "installing" -> "Installing"
            "rebooting" -> "Restarting"
            "upgrading" -> "Upgrading"
            "backuping" -> "Backing up"
            "maintenance" -> "Maintenance"
            else -> s.replaceFirstChar { it.uppercase() }
        }
    }
}
