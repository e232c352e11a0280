package org.zalvotix.admin.provider

import java.util.Locale
import org.zalvotix.admin.model.ProviderType
import org.zalvotix.admin.ovh.Catalogue
import org.zalvotix.admin.ovh.Place
import org.zalvotix.admin.ovh.Plan
import org.zalvotix.admin.platform.Platform
import org.zalvotix.admin.upcloud.UpCloudApi
import org.zalvotix.admin.upcloud.UpCloudCatalogue

/**
 * UpCloud. The disk is encrypted from a helper server; UpCloud has no
 * rescue system.
 */
class UpCloudProvider(
    private val p: Platform,
    private val api: () -> UpCloudApi?,
) : HostingProvider {

    override val type = ProviderType.UPCLOUD
    override val name = "UpCloud"
    override val signUpUrl = "https://upcloud.com/products/cloud-servers/"
    override val creditHint =
        "New UpCloud customers can get free credit with their sign-up offers. " +
            "Check the offer on UpCloud's page before you buy."
    override val emailsRescuePassword get() = false
    override val encryptsFromHelper get() = true
    override val keyAtOrder get() = true

    /**
     * The client is fetched on every call, so a connection made after this provider was built is
     * picked up.
     */
    private fun requireApi(): UpCloudApi =
        api() ?: throw HostFailure(0, "UpCloud is not connected")

    override fun plans(subsidiary: String, force: Boolean): Catalogue {
        val client = requireApi()
        // The account is optional: without it the catalogue is still built.
        val account = runCatching { client.account() }.getOrNull()
        return UpCloudCatalogue.catalogue(client.plans(), client.zones(),
            client.monthlyPrices(), p.now(), account)
    }

    override fun servers(): List<RemoteServer> {
        val client = requireApi()
        // A failure to read the zones does not stop the server list; placeOf is given an empty
        // list instead.
        val zones = runCatching { client.zones() }.getOrElse { emptyList() }
        // Memory uses integer division: 2048 MB shows as "2 GB RAM", 1536 MB as "1 GB RAM".
        // Missing parts are left out of the summary, and the rest is joined with " · ".
        return client.servers().map { server ->
            val summary = listOfNotNull(
                server.cores?.let { "$it vCPU" },
                server.memoryMb?.let { "${it / 1024} GB RAM" },
                // Only the first attachment of type "disk" gives the size.
                server.disks.firstOrNull { it.type == "disk" }?.sizeGb
                    ?.takeIf { it > 0 }?.let { "$it GB disk" },
            ).joinToString(" · ")
            RemoteServer(
                provider = ProviderType.UPCLOUD,
                id = server.uuid,
                name = server.title.ifBlank { server.hostname.ifBlank { server.uuid } },
                ip = server.ip,
                plan = server.plan,
                specs = summary,
                place = server.zone?.let {
                    val place = UpCloudCatalogue.placeOf(it, zones)
                    "${place.city}, ${place.country}"
                },
                state = stateWords(server.state),
                null,
                null,
            )
        }
    }

    /**
     * The state compared here is the word made by stateWords, not UpCloud's own: "started" becomes
     * "Running", so a server counts as ready only when it is started and has an address.
     */
    override fun ready(server: RemoteServer) =
        !server.ip.isNullOrBlank() && server.state == "Running"

    // One order yields one server; the order number is the handle.
    override fun newServerId(purchase: Purchase) = purchase.orderId

    override fun quote(plan: Plan, place: Place, subsidiary: String): Quote {
        val client = requireApi()
        if (client.plans().none { it.name == plan.code })
            throw HostFailure(0, "UpCloud no longer sells ${plan.name}")
        // Prices are looked up by place code, then plan code; a missing entry at either level
        // means the plan is not sold there.
        val price = client.monthlyPrices()[place.code]?.get(plan.code)
            ?: throw HostFailure(0, "UpCloud does not sell ${plan.name} in ${place.city}")
        // The template must exist; buy() looks it up again.
        client.debian() ?: throw HostFailure(0, "UpCloud has no Debian to install")
        // Billing is monthly with no term, so the total is one month's price.
        return Quote(
            provider = ProviderType.UPCLOUD,
            // Plan code and place code, joined by "|".
            cartId = "${plan.code}|${place.code}",
            plan = plan,
            place = place,
            currency = "EUR",
            withoutTax = price,
            withTax = price,
            withTaxText = null,
            contracts = listOf("UpCloud's terms and conditions" to "https://upcloud.com/terms-and-conditions"),
            note = "No contract. A switched-off server still counts until it is deleted. " +
                "A small helper server runs for about 15 minutes while the disk is encrypted; it costs a few cents.",
            exact = true,
        )
    }

    override fun buy(quote: Quote, publicKey: String?): Purchase {
        val key = publicKey?.takeIf(String::isNotBlank)
            ?: throw HostFailure(0, "Choose the SSH key first: UpCloud puts it on the new server.")
        val client = requireApi()
        val template = client.debian() ?: throw HostFailure(0, "UpCloud has no Debian to install")
        // The plan is looked up again, not taken from quote().
        val fresh = client.plans().firstOrNull { it.name == quote.plan.code }
            ?: throw HostFailure(0, "UpCloud no longer sells ${quote.plan.name}")
        // The name uses seconds modulo 1,000,000: a clock of 1,700,000,123,456 ms gives
        // 1,700,000,123 s and the name "zalvotix-123". Names repeat about every 11.6 days.
        val id = client.create(
            hostname = "zalvotix-${(p.now() / 1000) % 1000000}",
            plan = fresh.name,
            zone = quote.place.code,
            template = template.uuid,
            // At least 10 GB of storage.
            diskGb = fresh.storageGb.coerceAtLeast(10),
            tier = fresh.tier,
            sshKey = key,
        )
        return Purchase(id, null)
    }

    override fun restart(id: String) = requireApi().restart(id)
    override fun powerOn(id: String) = requireApi().start(id)
    override fun powerOff(id: String) = requireApi().stop(id)

    // UpCloud has no rescue system; the disk is encrypted through a helper
    // server (see [startHelper]).
    override fun rescue(id: String, on: Boolean, publicKey: String?) {
        // Switching rescue off does nothing, since it can never be on.
        if (on) throw HostFailure(0,
            "UpCloud has no rescue system; the disk is encrypted from a helper server instead")
    }

    // Nothing is reinstalled here: the server is only checked, the disk is
    // replaced when it is encrypted (see [startHelper] and [finishHelper]).
    override fun reinstall(
        id: String,
        publicKey: String,
        step: (String) -> Unit,
        waitMs: Long,
        pollMs: Long,
    ) {
        step("Checking the server")
        requireApi().server(id)
        step("The disk is replaced when it is encrypted")
    }

    override fun startHelper(
        id: String,
        publicKey: String,
        step: (String) -> Unit,
        waitMs: Long,
        pollMs: Long,
    ): Helper {
        val client = requireApi()
        val server = client.server(id)
        val zone = server.zone ?: throw HostFailure(0, "UpCloud did not say where the server is")
        // The boot disk if one is marked, else the first disk.
        val disk = server.disks.firstOrNull { it.type == "disk" && it.boot }
            ?: server.disks.firstOrNull { it.type == "disk" }
            ?: throw HostFailure(0, "The server has no disk to encrypt")
        val plan = UpCloudCatalogue.helperPlan(client.plans())
            ?: throw HostFailure(0, "UpCloud has no plan big enough for the helper server")
        val template = client.debian() ?: throw HostFailure(0, "UpCloud has no Debian to install")
        // The state read before stopping is kept in server, so the cleanup below can tell whether
        // the server was running before and only then start it again.
        if (server.state != "stopped") {
            step("Switching the server off")
            client.stop(id)
            client.waitServer(id, waitMs, pollMs, "switching the server off") { it.state == "stopped" }
        }
        step("Starting a helper server")
        val helperId = try { client.create(
            hostname = "lp-helper-${(p.now() / 1000) % 1000000}",
            plan = plan.name,
            zone = zone,
            template = template.uuid,
            diskGb = plan.storageGb,
            tier = plan.tier,
            sshKey = publicKey,
            title = "ZalvoTix helper (deleted when the disk is encrypted)",
        ) } catch (e: Exception) {
            // The helper could not be created: start the server again if it was running before.
            if (server.state == "stopped") throw e
            val started = runCatching {
                client.start(id)
                client.waitServer(id, waitMs, pollMs, "starting the server again") { it.state == "started" }
            }.isSuccess
            val code = (e as? HostFailure)?.code ?: 0
            throw HostFailure(code, (e.message ?: "The helper server could not be created") +
                (if (started) ". The server is running again."
                else ". Left to do: the server could not be started again: start it in the UpCloud panel."))
        }
        val running = try {
            client.waitServer(helperId, waitMs, pollMs, "starting the helper") {
                it.state == "started" && !it.ip.isNullOrBlank()
            }
        } catch (e: Exception) {
            // The helper did not come up: delete it, and start the server
            // again if it was running before.
            val left = mutableListOf<String>()
            // Cleanup runs with runCatching so a failure here does not hide the original error,
            // which is rethrown below with whatever was left undone.
            val helperGone = runCatching {
                if (client.server(helperId).state != "stopped") {
                    client.stop(helperId, hard = true)
                    // The wait is capped at one minute so a stuck helper does not hold up the
                    // error for the full waitMs.
                    client.waitServer(helperId, minOf(waitMs, 60_000), pollMs,
                        "switching the helper off") { it.state == "stopped" }
                }
                client.delete(helperId, withDisks = true)
            }.isSuccess
            if (!helperGone) left += "the helper server (its name starts with lp-helper-) could not be deleted: " +
                "delete it in the UpCloud panel so it stops costing money"
            val started = runCatching {
                if (server.state != "stopped") {
                    client.start(id)
                    client.waitServer(id, waitMs, pollMs, "starting the server again") { it.state == "started" }
                }
            }.isSuccess
            if (!started) left += "the server could not be started again: " +
                "start it in the UpCloud panel"
            // A HostFailure keeps its code; any other exception is reported with code 0.
            val code = (e as? HostFailure)?.code ?: 0
            if (left.isEmpty()) throw HostFailure(code, (e.message
                ?: "The helper server did not start") +
                ". The helper was deleted and the server is running again.")
            throw HostFailure(code, (e.message
                ?: "The helper server did not start") + ". Left to do: " +
                left.joinToString("; ") + ".")
        }
        val helper = Helper(helperId, running.ip ?: "", disk.storage, disk.address)
        try {
            step("Moving the server's disk onto the helper")
            // The disk must be free before it can be attached elsewhere: detach, wait until the
            // storage is online, attach to the helper as a non-boot virtio disk, then wait again
            // before the helper uses it.
            client.detach(id, disk.address)
            // Wait until the storage is free again before attaching it.
            client.waitStorageOnline(disk.storage, waitMs, pollMs)
            client.attach(helperId, disk.storage, address = "virtio", boot = false)
            client.waitStorageOnline(disk.storage, waitMs, pollMs)
        } catch (e: Exception) {
            // The disk may be on either server: put it back and take the
            // helper down.
            abandonHelper(id, helper, step, waitMs, pollMs)
            // The original error is rethrown after the cleanup; abandonHelper reports its own
            // problems only through step.
            throw e
        }
        return helper
    }

    /** Stops the helper and detaches the disk from it, if both are still there. */
    private fun takeDiskBack(client: UpCloudApi, helper: Helper, waitMs: Long, pollMs: Long) {
        // If the helper can no longer be read, there is nothing to stop or detach and the call
        // returns quietly.
        val current = runCatching { client.server(helper.id) }.getOrNull() ?: return
        if (current.state != "stopped") {
            client.stop(helper.id)
            client.waitServer(helper.id, waitMs, pollMs, "switching the helper off") { it.state == "stopped" }
        }
        // The disks are taken from the state read before stopping; if the disk is not on the
        // helper, it is left where it is.
        val attached = current.disks.firstOrNull { it.storage == helper.diskId } ?: return
        client.detach(helper.id, attached.address)
        client.waitStorageOnline(helper.diskId, waitMs, pollMs)
    }

    override fun finishHelper(id: String, helper: Helper, step: (String) -> Unit, waitMs: Long, pollMs: Long) {
        val client = requireApi()
        step("Moving the disk back to the server")
        // The disk is detached from the helper before it is attached back at its old address as
        // the boot disk; attaching first would find it still in use.
        takeDiskBack(client, helper, waitMs, pollMs)
        client.attach(id, helper.diskId, helper.diskAddress, boot = true)
        client.waitStorageOnline(helper.diskId, waitMs, pollMs)
        step("Starting the server from its encrypted disk")
        client.start(id)
        client.waitServer(id, waitMs, pollMs, "starting the server") { it.state == "started" }
        step("Deleting the helper server")
        // A helper left behind costs money but does not fail the server,
        // which is running by now.
        try {
            client.delete(helper.id, withDisks = true)
        } catch (e: Exception) {
            step("The helper server could not be deleted. Delete it in the UpCloud panel " +
                "(its name starts with lp-helper-) so it stops costing money.")
        }
    }

    override fun abandonHelper(id: String, helper: Helper, step: (String) -> Unit, waitMs: Long, pollMs: Long) {
        val client = requireApi()
        try {
            step("Putting the disk back")
            // Any failure in this block, including from takeDiskBack, ends in the message below,
            // so this method never throws.
            takeDiskBack(client, helper, waitMs, pollMs)
            // Attach only if the disk is not on the server already.
            if (client.server(id).disks.none { it.storage == helper.diskId }) {
                client.attach(id, helper.diskId, helper.diskAddress, boot = true)
                client.waitStorageOnline(helper.diskId, waitMs, pollMs)
            }
            // The helper is deleted before the server is started, so a failed start still leaves
            // no helper running.
            client.delete(helper.id, withDisks = true)
            step("Starting the server again")
            try {
                client.start(id)
                client.waitServer(id, waitMs, pollMs, "starting the server again") { it.state == "started" }
            } catch (e: Exception) {
                step("The server could not be started again. Start it in the UpCloud panel.")
            }
        } catch (e: Exception) {
            step("Could not tidy up completely. Look in the UpCloud panel for a server " +
                "whose name starts with lp-helper- and delete it, and check that your " +
                "server has its disk and is switched on.")
        }
    }

    // Nothing was bought, nothing to cancel.
    override fun discardQuote(quote: Quote) = Unit

    companion object {
        // UpCloud's own state words, translated; anything else gets spaces
        // for underscores and a capital first letter.
        fun stateWords(s: String) = when (s) {
            "started" -> "Running"
            "stopped" -> "Switched off"
            "maintenance" -> "Setting up"
            "error" -> "Error"
            else -> s.replace('_', ' ')
                .replaceFirstChar { it.uppercase(Locale.ROOT) }
        }
    }
}
