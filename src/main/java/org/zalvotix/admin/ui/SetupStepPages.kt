/*
 * Compose pages for the setup walk-through: how people log in to a server, which devices share its
 * private network, and whether a web address's DNS records are right, plus small sheets and menus
 * those pages open. Each page gets a StepCtx from the controller's installer and draws nothing
 * when that context has no server. LaunchedEffect blocks keyed on the server id or domain start
 * background reads and checks. Buttons hand work to remembered Actor objects that run an install
 * step with a StepChoice. Most of what the pages show is read back from state held on the
 * Controller (inventory, scan results, settings, DNS rows), so the pages redraw as that state
 * changes.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.launch

import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.Screen
import org.zalvotix.admin.app.ServerSection
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.domains.CheckState
import org.zalvotix.admin.install.DnsRecordsStep
import org.zalvotix.admin.install.HardenStep
import org.zalvotix.admin.install.RootLogin
import org.zalvotix.admin.install.StepChoice
import org.zalvotix.admin.install.StepCtx
import org.zalvotix.admin.install.StepMode
import org.zalvotix.admin.install.WebAddressState
import org.zalvotix.admin.install.WebAddresses
import org.zalvotix.admin.model.DeviceNames
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.plural
import org.zalvotix.admin.status.SshMode

/** The actor's error, or its progress while it is busy. */
@Composable
fun ErrorCard(a: Actor) {
    // An error always wins over progress. A busy actor with blank progress, or an idle one without
    // an error, draws nothing.
    val err = a.error
    when {
        err != null -> PageBlock { NoteLine(err, Lp.red, LpIcons.warn) }
        a.busy && a.progress.isNotBlank() -> PageLoading(a.progress)
    }
}

/** Shows how the server lets people log in, and offers to make it keys only. */
@Composable
fun SaferLoginsPage(c: Controller, ctx: StepCtx? = null) {
    // A caller such as LoginsSection can pass the context for a chosen server; without one, the
    // installer's current context is used.
    val installer = c.installer
    val realCtx = ctx ?: installer.ctx()
    // Keeping separate actors lets the busy state and error of one action show only beside its own
    // button. Here a covers turning off password logins and ka covers installing the read-only
    // key.
    val a = rememberActor(c)
    val ka = rememberActor(c)
    // With no server in the context the page ends here and draws nothing.
    val server = realCtx.server ?: return
    // A non-null inventory means a scan finished and reported keyOnly; scan holds the last
    // attempt, whose message explains a failed check.
    val inv = c.adopt.inventory[server.id]
    val scan = c.adopt.scan[server.id]
    // The screen shows "checking" until the first check is DONE. Keyed on
    // the server id, so opening the step kicks one off, and it can never
    // read "no" before it has even looked.
    var verifying by remember(server.id) { mutableStateOf(false) }
    LaunchedEffect(server.id) {
        // A scan runs only when no inventory is on file yet and SSH is available, so revisiting a
        // checked server costs nothing.
        if (c.adopt.inventory[server.id] != null) return@LaunchedEffect
        if (!c.hasSsh(server)) return@LaunchedEffect
        verifying = true
        // Resetting in finally clears the flag even when scanNow throws or the effect is
        // cancelled; otherwise the page would stay on its loading line.
        try { c.adopt.scanNow(server) } finally { verifying = false }
    }
    // The read-only key is installed by itself when the step runs on its own.
    LaunchedEffect(server.id, c.hasSsh(server)) {
        // Keyed on hasSsh too, so the effect runs again once SSH becomes available, and skips a
        // server that already has the read-only key.
        if (server.readOnlyKey) return@LaunchedEffect
        if (!c.hasSsh(server)) return@LaunchedEffect
        // Only in AUTO mode; otherwise the Checks row offers a retry only after an error.
        if (realCtx.mode(HardenStep.id) == StepMode.AUTO) {
            ka.run(HardenStep, realCtx, StepChoice("readonly", "Install the read-only key"))
        }
    }
    // Closing public SSH (the SSH over the VPN step) records what it changed; while that record is
    // there, SSH can be opened again here, whether or not the logins could be checked.
    var reopening by remember(server.id) { mutableStateOf(false) }
    var reopenSays by remember(server.id) { mutableStateOf<String?>(null) }
    // The record is stored under the server id plus ":sshvpn-rules", e.g. "s1:sshvpn-rules" for id
    // "s1". The button sits above the when, so it still shows when that block ends the page early.
    if (c.settings.stepChoices["${server.id}:sshvpn-rules"] != null) {
        reopenSays?.let { PageBlock { NoteLine(it, Lp.amber, LpIcons.warn) } }
        PillButton("Open SSH again", LpIcons.unlock, {
            reopening = true
            // A null answer from reopen is shown as the default success line; any text it returns
            // is shown in amber instead. The text stays for as long as the same server is shown.
            c.scope.launch { try { reopenSays = c.sshVpn.reopen(server) ?: "SSH is open to the internet again." } finally { reopening = false } }
        }, Modifier.fillMaxWidth(), enabled = c.hasSsh(server), busy = reopening, busyLabel = "Working\u2026")
    }

    when {
        // SAFE: only your keys get in.
        inv?.keyOnly == true -> {
            // "root works" is added only when RootLogin applies and the admin login is confirmed
            // true. A null or false result gives the plain line.
            val who = if (RootLogin.applies(realCtx)) {
                if (RootLogin.adminOk(realCtx) == true) "Passwords off \u00b7 keys only \u00b7 root works"
                else "Passwords off \u00b7 keys only"
            } else "Passwords off \u00b7 keys only"
            PageState(LpIcons.key, "Only your devices get in", who, Lp.green)
        }
        // NOT YET SAFE: passwords are still allowed. One button closes it.
        inv?.keyOnly == false -> {
            // The page goes on to the login facts and the "Turn off password logins" button below.
            PageState(LpIcons.key, "Passwords can still log in",
                "Anyone on the internet can keep guessing. With keys only, just your devices get in.", Lp.orange)
        }
        // COULDN'T CHECK: say so, with a way to try again.
        !verifying && (scan != null || !c.hasSsh(server)) -> {
            // A blank scan message is replaced, and so is a missing one (no SSH), with the "didn't
            // answer" line.
            PageState(LpIcons.key, "Couldn't check the logins",
                scan?.message?.ifBlank { null } ?: "${server.name} didn't answer over SSH.", Lp.amber)
            PillButton("Check again", LpIcons.refresh,
                { verifying = true; c.scope.launch { try { c.adopt.scanNow(server) } finally { verifying = false } } },
                Modifier.fillMaxWidth(), style = PillStyle.PRIMARY, enabled = c.hasSsh(server))
            // Returning here drops the cards below and WalkNext until the check succeeds.
            return
        }
        // STILL ASKING: label it as still looking.
        else -> { PageLoading("Checking how ${server.name} lets people log in\u2026"); return }
    }

    // -- THE FACTS AND THE CONSEQUENCE ----------------------------------
    val here = if (c.p.device.kind == "android") "This phone" else "This computer"
    val hereLower = here.lowercase()

    // Root is set up by itself when the step runs on its own, and tried
    // again once LibreVault becomes available.
    val rootA = rememberActor(c)
    val rootLogin = RootLogin.applies(realCtx)
    val vaultUp = c.secretsAvailable
    // Keyed on vaultUp, so root setup is tried again when the secrets become available. It runs
    // only in AUTO mode, and the "auto" value goes only with this automatic run.
    LaunchedEffect(server.id, vaultUp) {
        if (!rootLogin || realCtx.mode(HardenStep.id) != StepMode.AUTO) return@LaunchedEffect
        rootA.run(HardenStep, realCtx, StepChoice("root", "Set up root", values = mapOf("auto" to "1")))
    }

    // With no vault the server key can't be there, so it only counts
    // while LibreVault is available.
    val keysReal = c.sshMode[server.id] == SshMode.OK
    // Both are tri-state: true, false, or null when unknown. Both are null when RootLogin doesn't
    // apply.
    val adminLogin = if (rootLogin) RootLogin.adminOk(realCtx) else null
    val sparePassword = if (rootLogin) RootLogin.passwordKept(realCtx) else null
    // An enrolled server key counts only while the vault is up, as the comment above explains.
    val serverKey = vaultUp && c.enroll.serverKey(server) != null

    PageCard(LpIcons.user, "How you log in",
        info = "Each one is opened by this $hereLower's key. Everyday is the login for terminals and files. Admin is root, the server's all-powerful login, used for updates and settings. Checks use a key that can only look, so a check can never change anything.") {
        // The login chip shows the SSH user only once this device's key has been confirmed.
        PageRow(LpIcons.check, "Everyday",
            if (keysReal) "$here \u00b7 for terminals and files"
            else "No key of this $hereLower logs in yet",
            if (keysReal) TileTone.GREEN else TileTone.AMBER,
            action = { if (keysReal) LoginChip(server.sshUser) })
        if (rootLogin) {
            PageRow(LpIcons.key, "Admin",
                when {
                    // Order matters: a confirmed login beats a running attempt. An error shows
                    // only when the login is known to fail. Unknown (null) reads as waiting for
                    // the vault, and a false result with no error or run in flight reads as
                    // automatic.
                    adminLogin == true -> "$here \u00b7 for updates and settings"
                    rootA.busy -> rootA.progress.ifBlank { "Trying root's login\u2026" }
                    // Green when the login works, amber for an error with nothing running,
                    // otherwise blue. The retry in action appears only for a failed login with an
                    // error and no run in flight.
                    rootA.error != null && adminLogin == false -> rootA.error!!
                    adminLogin == null -> "Opens once LibreVault is ready"
                    else -> "Set up by itself"
                },
                if (adminLogin == true) TileTone.GREEN else if (rootA.error != null && !rootA.busy) TileTone.AMBER else TileTone.BLUE,
                tags = if (adminLogin == true) listOf("Automatic" to Lp.green) else emptyList(),
                action = {
                    if (adminLogin == false && rootA.error != null && !rootA.busy) PillButton("Try again", LpIcons.refresh,
                        { rootA.run(HardenStep, realCtx, StepChoice("root", "Set up root")) })
                })
        }
        // An installed read-only key wins over any busy state or error left on ka. An error's own
        // message replaces the default line.
        PageRow(LpIcons.eye, "Checks", when {
            server.readOnlyKey -> "Can't change anything"
            ka.busy -> "Setting it up\u2026"
            ka.error != null -> ka.error!!
            else -> "Set up by itself when the server answers"
        }, if (server.readOnlyKey) TileTone.GREEN else if (ka.error != null) TileTone.AMBER else TileTone.BLUE,
            tags = if (server.readOnlyKey) listOf("Automatic" to Lp.green) else emptyList(),
            action = {
                if (!server.readOnlyKey && ka.error != null && !ka.busy) PillButton("Try again", LpIcons.refresh,
                    { ka.run(HardenStep, realCtx, StepChoice("readonly", "Install the read-only key")) })
            })
    }

    if (rootLogin) {
        PageCard(LpIcons.shield, "Spare way in", "If this $hereLower is lost",
            info = "If you lose this $hereLower, another device can still get in. The server's key in LibreVault lets a new phone or computer add its own key. The root password is made by ZalvoTix, strong and random, and kept only in LibreVault. It works only on your hosting company's web console: password logins over SSH stay off. Show or copy it from the vault.") {
            PageRow(LpIcons.key, "Server key",
                if (serverKey) "Kept in LibreVault" else "Made available once LibreVault is ready",
                if (serverKey) TileTone.GREEN else TileTone.AMBER)
            PageRow(LpIcons.lock, "Root password",
                if (sparePassword == true) "Kept in LibreVault" else "Made available once LibreVault is ready",
                if (sparePassword == true) TileTone.GREEN else TileTone.AMBER)
        }
        // A disk counts as encrypted when any one holds: an unlock is set, the pairing reports
        // disk unlock, or the backup servers report it encrypted.
        val disk = server.unlock != null || server.paired?.diskUnlock == true || c.backupServers.encrypted(server)
        // A null pairing counts as not a member, so the card shows; only a paired member hides it.
        if (disk && server.paired?.isMember != true) {
            PageCard(LpIcons.lock, "Disk password", "So it can restart and unlock by itself") {
                val kept = c.savedUnlockInVault(server)
                PageRow(LpIcons.key, "Disk encryption password",
                    when {
                        kept -> "Kept in LibreVault \u00b7 it unlocks by itself after a restart"
                        // Before the vault answers we don't KNOW it's unsaved:
                        // "Not saved" in that window is a lie, so say we're checking.
                        c.secretsAvailable && c.diskPasswordMissingToDo(server) ->
                            "Not saved yet. Without it the server waits for someone to type it after a restart"
                        c.secretsAvailable -> "Checking LibreVault\u2026"
                        else -> "Made available once LibreVault is ready"
                    },
                    if (kept) TileTone.GREEN else if (c.secretsAvailable && !c.diskPasswordMissingToDo(server)) TileTone.BLUE else TileTone.AMBER,
                    action = { if (kept) LoginChip("LibreVault") })
            }
        }
        LibreVaultLine(c, "root password and keys")
    }

    // -- A PENDING CHANGE FOR THIS SERVER SHOWS ON THIS PAGE -------------
    c.adopt.change?.let { if (it.serverId == server.id) ChangeBox(c, server, false) }

    // Errors and progress from the hardening action show just above its button.
    ErrorCard(a)

    // The button appears only when the inventory says passwords still work, and shows a's busy
    // state.
    if (inv?.keyOnly == false) {
        PillButton("Turn off password logins", LpIcons.lock,
            { a.run(HardenStep, realCtx, StepChoice("hardening", "Make SSH key-only")) },
            Modifier.fillMaxWidth(), style = PillStyle.POSITIVE, enabled = c.hasSsh(server),
            busy = a.busy, busyLabel = "Working\u2026")
    }
    // Not keyed, so the fold stays open or shut for as long as this page stays in composition.
    var nervous by remember { mutableStateOf(false) }
    PageBlock {
        FoldLink("What could go wrong?", nervous) { nervous = !nervous }
        if (nervous) {
            TickLine("You see exactly what changes first, and nothing happens until you say yes.", LpIcons.check)
            TickLine("The new settings are checked before SSH uses them, and the last key that works is never removed.", LpIcons.check)
            TickLine("Logging in with a password stops working, yours too. Your devices' keys keep working.", LpIcons.alert, Lp.amber)
            TickLine("If you are ever locked out, Get me back in on the server's page opens it again.", LpIcons.check)
        }
    }
    WalkNext(c)
}

/** Puts this device on the server's private network, and lists who else is on it. */
@Composable
fun DevicesStepPage(c: Controller) {
    val installer = c.installer
    val ctx = installer.ctx()
    // With no server in the installer's context nothing is drawn.
    val server = ctx.server ?: return
    val here = if (c.p.device.kind == "android") "phone" else "computer"

    // Every label, tone and count on this page follows this one value.
    val route = c.networks.upFor(server.id)
    if (route) PageState(LpIcons.phone, "This $here is on the private network",
        "It reaches ${server.name} from anywhere, privately.", Lp.green)
    else PageState(LpIcons.phone, "Reach ${server.name} from anywhere",
        "Put this $here on the server's private network.")

    // -- WHO'S ON THIS SERVER'S PRIVATE NETWORK -------------------------
    val peopleHere = c.devices.devicesOf(server)
    var addingDevice by remember { mutableStateOf(false) }

    PageCard(LpIcons.users, "Devices",
        peopleHere.size.plus(if (route && peopleHere.isEmpty()) 1 else 0).let {
            if (it == 0) "None yet" else it.plural("device") + " on the network"
        }, Lp.cyan) {
        // This device first.
        PageRow(if (here == "phone") LpIcons.phone else LpIcons.monitor, "This $here",
            if (route) "On the private network" else "Not on it yet",
            if (route) TileTone.GREEN else TileTone.BLUE,
            tags = listOf((if (route) "Connected" else "Not connected") to (if (route) Lp.green else Lp.amber)),
            action = { if (route) Icon(LpIcons.check, null, tint = Lp.green) })
        for (d in peopleHere) {
            // The name under which this server knows the device is used when a peer entry exists,
            // and it is the key for the live lookup by name.
            val peer = d.peers.firstOrNull { it.serverId == server.id }
            val name = peer?.remoteName ?: d.name
            val live = c.peopleHub.serverDevices[server.id]
            // A device missing from the live list counts as not connected.
            val lsd = live?.firstOrNull { it.name == name }
            val up = lsd?.connected == true
            val label = DeviceNames.title(d.name, platform = d.platform)
            // A device with no peer entry for this server gets "Being taken off"; otherwise the
            // line joins the live note with words built from the connection state and last
            // handshake time, measured against now.
            val line = if (d.peers.any { it.serverId == server.id }) DeviceNames.rowLine(lsd?.note,
                DeviceWords.line(up, lsd?.lastHandshakeMs, c.p.now(), null, false)) else "Being taken off"
            // Only "android" and "ios" platforms get the phone icon.
            PageRow(if (d.platform == "android" || d.platform == "ios") LpIcons.phone else LpIcons.monitor,
                label, line,
                if (up) TileTone.GREEN else TileTone.BLUE,
                listOf(DeviceWords.tag(up, false)),
                // Tapping a device opens the server's people section.
                onClick = { installer.leave(); c.select(server.id); c.section = ServerSection.PEOPLE })
        }
        // Tapping again hides the card, and so does the card's own close.
        PillButton("Add a device", LpIcons.plus, { addingDevice = !addingDevice }, Modifier.fillMaxWidth(),
            style = PillStyle.PRIMARY)
    }
    if (addingDevice) AddDeviceCard(c, server.id, close = { addingDevice = false })

    WalkNext(c)
}

@Composable
fun WebAddressPage(c: Controller, domain: String) {
    // WebAddressPage uses the installer's current context; with no server in it the page draws
    // nothing.
    val ctx = c.installer.ctx()
    val a = rememberActor(c)
    val server = ctx.server ?: return

    // Why the last check of the wanted records failed, if it did.
    var checkFailed by remember(domain) { mutableStateOf<String?>(null) }
    // Checks the wanted records; the reason a check gives for checking nothing, or the message of
    // one that throws, is kept for the page to show.
    suspend fun checkRecords() {
        // check returns the reason it checked nothing, or null when it ran. An exception's message
        // takes its place, and a message-less exception gets the fixed line.
        checkFailed = runCatching { c.dnsWanted.check(server) }
            .getOrElse { it.message ?: "The records couldn't be checked." }
    }
    // Refresh the domains, read this server, and check the wanted records
    // only when none are on file yet.
    LaunchedEffect(domain) {
        // The refresh is not forced, then this server is read before the records are checked.
        c.domains.refresh(force = false)
        c.domains.readServer(server)
        // Wanted records are checked only when none are on file.
        if (c.dnsWanted.rows[server.id] != null) return@LaunchedEffect
        // A failure here leaves the rows empty, so the page shows why, with a way to check again.
        checkRecords()
    }

    val st = WebAddresses.of(ctx, domain)
    // Order matters. Parked is faint; records not read yet are cyan. Once checked: records that
    // exist but don't point here are amber, anything still to improve is orange, otherwise green.
    // An unchecked state is faint. Empty records skip the amber case.
    val tone = when {
        st.parked -> Lp.faint
        st.records == null -> Lp.cyan
        !st.unchecked -> if (st.records.isNotEmpty() && !st.points) Lp.amber
            else if (st.toImprove > 0) Lp.orange else Lp.green
        else -> Lp.faint
    }
    PageState(LpIcons.globe, WebAddresses.answer(st), WebAddresses.where(st).orEmpty(), tone)
    // Links and edits can take their time to land, the page says so instead of looking stuck.
    c.domains.linkingLine()?.let { pending -> LpCard { PageNote(LpIcons.clock, pending, Lp.cyan) } }

    // -- PURPOSE: what the address is for.
    PurposeRow(c, server, st)

    // A parked address shows only its state and purpose, with no link, records or DNS move.
    if (st.parked) return

    // -- LINK: the account at the DNS company.
    val dnsHostId = st.dnsHostId
    st.refusal?.let { LinkRefusedCard(c, it) }
    if (st.linkState == "reading") LpCard {
        PageNote(LpIcons.clock, "Reading your web addresses at ${st.dnsHost}\u2026", Lp.cyan)
    }
    // The "missing" link state gets its own card whose button reads the list again and shows the
    // list's busy state.
    if (st.linkState == "missing") PageState(LpIcons.warn,
        "Not in your ${st.dnsHost} account",
        "${st.dnsHost} is linked, but its list doesn't have ${st.domain}",
        Lp.amber, info = "${st.dnsHost} answered, but ${st.domain} isn't among the domains of the account that's linked. If it was moved or bought on another account, link that one; otherwise check again.") {
        PillButton("Check again", LpIcons.refresh, { c.domains.readAgain() }, Modifier.fillMaxWidth(),
            style = PillStyle.PRIMARY, busy = c.domains.listBusy, busyLabel = "Checking\u2026")
    }

    // Shown only when linking is possible and the company id is known. The row and its button go
    // to the same connect screen.
    if (st.canLink && dnsHostId != null) PageRow(null,
        "Link ${st.dnsHost}", "Then ${Brand.name} adds and fixes this address's records by itself",
        accent = Lp.orange.copy(alpha = 0.85f),
        logo = { ProviderLogo(dnsHostId, 42.dp, st.dnsHost) },
        large = true,
        onClick = { c.go(Screen.ProviderConnect(dnsHostId)) },
        action = {
            PillButton("Link", LpIcons.link, { c.go(Screen.ProviderConnect(dnsHostId)) }, Modifier,
                style = PillStyle.POSITIVE, compact = true)
        })

    // -- THE RECORDS: the rows, or a loader while they are read.
    if (st.records == null) {
        // Records still null: show why the last check failed with a retry, or a loader while none
        // has failed. Either way the page stops there, so the records card, step errors and DNS
        // move wait for records.
        val failed = checkFailed
        if (failed != null) {
            PageBlock { NoteLine(failed, Lp.red, LpIcons.warn) }
            PillButton("Check again", LpIcons.refresh, {
                // Clearing the failure first puts the loader back while the new check runs.
                checkFailed = null
                c.scope.launch { checkRecords() }
            }, Modifier.fillMaxWidth(), style = PillStyle.PRIMARY)
        } else PageLoading("Checking its records\u2026")
        return
    }

    // The raw records stay folded until asked for.
    var showAll by remember(domain) { mutableStateOf(false) }
    val verified = WebAddresses.groups(st)
    // E.g. four groups, two fine and one accepted, give "3 of 4 fine" and an amber tone, because
    // one group is neither.
    val needsAttention = verified.any { !it.ok && !it.accepted }
    PageCard(LpIcons.list, "Records",
        if (verified.isEmpty()) null else "${verified.count { it.ok || it.accepted }} of ${verified.size} fine",
        if (needsAttention) Lp.amber else Lp.green) {
        if (verified.isEmpty()) Text("${server.name} has no public address to point names at yet.",
            color = Lp.muted, style = MaterialTheme.typography.bodyMedium)
        for (g in verified) PageRow(when {
                g.ok -> LpIcons.check
                g.accepted -> LpIcons.eye
                else -> LpIcons.alert
            }, g.title, g.line,
            tone = if (g.ok) TileTone.GREEN else if (g.accepted) TileTone.BLUE else TileTone.AMBER,
            tags = if (g.accepted) listOf("Accepted" to Lp.faint) else emptyList(),
            action = if (!g.ok && g.info == null && g.key.length <= 0) null
                else ({
                    if (!g.ok && g.key.isNotEmpty()) AcceptMenu(g.accepted) {
                        c.dnsWanted.toggleAccepted(server, domain, g.key)
                    }
                }))
        // Checking again is offered only while the state is unchecked. Fixing is offered only
        // after a check, with a linked company and at least one bad record.
        if (st.unchecked) PillButton("Check again", LpIcons.refresh,
            { a.run(DnsRecordsStep, ctx, StepChoice("check", "Check now")) }, Modifier.fillMaxWidth(),
            style = PillStyle.POSITIVE, busy = a.busy, busyLabel = "Checking\u2026")
        // Fixing needs a linked DNS company.
        if (st.linked && st.bad > 0 && !st.unchecked) PillButton("Fix the records",
            LpIcons.wrench, { a.run(DnsRecordsStep, ctx, StepChoice("apply", "Set up what is missing")) },
            Modifier.fillMaxWidth(),
            style = PillStyle.POSITIVE, busy = a.busy, busyLabel = "Working\u2026")
        if (st.records.isNotEmpty()) FoldLink(
            if (showAll) "Hide the raw records" else "Show the raw records",
            showAll) { showAll = !showAll }
        if (showAll) for (r in st.records) Row(
            Modifier.fillMaxWidth().pageBox().padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically) {
            // A record that differs but isn't owned still counts as fine. Any other non-OK record
            // shows its status in lower case after its value.
            val ok = r.state == CheckState.OK || (r.state == CheckState.DIFFERENT && !r.owned)
            Tag(r.edit.type, if (ok) Lp.green else Lp.amber)
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text(r.fqdn, maxLines = 1, style = MaterialTheme.typography.bodyMedium)
                Text(r.value + if (ok) "" else " \u00b7 ${r.status.lowercase()}",
                    color = Lp.faint, maxLines = 2, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
    // Errors and progress from the check and apply runs show below the records card.
    ErrorCard(a)

    // -- MOVE ITS DNS: optional, offered when the recommended DNS company
    // isn't the one in use. Confirming opens the domain page.
    val recommendedDns = dnsCompanies().firstOrNull { it.dnsRecommended }
    var movingDns by remember(domain) { mutableStateOf(false) }
    if (recommendedDns != null && st.dnsHostId != recommendedDns.id) {
        PageCard(LpIcons.refresh, "Move where its DNS lives") {
            PageRow(null, "Move its DNS to ${recommendedDns.name}",
                "Optional \u00b7 ${Brand.name} keeps your records the same",
                logo = { ProviderLogo(recommendedDns.id, 42.dp, recommendedDns.name) },
                onClick = { movingDns = true })
        }
        if (movingDns) MoveDnsConfirm(recommendedDns.name, { movingDns = false }, {
            // The sheet is closed before the domain page is opened.
            movingDns = false; c.domains.open(domain)
        })
    }
}

/** Asks before moving the DNS to [company]. */
@Composable
fun MoveDnsConfirm(company: String, close: () -> Unit, go: () -> Unit) {
    // MoveDnsConfirm: both "Not now" and the sheet's own dismissal call close; only the move
    // button calls go.
    LpSheet(
        "Move its DNS to $company?",
        "Optional",
        close,
        icon = LpIcons.refresh) {
        Column(verticalArrangement = Arrangement.spacedBy(Spacing.rowGap)) {
            PageCard(LpIcons.list, "What happens") { Text("Your records move to $company.") }
            PageCard(LpIcons.key, "What it needs") { Text("Access to the $company account.") }
            PillButton("Move to $company", LpIcons.refresh, go, Modifier.fillMaxWidth(),
                style = PillStyle.PRIMARY)
            PillButton("Not now", LpIcons.x, close, Modifier.fillMaxWidth(),
                style = PillStyle.TONAL)
        }
    }
}

/** What the address is for: website and email, email only, or parked. */
@Composable
fun PurposeRow(c: Controller, s: Server, w: WebAddressState) {
    val options = listOf(
        PickOption("site", "Website and email", LpIcons.globe, "Apps and mail use this name"),
        PickOption("email", "Email only", LpIcons.mail, "Only mail records are wanted"),
        PickOption("parked", "Not used yet", LpIcons.pause, "Nothing is wanted; it stays parked"))
    // w.purpose must be "site", "email" or "parked"; first() throws NoSuchElementException for any
    // other value.
    val shown = options.first { it.value == w.purpose }
    PageRow(null, "What it's for", shown.line, logo = { Icon(LpIcons.globe, null) }, large = true, action = {
        OptionPicker("What it's for", options, w.purpose, onPick = { picked ->
            c.dnsWanted.setPurpose(s, w.domain, picked)
        })
    })
}

/** Marks a row as meant to be like this, or counts it again. */
@Composable
fun AcceptMenu(wrong: Boolean, toggle: () -> Unit) {
    // wrong is passed the row's accepted flag, so true offers to count the row again.
    var open by remember { mutableStateOf(false) }
    TouchIconButton({ open = true }) { Icon(LpIcons.more, "Actions") }
    if (open) {
        val options = listOf(PickOption(true,
            if (wrong) "It's not meant to be like this" else "It's meant to be like this",
            if (wrong) LpIcons.refresh else LpIcons.eye,
            if (wrong) "Count it again" else "Stop counting it as something to fix"))
        // Picking the single option calls toggle and then closes the sheet; dismissing only closes
        // it.
        OptionSheet("This row", options, false, { open = false }, { toggle(); open = false })
    }
}

/** A login name as a small monospace chip. */
@Composable
fun LoginChip(name: String) = Text(name, fontFamily = FontFamily.Monospace, fontSize = 12.sp,
    fontWeight = FontWeight.SemiBold, color = Lp.cyan,
    maxLines = 1, modifier = Modifier.pageBox().padding(horizontal = 8.dp, vertical = 2.dp))

/** Offers to make a new root password, handed to LibreVault before it is set on the server. */
@Composable
fun NewRootPasswordMenu(replaces: Boolean, make: () -> Unit) {
    var open by remember { mutableStateOf(false) }
    TouchIconButton({ open = true }) { Icon(LpIcons.more, "Actions") }
    if (open) {
        // replaces changes only the wording, adding that the old password stops working.
        val safeVaultFirst = PickOption(true, "Make a new root password", LpIcons.refresh,
            if (replaces) "Handed to LibreVault first, then set on the server. The old one stops working."
            else "Handed to LibreVault first, then set on the server.")
        val entries = listOf(safeVaultFirst)
        // Picking the entry calls make and closes the sheet; dismissing only closes it.
        OptionSheet("Root password", entries, false, { open = false },
            { make(); open = false })
    }
}

/** How this server's people log in, as one section of the server page. */
@Composable fun LoginsSection(c: Controller, s: Server) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        SectionHeader(LpIcons.lock, "Safer logins",
            "Every way in to ${s.name}, and the spare ones")
        // ctxFor(s) ties the embedded page to this server rather than the installer's current one.
        // The recovery row follows it.
        SaferLoginsPage(c, c.installer.ctxFor(s))
        RecoverAccessRow(c, s)
    }
}
