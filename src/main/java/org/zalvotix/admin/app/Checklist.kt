/*
 * Turns the Controller's current state into the setup checklist: six groups (providers, servers,
 * domains and DNS, backups, VPN devices, alerts), each a list of items with a state, a message, an
 * optional action and optional facts. groups() runs the private builders in display order, and
 * summary() counts item states across whatever groups it is given. The builders only read from the
 * controller. The actions are lambdas that, when run later, change the screen, open a provider or
 * server section, or update settings. Nothing is cached here, so every call rebuilds the whole
 * list from the controller's current values.
 */
package org.zalvotix.admin.app

import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.domains.CheckState
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.ProviderType
import org.zalvotix.admin.model.plural
import org.zalvotix.admin.provider.Capability
import org.zalvotix.admin.provider.ProviderCatalogue
import org.zalvotix.admin.vpn.WgConfig

/**
 * Builds the checklist: providers, servers, domains, backups, devices and alerts.
 *
 * Anything it has not managed to check is shown as waiting or still checking, never as done.
 */

class Checklist(private val c: Controller) {

    /** Milliseconds. */
    private fun now() = c.p.now().toLong()

    /**
     * The order of the builders in this list is the order the groups are returned in. Each builder
     * returns exactly one group, never an empty list of groups.
     */
    fun groups(): List<CheckGroup> {
        c.secretsRev // read so the result follows changes to the secrets
        return listOf(
            providers(), servers(), domains(), backups(), devices(), alerts(),
        )
    }

    fun summary(groups: List<CheckGroup> = groups()): Summary {
        val all = groups.flatMap { it.items }
        return Summary(
            done = all.count { it.state == ItemState.DONE },
            total = all.size,
            attention = all.count { it.state == ItemState.ATTENTION },
            waiting = all.count { it.state == ItemState.WAITING },
        )
    }

    // --- Providers -----------------------------------------------------------------

    private fun providers(): CheckGroup {
        // OVH is counted as connected when any account has type OVH, even if the provider registry
        // does not list it. distinct() drops the second "ovh" when both sources report it, so it
        // is not shown twice.
        val connected = buildList {
            if (c.accounts.any { it.type == ProviderType.OVH }) add("ovh")
            addAll(c.providers.connectedIds)
        }.distinct()
        if (connected.isEmpty()) return CheckGroup(
            "providers", "Providers",
            listOf(
                CheckItem(
                    "providers", "Connect a company",
                    "Hosting, DNS, storage or VPN. Each is connected once with a key kept in LibreVault.",
                    ItemState.TODO,
                    CheckAction("Open Providers") { c.screen = Screen.Providers },
                ),
            ),
        )
        // byId is used only as a filter: ids the catalogue does not know are dropped from the
        // group. Display name and state come from c.providers.
        return CheckGroup("providers", "Providers", connected.mapNotNull { id ->
            ProviderCatalogue.byId(id) ?: return@mapNotNull null
            val name = c.providers.displayName(id)
            val where = c.providers.state(id)
            val open = CheckAction("Open $name") { c.providers.open(id) }
            // This when has no else branch, so it must cover every ConnState value, and a new
            // value needs a branch here. Only FAILED gives ATTENTION, and only OFF and BUILTIN
            // carry the plain open action.
            when (where.conn) {
                ConnState.OK -> CheckItem("p-$id", name, where.message, ItemState.DONE)
                // A key that cannot be verified still counts as DONE, with a fixed message in
                // place of the provider's own.
                ConnState.UNVERIFIED -> CheckItem(
                    "p-$id", name,
                    "Saved in LibreVault. It can't be checked automatically.",
                    ItemState.DONE,
                )
                ConnState.FAILED -> CheckItem(
                    "p-$id", name, where.message, ItemState.ATTENTION,
                    CheckAction("Fix the key") { c.providers.open(id) },
                )
                ConnState.UNREACHABLE -> CheckItem(
                    "p-$id", name, "Couldn't reach $name to check. Will try again.",
                    ItemState.WAITING,
                )
                // While locked, the message comes from the secrets status rather than from the
                // provider state.
                ConnState.LOCKED -> CheckItem(
                    "p-$id", name, LibreVaultNeeded.line(c.secrets.status),
                    ItemState.WAITING,
                )
                ConnState.CHECKING -> CheckItem("p-$id", name, where.message, ItemState.WAITING)
                ConnState.OFF, ConnState.BUILTIN -> CheckItem(
                    "p-$id", name, where.message, ItemState.TODO, open,
                )
            }
        })
    }

    // --- Servers -------------------------------------------------------------------

    /** Is the unlock address pinned in the unlock known_hosts file? Null when there is no unlock target. */
    private fun unlockPinned(s: Server): Boolean? {
        // Returns null when the server has no unlock target, so no trust fact is shown. A
        // known_hosts file whose read gives null counts as not pinned.
        val target = Commands.unlockTarget(s, c.hosts) ?: return null
        val pinned = c.p.local.readText(c.p.launcher.knownHostsUnlockPath())
            ?: return false
        val (host, port) = target
        return pinned.lineSequence().any { line ->
            val hosts = line.trim().substringBefore(' ').split(',')
            hosts.any { it == host || it == "[$host]:$port" }
        }
    }

    private fun servers(): CheckGroup {
        if (c.servers.isEmpty()) return CheckGroup(
            "servers", "Servers",
            listOf(
                CheckItem(
                    "add-server", "Add your first server", "Rent one, or add one you already have.",
                    ItemState.WAITING, CheckAction("Add a server") { c.screen = Screen.Edit(null) },
                ),
            ),
        )
        val items = mutableListOf<CheckItem>()
        for (s in c.servers) {
            // A server with no reach entry yet is treated as UNKNOWN and ends in the checking or
            // no-address branch.
            val reach = c.reach[s.id] ?: Reach.UNKNOWN
            val pinned = unlockPinned(s)
            val facts = buildList {
                if (pinned != null) {
                    add(Fact(if (pinned) "Unlock address trusted" else "Unlock address not trusted yet", pinned))
                }
                // A missing read-only key gives a fact valued null rather than false, while a
                // present key gives true.
                add(Fact(if (s.readOnlyKey) "Read-only key" else "No read-only key",
                    if (s.readOnlyKey) true else null))
            }
            // This is a var so that the unlock branch can replace the default Open action.
            var action: CheckAction? = CheckAction("Open") { c.focus(s.id) }
            val flagged = c.attention(s.id)
            val toFinish = c.setup.left(s)
            // The first matching branch wins, so the order sets precedence. An online server that
            // is flagged and whose unlock address is unpinned shows the flagged text as ATTENTION,
            // not the trust message. An online server with nothing flagged and nothing left to
            // finish is DONE with no action.
            items += when {
                reach == Reach.WAITING_UNLOCK -> {
                    // Waiting for the disk password: offer to unlock when the server has an unlock setup.
                    if (s.unlock != null) action = CheckAction("Unlock") {
                        c.focus(s.id); c.unlock(s)
                    }
                    CheckItem("s-${s.id}", s.name, "Waiting for its disk password.", ItemState.WAITING,
                        action, facts)
                }
                reach == Reach.UNREACHABLE -> CheckItem("s-${s.id}", s.name,
                    "Not answering. It may be off, or the address may have changed.",
                    ItemState.ATTENTION, action, facts)
                reach == Reach.ONLINE && flagged.isNotEmpty() -> CheckItem("s-${s.id}", s.name,
                    flagged.joinToString(" · "), ItemState.ATTENTION, action, facts)
                reach == Reach.ONLINE && pinned == false -> CheckItem("s-${s.id}", s.name,
                    "Online. You will be asked to trust its unlock address the first time you unlock it.",
                    ItemState.TODO, action, facts)
                reach == Reach.ONLINE && toFinish > 0 -> CheckItem("s-${s.id}", s.name,
                    "Online. " + if (toFinish == 1) "1 thing left to finish setting up."
                        else "$toFinish things left to finish setting up.",
                    ItemState.TODO, action, facts)
                reach == Reach.ONLINE -> CheckItem("s-${s.id}", s.name, "Online. Fully set up.",
                    ItemState.DONE, null, facts)
                reach == Reach.UNKNOWN && s.host.isBlank() && s.sshAlias.isNullOrBlank() ->
                    CheckItem("s-${s.id}", s.name, "No address yet.", ItemState.WAITING,
                        CheckAction("Edit") { c.screen = Screen.Edit(s) }, facts)
                else -> CheckItem("s-${s.id}", s.name, "Checking…", ItemState.TODO, null, facts)
            }
        }
        // runsZalvoTix may be null. Only an explicit true counts as found.
        val onPortal = c.servers.count { it.runsZalvoTix == true }
        // When every server runs it, the message says so. Otherwise it gives a count; for example,
        // 2 of 3 servers gives "Found on 2 of 3 servers."
        items += if (onPortal > 0) {
            CheckItem("lp", "ZalvoTix",
                if (onPortal == c.servers.size) "Found on every server."
                else "Found on $onPortal of ${c.servers.size} servers.",
                ItemState.DONE)
        } else {
            CheckItem("lp", "ZalvoTix", "This app has not found ZalvoTix on any server yet.",
                ItemState.TODO, CheckAction("Set up a new server") { c.installer.open() })
        }
        return CheckGroup("servers", "Servers", items)
    }

    // --- Domains and DNS -----------------------------------------------------------

    private fun domains(): CheckGroup {
        val rows = c.domains.rows()
        if (rows.isEmpty()) return CheckGroup(
            "dns", "Domains & DNS",
            listOf(
                CheckItem("domains", "Your domains",
                    "Connect deSEC, OVH or Namecheap to list your domains, or add one by hand. Optional.",
                    ItemState.TODO,
                    CheckAction("Open Domains") {
                        // Opens Domains on the first server that is not a paired member; a null
                        // pairing counts as not a member. If no server qualifies, the action does
                        // nothing.
                        c.servers.firstOrNull { it.paired?.isMember != true }
                            ?.let { c.openSection(it, ServerSection.DOMAINS) }
                    },
                ),
            ),
        )
        // Each domain collects facts and notes. Any note makes the item ATTENTION, with all notes
        // joined as its message. Facts valued null are shown without making the item ATTENTION.
        return CheckGroup("dns", "Domains & DNS", rows.map { row ->
            val live = row.live
            val facts = mutableListOf<Fact>()
            val notes = mutableListOf<String>()
            if (live == null) facts += Fact("DNS: checking", null)
            else if (!live.reached) {
                facts += Fact("DNS not answering", false)
                notes += "No DNS answer for this domain."
            } else {
                val by = row.answeredBy ?: "an unknown company"
                facts += Fact("DNS answered by $by", true)
            }
            // DNSSEC being off gives a fact valued null and never a note. When DNSSEC is unknown,
            // no fact is added.
            when (row.dnssec) {
                true -> facts += Fact("DNSSEC on", true)
                false -> facts += Fact("DNSSEC off", null)
                null -> {}
            }
            // The records fact appears only once at least one of the domain's own records has been
            // checked.
            if (live != null && live.ownChecked > 0) {
                if (live.ownMissing == 0) facts += Fact("Records healthy", true)
                else {
                    facts += Fact("${plural(live.ownMissing, "record")} of yours not showing", false)
                    notes += "${live.ownMissing} records ${Brand.name} made are not showing in DNS."
                }
            }
            // Expiry within 30 days needs attention, and a negative count means already expired.
            // For example, daysLeft 12 adds a false "Renews in 12 days" fact and a note, while
            // daysLeft 45 adds a true fact with the expiry date.
            if (row.daysLeft != null) {
                if (row.daysLeft <= 30) {
                    facts += Fact(if (row.daysLeft < 0) "Expired" else "Renews in ${plural(row.daysLeft, "day")}", false)
                    notes += if (row.daysLeft < 0) "The domain has expired."
                        else "Renews in ${plural(row.daysLeft, "day")}."
                } else facts += Fact("Renews ${row.expires}", true)
            }
            if (row.mail) {
                // Mail checks are looked up by domain name. The first element of the pair holds
                // the individual checks, and any state other than OK marks the records incomplete.
                val mail = c.domains.mailChecks[row.name]
                if (mail == null) facts += Fact("Mail records: not checked yet", null)
                else if (mail.first.any { it.state != CheckState.OK }) {
                    facts += Fact("Mail records incomplete", false)
                    notes += "Some mail records are missing or different."
                } else facts += Fact("Mail records complete", true)
            }
            val open = CheckAction("Open") { c.domains.open(row.name) }
            if (notes.isNotEmpty()) CheckItem(
                "d-${row.name}", row.name, notes.joinToString(" "),
                ItemState.ATTENTION, open, facts,
            ) else CheckItem(
                "d-${row.name}", row.name,
                if (live == null) "Checking…" else "DNS is answering and nothing is due soon.",
                if (live == null) ItemState.TODO else ItemState.DONE,
                // Offer to open the domain while its mail records are still unchecked.
                if (row.mail && c.domains.mailChecks[row.name] == null) open else null,
                facts,
            )
        })
    }

    // --- Backups -------------------------------------------------------------------

    private fun backups(): CheckGroup {
        val items = mutableListOf<CheckItem>()
        // Only servers that explicitly report runsZalvoTix as true get a backup item.
        val onIt = c.servers.filter { it.runsZalvoTix == true }
        // With no ZalvoTix server there is one placeholder item. The off-site storage item is
        // still appended below.
        if (onIt.isEmpty()) items += CheckItem(
            "backup-none", "Backups",
            "Once a server runs ZalvoTix, its backup destination is listed here.", ItemState.TODO,
        )
        onIt.forEach { s ->
            val copy = c.storageBoxes.outsideCopy(s)
            items += if (copy != null) CheckItem(
                "backup-${s.id}", "Backups on ${s.name}", copy, ItemState.DONE,
                null, listOf(Fact(copy, true)),
            ) else CheckItem(
                "backup-${s.id}", "Backups on ${s.name}",
                "Check in the server's own panel: this app can't see its backup destination yet.",
                ItemState.TODO,
                // It lives in the server's own panel, which is one click away.
                s.webUrl?.takeIf { it.isNotBlank() }?.let {
                    CheckAction("Open ZalvoTix") { c.openPanel(s) }
                },
            )
        }
        // Only providers in the registry's connected ids that can store backups are considered. An
        // OVH account seen only through accounts is not included here.
        val stores = ProviderCatalogue.with(Capability.STORE_BACKUPS, c.providers.connectedIds)
        val ok = stores.firstOrNull { c.providers.state(it.id).conn == ConnState.OK }
        val failed = stores.firstOrNull { c.providers.state(it.id).conn == ConnState.FAILED }
        // FAILED is checked before OK, so one failing store makes the item ATTENTION even when
        // another store is OK. The first store in the list wins within each case.
        items += when {
            failed != null -> CheckItem(
                "storage", "Off-site storage",
                "${failed.name}: ${c.providers.state(failed.id).message}", ItemState.ATTENTION,
                CheckAction("Fix the key") { c.providers.open(failed.id) },
            )
            ok != null -> CheckItem(
                "storage", "Off-site storage",
                "${ok.name} is connected, at a different company from your server.", ItemState.DONE,
            )
            // The remaining case covers stores that exist but where none is OK or FAILED, whatever
            // their other states. The message names only the first store.
            stores.isNotEmpty() -> CheckItem(
                "storage", "Off-site storage",
                "${stores.first().name} is saved. LibreVault has to be ready to check it.", ItemState.WAITING,
            )
            else -> CheckItem(
                "storage", "Off-site storage",
                "Optional: a storage box or bucket at a different company keeps backups safe if one company has a problem.",
                ItemState.TODO, CheckAction("Open Providers") { c.screen = Screen.Providers },
            )
        }
        return CheckGroup("backups", "Backups", items)
    }

    // --- Devices and VPN -----------------------------------------------------------

    /** Opens People on the first usable candidate's server, else on the first server that is not a paired member. */
    private fun openDevices() {
        // Prefers the server of the first candidate marked ok. Otherwise it takes the first server
        // that is not a paired member, and if there is neither, it opens nothing.
        val s = c.devices.candidates().firstOrNull { it.ok }?.server
            ?: c.servers.firstOrNull { it.paired?.isMember != true }
        s?.let { c.openSection(it, ServerSection.PEOPLE) }
    }

    private fun devices(): CheckGroup {
        val devices = c.settings.vpnDevices
        // Maps server ids to names for the messages below. An id with no matching server is shown
        // as the raw id.
        val names = c.servers.associate { it.id to it.name }
        val open = CheckAction("Open People") { openDevices() }
        if (devices.isEmpty()) {
            val reachable = c.devices.candidates()
            // The hint depends on whether any candidate is ok. The add action below is given only
            // in that same case.
            val why = when {
                reachable.any { it.ok } -> "Give each one a private connection to your servers. Optional."
                else -> "Needs a server with ZalvoTix's private network switched on. Optional."
            }
            return CheckGroup("vpn", "VPN", listOf(
                CheckItem("devices", "Your phones and computers", why, ItemState.TODO,
                    // Only a real action when there is a server to act on.
                    if (c.devices.candidates().any { it.ok }) CheckAction("Add a device") { openDevices() }
                    else null),
            ))
        }
        // Issues are the overlaps WgConfig reports for each device, plus one line per device with
        // pending revocations. For example, a device "laptop" pending on ["s1", "x9"] with s1
        // named "Web" gives "laptop is not yet taken off Web, x9."
        val issues = devices.flatMap { device ->
            WgConfig.overlaps(device, names) + if (device.revokePending.isNotEmpty())
                listOf("${device.name} is not yet taken off ${device.revokePending.joinToString(", ") { names[it] ?: it }}.")
            else emptyList()
        }
        // Only the first issue is shown, even when there are several. When there are no issues,
        // every device name is listed and the item is DONE.
        return CheckGroup("vpn", "VPN", listOf(
            if (issues.isEmpty()) CheckItem(
                "devices", "Your phones and computers",
                "${devices.size} ${if (devices.size == 1) "device" else "devices"}: ${devices.joinToString(", ") { it.name }}.",
                ItemState.DONE, open,
            ) else CheckItem("devices", "Your phones and computers",
                issues.first(), ItemState.ATTENTION, open),
        ))
    }

    // --- Alerts --------------------------------------------------------------------

    private fun alerts(): CheckGroup {
        val item = when {
            // A missing notifier is ATTENTION whatever the setting says, so the on/off setting is
            // only looked at when notifications can be shown.
            !c.p.notifier.available -> CheckItem(
                "notify", "Desktop notifications",
                "This computer has no way to show them. Install notify-send (libnotify-bin).",
                ItemState.ATTENTION,
            )
            // The Turn on action writes back a copy of the current settings with only the
            // notifications flag changed.
            !c.settings.notifications -> CheckItem(
                "notify", "Desktop notifications",
                "Switched off. You will not hear about a server going down.", ItemState.TODO,
                CheckAction("Turn on") { c.updateSettings(c.settings.copy(notifications = true)) },
            )
            else -> CheckItem(
                "notify", "Desktop notifications", "On. You hear once when a server changes.", ItemState.DONE,
                CheckAction("Send a test") { c.testNotification() },
            )
        }
        return CheckGroup("alerts", "Alerts", listOf(item))
    }

    companion object {
        /**
         * One day in milliseconds, 24 × 60 × 60 × 1000, the same unit that now() returns.
         */
        const val DAY = 86_400_000L
    }
}
