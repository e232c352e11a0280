/*
 * Draws the installer's last pages: where off-site backups go, how the server is reached from
 * outside, installing a LibreBackup, and pairing the subject server with it. Each page takes the
 * subject server and its StepCtx from the installer, asks a step object for its detected
 * StepStatus, and shows either a finished card with Next or the choices. A choice goes through the
 * actor's run with a StepChoice, and the block handed to run usually calls installer.advance().
 * Screen state that must outlive one page, such as c.offsite.open and c.offsite.picked, lives on
 * the controller; single-page picks live in remember.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.zalvotix.admin.app.ConnectKind
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.Exposure
import org.zalvotix.admin.app.LinkStep
import org.zalvotix.admin.app.OffsiteKind
import org.zalvotix.admin.app.OffsiteOption
import org.zalvotix.admin.app.Phase
import org.zalvotix.admin.install.BackupServerInstallStep
import org.zalvotix.admin.install.BackupsStep
import org.zalvotix.admin.install.ConnectStep
import org.zalvotix.admin.install.StepChoice
import org.zalvotix.admin.install.InstallStep
import org.zalvotix.admin.install.StepCtx
import org.zalvotix.admin.install.StepStatus
import org.zalvotix.admin.model.Server

@Composable
private fun Controller.subjectCtx(): Pair<Server, StepCtx>? {
    // With no subject server this returns null, and every caller then returns at once and draws
    // nothing.
    val s = installer.subject() ?: return null
    return s to installer.ctxFor(s)
}

/** Numbered steps for anything the app cannot do on its own. */
@Composable
private fun HandSteps(title: String, steps: List<String>) {
    // Numbers start at 1 because forEachIndexed counts from 0, so three steps read "1.", "2." and
    // "3.".
    LpCard {
        CardTitle(LpIcons.list, title, null)
        VSpace(10)
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            steps.forEachIndexed { i, s ->
                IconRow(LpIcons.check, Lp.cyan, "${i + 1}. $s")
            }
        }
    }
}

// ── Off-site destination ─
@Composable
fun OffsitePage(c: Controller) {
    // No subject means an empty page, not an error.
    val (server, ctx) = c.subjectCtx() ?: return
    val installer = c.installer
    val actor = rememberActor(c)

    // Detection runs on every recomposition, so the page flips to the finished card as soon as the
    // step reports Done.
    val det = BackupsStep.detect(ctx)
    val options: List<OffsiteOption> = c.offsite.options(server)
    // The machine picked under "Set it up myself".
    var ownPick by remember { mutableStateOf("") }

    // Poll each known LibreBackup once per subject server.
    val known = c.offsite.mine(server)
    // Keyed on server.id, this polls only once per subject; a LibreBackup added to the list later
    // is not polled until the subject changes.
    LaunchedEffect(server.id) { known.forEach { c.backupServers.poll(it) } }

    // Fall back to the first known LibreBackup when nothing valid is picked.
    if (c.offsite.picked.isBlank() || known.none { it.id == c.offsite.picked }) {
        // The controller's pick is overwritten during composition. For example, with picked "b2"
        // and known [b1, b3], picked becomes "b1"; with no known LibreBackups it becomes "".
        c.offsite.picked = known.firstOrNull()?.id.orEmpty()
    }

    // A finished step skips every choice. Next also clears open, so a later visit starts at the
    // tiles again.
    if (det is StepStatus.Done) {
        LpCard(highlight = true) {
            CardTitle(LpIcons.checkCircle, det.note.ifBlank { "Backed up remotely" }, null)
        }
        StepFooter(c, BackupsStep, ctx, "Next", hideSkip = true,
            onNext = { c.offsite.open = null; installer.advance() })
        return
    }

    // open is null for the tiles, "mine" or "own" for a detail view; any other value matches
    // neither branch, so nothing is drawn below.
    if (c.offsite.open == null) {
        // Only the kinds the API marks enabled. "Buy" and "Set it up myself" are clickable only
        // when offered. "Use a LibreBackup" and "Not now" are always clickable, and LibreConnect
        // never is.
        val offered = options.filter { it.enabled }.map { it.kind }.toSet()

        // Builds a lambda that takes a Modifier, so TopicGroup can size each tile itself.
        fun tile(
            kind: OffsiteKind,
            title: String,
            subtitle: String,
            icon: ImageVector,
            art: ImageVector,
            info: String,
            badges: List<Pair<String, Color>> = emptyList(),
            onClick: (() -> Unit)?,
        ): @Composable (Modifier) -> Unit = { m ->
            TopicBlock(title, subtitle, icon, m, onClick, art, info = info, badges = badges)
        }

        // The tiles appear in this order. The "Fully automatic" badge shows only when at least one
        // LibreBackup is known.
        TopicGroup(null, listOfNotNull(
            tile(
                OffsiteKind.USE_MINE, "Use a LibreBackup", "One you already have.",
                LpIcons.server, TopicArt.backup,
                "Pick a LibreBackup this app manages and it connects to ${server.name} by itself. " +
                    "One the app can't sign in to gets the steps to do by hand.",
                if (known.isNotEmpty()) listOf("Fully automatic" to Lp.cyan) else emptyList(),
            ) { c.offsite.open = "mine" },

            tile(
                OffsiteKind.LP_CONNECT, "LibreConnect", options.note(OffsiteKind.LP_CONNECT),
                LpIcons.globe, TopicArt.globe,
                "LibreConnect is our paid hosted service. Paying for it supports ZalvoTix, but " +
                    "it is never required: everything works without it. It isn't open yet.",
                listOf("Paid" to Lp.amber, "Coming soon" to Lp.muted),
                onClick = null,
            ),

            tile(OffsiteKind.MAKE_NEW, "Buy a LibreBackup",
                options.note(OffsiteKind.MAKE_NEW), LpIcons.plus, TopicArt.cloud,
                "Rents a small server at a hosting company you pick, installs the LibreBackup on it " +
                    "and pairs it. You see the price and confirm it first.",
                onClick = if (OffsiteKind.MAKE_NEW in offered) ({ installer.openBackupServerPath() }) else null),

            tile(
                OffsiteKind.OWN_SERVER, "Set it up myself", options.note(OffsiteKind.OWN_SERVER),
                LpIcons.terminal, TopicArt.server,
                "Put the free LibreBackup on a server or home computer you already have. The app " +
                    "installs it for you when it can log in to that machine.",
                onClick = if (OffsiteKind.OWN_SERVER in offered) ({ c.offsite.open = "own" }) else null,
            ),

            tile(OffsiteKind.NOT_NOW, "Not now", options.note(OffsiteKind.NOT_NOW),
                LpIcons.skip, TopicArt.vault,
                "Backups stay on ${server.name}. Remote backups stay on its setup list until you do them.",
                onClick = { skipStep(c, BackupsStep, ctx) }),
        ))
        ErrorLine(actor)
    } else {
        // With known LibreBackups this is a pick-one list. With none, the user types an address
        // and gets hand steps.
        if (c.offsite.open == "mine") {
            if (known.isNotEmpty()) {
                LpCard {
                    CardTitle(LpIcons.server, "Pick a LibreBackup", null)
                    VSpace(6)
                    known.forEach { b ->
                        RadioRow(
                            selected = c.offsite.picked == b.id,
                            title = b.name,
                            subtitle = b.host.ifBlank { "LibreBackup" },
                            server = b,
                            onClick = { c.offsite.picked = b.id },
                        )
                    }
                    VSpace(6)
                    // Falls back to generic wording when the pick matches no known LibreBackup.
                    val name = known.firstOrNull { it.id == c.offsite.picked }?.name ?: "the LibreBackup"
                    NoteLine("${server.name} makes a one-time code and $name connects to it. Nothing is typed.",
                        Lp.cyan, LpIcons.infoCircle)
                }
            } else {
                LpCard {
                    CardTitle(LpIcons.link, "Its address", null)
                    VSpace(8)
                    // Input is trimmed on every change. The error shows only for a non-blank
                    // address that fails addressOk, so an empty field stays quiet.
                    LpField("Address", c.offsite.address, { c.offsite.address = it.trim() },
                        placeholder = "backups.example.org",
                        error = if (c.offsite.address.isNotBlank() && !c.offsite.addressOk(c.offsite.address))
                            "Letters, digits, dots and dashes only." else null)
                }
                // Hand steps appear only once the address passes addressOk, because they are built
                // from that address.
                if (c.offsite.addressOk(c.offsite.address))
                    HandSteps("Do this by hand", c.offsite.manualSteps(server, c.offsite.address))
            }

            // The label names the picked LibreBackup, or "it" when the pick matches none. It
            // becomes plain "Next" on the manual path.
            val lib = known.firstOrNull { it.id == c.offsite.picked }
            val label = if (known.isNotEmpty()) "Add to ${lib?.name ?: "it"}"
                        else "Next"
            // With no known LibreBackups the button is always enabled, even with an empty address,
            // because Next there only moves on and pairs nothing.
            val canContinue = known.isEmpty() || c.offsite.picked.isNotBlank()

            ErrorLine(actor)
            // Busy covers both the actor's run and the offsite hub's own work, so a second tap
            // can't start another pairing.
            StepFooter(c, BackupsStep, ctx, label, LpIcons.link,
                enabled = canContinue,
                busy = actor.busy || c.offsite.working,
                onNext = {
                    if (known.isEmpty()) { c.offsite.open = null; installer.advance() }
                    else actor.run(BackupsStep, ctx,
                        StepChoice("use", "Pair", values = mapOf("server" to c.offsite.picked))) {
                        // Runs from the block given to actor.run with the "use" choice and the
                        // picked server id. It closes the detail view before moving on.
                        c.offsite.open = null; installer.advance()
                    }
                })
        } else if (c.offsite.open == "own") {
            // Candidate machines for "Set it up myself". The card is skipped when there are none,
            // leaving only the hand steps.
            val hosts = c.offsite.hostsForOwn(server)
            if (hosts.isNotEmpty()) LpCard {
                CardTitle(LpIcons.server, "Pick a host", null)
                VSpace(6)
                hosts.forEach { h ->
                    RadioRow(
                        selected = ownPick == h.id,
                        title = h.name,
                        subtitle = h.host,
                        server = h,
                        onClick = { ownPick = h.id },
                    )
                }
            }
            // With no machine picked, show what to do by hand.
            if (ownPick.isBlank()) HandSteps("Do this by hand", c.offsite.ownSteps(server))

            // The pick is looked up in all of c.servers, not just hosts. The label says "Install
            // it on …" only when the id matches a server.
            val target = c.servers.firstOrNull { it.id == ownPick }
            val label = if (target != null) "Install it on ${target.name}" else "Done, use it"
            // The pick is read again at click time. A matched machine closes this view and opens
            // the install path on it. With no match the page switches to the "mine" view, so a
            // LibreBackup set up by hand can then be paired.
            StepFooter(c, BackupsStep, ctx, label, LpIcons.link,
                busy = actor.busy || c.offsite.working,
                onNext = {
                    val picked = c.servers.firstOrNull { it.id == ownPick }
                    if (picked != null) { c.offsite.open = null; installer.openBackupServerOn(picked) }
                    else c.offsite.open = "mine"
                })
        }
    }
}

/** The API's note for one option. */
private fun List<OffsiteOption>.note(kind: OffsiteKind) =
    firstOrNull { it.kind == kind }?.note.orEmpty()

// ── Reaching the server from anywhere ─
@Composable
fun ConnectPage(c: Controller) {
    val (server, ctx) = c.subjectCtx() ?: return
    val installer = c.installer
    val hub = c.connect
    val actor = rememberActor(c)

    // kind stays null until the user taps a tile or the effect below suggests one.
    var kind by remember { mutableStateOf<ConnectKind?>(null) }
    var checked by remember { mutableStateOf(false) }
    // Uses the cached exposure when there is one, else detects it, then refreshes status. A
    // suggestion fills kind only if the user has not already chosen. checked is set last, so the
    // "Looking…" note stays until all of this has finished.
    LaunchedEffect(server.id) {
        val found = hub.exposure[server.id] ?: hub.detect(server)
        hub.status(server)
        if (kind == null) {
            kind = hub.suggest(found)
        }
        checked = true
    }
    // Read from the hub's map, not from the effect's local result, so the card and badges follow
    // the hub once detection has stored it.
    val exposure = hub.exposure[server.id]
    val st = ConnectStep.detect(ctx)
    val suggestion = exposure?.let { hub.suggest(it) }

    LpCard(highlight = st is StepStatus.ToDo) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Box(
                Modifier.size(44.dp).clip(RoundedCornerShape(12.dp))
                    .background(Brush.linearGradient(listOf(Color(0xFF3AA0FF), Color(0xFF6B5CFF)))),
                contentAlignment = Alignment.Center,
            ) {
                Icon(LpIcons.link, null, Modifier.size(24.dp), tint = Color.White)
            }
            Column(Modifier.weight(1f)) {
                Text("LibreConnect", color = Lp.strong, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                Text("Reach this server from anywhere", color = Lp.muted, fontSize = 13.sp)
            }
            InfoButton("Reach it from anywhere", ConnectStep.explain(ctx).info)
        }
        VSpace(10)
        Text("A relay lets your phone and laptop reach a server behind a router.",
            style = MaterialTheme.typography.bodyMedium)
    }

    // There are three states: still checking shows "Looking…"; checked with a known exposure shows
    // the hub's line, cyan for behind a router and green otherwise; checked with no exposure shows
    // nothing.
    if (!checked) {
        NoteLine("Looking at where ${server.name} sits\u2026", Lp.cyan, LpIcons.clock)
    } else if (exposure != null) {
        NoteLine(
            hub.line(exposure),
            if (exposure == Exposure.BEHIND_ROUTER) Lp.cyan else Lp.green,
            if (exposure == Exposure.BEHIND_ROUTER) LpIcons.infoCircle else LpIcons.checkCircle,
        )
    }

    // A Done step whose chosen value is "none" ("Not needed") still falls through to the choices,
    // so a relay can be turned on later. Only an active relay gets the finished card.
    if (st is StepStatus.Done && ctx.chosen("connect") != "none") {
        LpCard(highlight = true) {
            CardTitle(LpIcons.checkCircle, "Reachable from anywhere", st.note)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            PillButton("Next", LpIcons.arrowRight, { installer.advance() },
                modifier = Modifier.weight(1f), style = PillStyle.FILLED)
            // "Off" has no block passed to run, so the page stays. The next recomposition shows
            // the choices once detection no longer reports Done.
            PillButton("Turn it off", LpIcons.power,
                onClick = {
                    actor.run(ConnectStep, ctx, StepChoice("off", "Off"))
                },
                modifier = Modifier.weight(1f), style = PillStyle.OUTLINED,
                disabled = actor.busy)
        }
        ErrorLine(actor)
        return
    }

    val relays = hub.relays(server)
    // Used only by the LibreConnect tile, which opens its page outside the app.
    val uri = LocalUriHandler.current
    var relayUrl by remember { mutableStateOf("") }
    var relayCode by remember { mutableStateOf("") }
    // A relay picked from the ones already known; when set, no address or code is needed.
    var usedRelay by remember { mutableStateOf("") }

    // The LibreConnect tile never sets kind; runCatching stops a failed link open from throwing
    // out of the click. kind becomes LP_RELAY only through hub.suggest in the effect above.
    TopicGroup(null, listOf<@Composable (Modifier) -> Unit>(
        { m ->
            TopicBlock(
                "Your own relay", "A relay on a host with a public address.", LpIcons.server, m,
                { kind = ConnectKind.OWN_RELAY }, TopicArt.server,
                info = "Runs on a machine you have that anyone can reach. Your devices connect through it.",
                badges = listOfNotNull(
                    "Chosen".takeIf { kind == ConnectKind.OWN_RELAY }?.let { it to Lp.green },
                    "Suggested".takeIf { suggestion == ConnectKind.OWN_RELAY }?.let { it to Lp.cyan },
                ),
            )
        },
        { m ->
            TopicBlock(
                "LibreConnect", "Our hosted relay. Paid, and it supports ZalvoTix.", LpIcons.globe, m,
                { runCatching { uri.openUri("https://hosted-relay.example/") } }, TopicArt.globe,
                info = "LibreConnect is our paid hosted service. Paying for it supports ZalvoTix, " +
                    "but it is never required: your own relay does the same job.",
                badges = listOf("Paid" to Lp.amber, "Get a code" to Color(0xFF8B5CFF)),
            )
        },
        { m ->
            TopicBlock(
                "Not needed", "The server has a public address.", LpIcons.checkCircle, m,
                { kind = ConnectKind.NOT_NEEDED }, TopicArt.plug,
                info = "Devices reach it directly at its address. You can turn a relay on later " +
                    "from its Setup page.",
                badges = listOfNotNull(
                    "Chosen".takeIf { kind == ConnectKind.NOT_NEEDED }?.let { it to Lp.green },
                    "Suggested".takeIf { suggestion == ConnectKind.NOT_NEEDED }?.let { it to Lp.cyan },
                ),
            )
        },
    ))

    ErrorLine(actor)

    when (kind) {
        ConnectKind.LP_RELAY -> LpCard {
            CardTitle(LpIcons.globe, "LibreConnect", null)
            VSpace(8)
            LpField("Code", relayCode, { relayCode = it.trim() }, placeholder = "r-…",
                error = if (relayCode.isNotBlank() && !hub.codeOk(relayCode)) "That doesn’t look like a relay code." else null)
        }

        ConnectKind.OWN_RELAY -> LpCard {
            CardTitle(LpIcons.server, "Your own relay", null)
            VSpace(8)
            relays.forEach { r ->
                RadioRow(
                    selected = usedRelay == r.id,
                    title = r.name,
                    subtitle = r.host,
                    server = r,
                    onClick = { usedRelay = if (usedRelay == r.id) "" else r.id },
                )
            }
            // The typed address and code are asked for only when no known relay is selected.
            if (usedRelay.isBlank()) {
                if (relays.isNotEmpty()) VSpace(8)
                LpField("Address", relayUrl, { relayUrl = it.trim() }, placeholder = "relay.example.org",
                    error = if (relayUrl.isNotBlank() && !hub.relayOk(relayUrl)) "That doesn’t look like a relay address." else null)
                VSpace(8)
                LpField("Code", relayCode, { relayCode = it.trim() }, placeholder = "r-…",
                    error = if (relayCode.isNotBlank() && !hub.codeOk(relayCode)) "That doesn’t look like a relay code." else null)
            }
        }

        else -> Unit
    }

    // For example, OWN_RELAY with no known relay selected, a valid address and a blank code gives
    // false. Selecting a known relay gives true with both fields empty.
    val canNext = when (kind) {
        ConnectKind.LP_RELAY -> hub.codeOk(relayCode)
        ConnectKind.OWN_RELAY -> usedRelay.isNotBlank() ||
            (hub.relayOk(relayUrl) && hub.codeOk(relayCode))
        ConnectKind.NOT_NEEDED -> true
        null -> false
    }
    val nextLabel = when (kind) {
        null -> "Choose one"
        ConnectKind.NOT_NEEDED -> "Keep it off"
        else -> "Turn it on"
    }
    // The check icon marks the choice that turns nothing on; the globe marks the ones that set up
    // a relay.
    StepFooter(c, ConnectStep, ctx, nextLabel, if (kind == ConnectKind.NOT_NEEDED) LpIcons.check else LpIcons.globe,
        enabled = canNext,
        busy = actor.busy || hub.working,
        onNext = {
            when (kind) {
                // Unreachable in practice, because the button is disabled while kind is null.
                null -> Unit
                ConnectKind.NOT_NEEDED ->
                    actor.run(ConnectStep, ctx, StepChoice("none", "Not needed")) { installer.advance() }
                ConnectKind.LP_RELAY ->
                    actor.run(ConnectStep, ctx, StepChoice("lp", "Relay",
                        values = mapOf("code" to relayCode))) { installer.advance() }
                // The relay is set up in a coroutine first. The host comes from the selected known
                // relay, else the typed address, and relayCode is passed either way. The choice is
                // recorded and the page advances only when useRelay returns true; otherwise the
                // page stays as it is.
                ConnectKind.OWN_RELAY -> c.scope.launch {
                    val relay = relays.firstOrNull { it.id == usedRelay }?.host ?: relayUrl
                    if (hub.useRelay(server, relay, relayCode)) {
                        actor.run(ConnectStep, ctx, StepChoice("own", "Own relay",
                            values = mapOf("relay" to relay))) { installer.advance() }
                    }
                }
            }
        })
}

// ── Installing a LibreBackup ──
@Composable
fun BsInstallPage(c: Controller) {
    val installer = c.installer
    val wizard = c.wizard
    // The context comes from installer.ctx() rather than subjectCtx, so this page draws even
    // without a subject server.
    val ctx = installer.ctx()
    val actor = rememberActor(c)
    val bsDet = BackupServerInstallStep.detect(ctx)
    // Wizard progress counts only when the wizard works on this context's server, so an install
    // running for another server doesn't show here.
    val running = wizard.serverId == ctx.serverId && (
        wizard.installPhase == Phase.RUNNING ||
            wizard.installPhase == Phase.NEEDS_INPUT)
    when {
        running -> {
            LpCard(highlight = true) {
                CardTitle(LpIcons.clock, "Installing the LibreBackup", "This takes a few minutes")
                VSpace(12)
                StepList(wizard.installSteps, wizard.installAt, false)
                // The button shows only once the wizard has opened tabs. It jumps to the newest
                // one, and its wording depends on whether the device can show a terminal.
                if (wizard.tabIds.isNotEmpty()) {
                    VSpace(12)
                    PillButton(
                        if (c.p.device.canTerminal) "Show the terminal" else "Show what it prints",
                        LpIcons.terminal,
                        onClick = { wizard.viewTab = wizard.tabIds.lastOrNull() },
                        modifier = Modifier,
                        style = PillStyle.TONAL,
                    )
                }
            }
        }

        (wizard.serverId == ctx.serverId && wizard.installPhase == Phase.DONE) || bsDet is StepStatus.Done -> {
            // Done when the wizard reports DONE for this server or detection already finds the
            // LibreBackup installed, whichever comes first.
            LpCard(highlight = true) {
                CardTitle(LpIcons.checkCircle, "LibreBackup installed", null)
            }
            StepFooter(
                c,
                BackupServerInstallStep,
                ctx,
                "Next",
                hideSkip = true,
                onNext = { installer.advance() },
            )
        }

        else -> {
            StepHeadCard(BackupServerInstallStep, ctx, bsDet)
            // A failed install for this server shows the wizard's message above the same "Install
            // it" button, which starts a new attempt.
            if (wizard.serverId == ctx.serverId && wizard.installPhase == Phase.FAILED) NoteLine(
                wizard.installMessage,
                Lp.red,
                LpIcons.warn,
            )
            ErrorLine(actor)
            // No block is passed to run, so this button never advances. The page moves between
            // branches as the wizard's phase for this server changes.
            StepFooter(
                c,
                BackupServerInstallStep,
                ctx,
                "Install it",
                LpIcons.download,
                busy = actor.busy,
                hideSkip = true,
                onNext = {
                    actor.run(
                        BackupServerInstallStep, ctx,
                        StepChoice("install", "Install")
                    )
                },
            )
        }
    }
}

// ── Adding the server to the new LibreBackup ──
@Composable
fun BsPairPage(c: Controller) {
    val installer = c.installer
    val hub = c.offsite

    // lp is the server being added, and bs is the LibreBackup the wizard just worked on. Either
    // one can be absent.
    val lp: Server? = installer.subject()
    val bs: Server? = c.wizard.server
    var error by remember { mutableStateOf("") }
    // Pairing starts on its own only once.
    var started by remember { mutableStateOf(false) }

    val linking = c.backupLink

    // Does nothing unless both servers exist. The pair result replaces the error text, and a null
    // result clears it.
    fun go() {
        if (lp != null && bs != null) {
            c.scope.launch {
                val err = hub.pair(lp, bs)
                error = err.orEmpty()
            }
        }
    }

    // The started flag limits the automatic pairing to one run while this page stays composed,
    // even when bs's id changes. Later runs come only from "Try again".
    LaunchedEffect(bs?.id) {
        if (!started && lp != null && bs != null) {
            started = true
            delay2()
            go()
        }
    }

    // This return comes after the effect, so the effect stays registered and starts pairing as
    // soon as both servers appear.
    if (lp == null || bs == null) {
        NoteLine("There is no server to add yet.", Lp.amber, LpIcons.warn)
        return
    }

    LpCard(highlight = true) {
        CardTitle(
            LpIcons.link,
            "Adding ${lp.name} to ${bs.name}",
            null,
            trailing = { Text(lp.host, style = MaterialTheme.typography.bodySmall, color = Lp.muted) },
        )
        VSpace(10)
        // With no link steps yet, the text depends on whether the hub is already busy.
        if (linking.steps.isEmpty())
            Text(
                if (hub.working) "Looking at both servers…" else "Ready to add it.",
                style = MaterialTheme.typography.bodyMedium,
            )
        linking.steps.forEachIndexed { i, step ->
            if (i > 0) VSpace(8)
            Row(verticalAlignment = Alignment.Top) {
                // FAILED gets a warning icon and every other state gets a check. The tint
                // separates done, failed, working and the rest.
                Icon(
                    if (step.state == LinkStep.State.FAILED) LpIcons.warn else LpIcons.checkCircle,
                    null,
                    Modifier.size(18.dp).padding(top = 2.dp),
                    tint = when (step.state) {
                        LinkStep.State.DONE -> Lp.green
                        LinkStep.State.FAILED -> Lp.red
                        LinkStep.State.WORKING -> Lp.cyan
                        else -> Lp.faint
                    },
                )
                Spacer(Modifier.width(10.dp))
                Column {
                    Text(step.title, style = MaterialTheme.typography.bodyMedium)
                    if (step.note.isNotBlank())
                        Text(
                            step.note, color = Lp.faint,
                            style = MaterialTheme.typography.bodySmall,
                        )
                }
            }
        }
    }
    if (error.isNotBlank()) NoteLine(error, Lp.amber, LpIcons.warn)

    // Next once the server is a source, or every step has settled without an error.
    val sawProgress = linking.steps.any {
        // FAILED, WAITING and WORKING all count as not settled.
        it.state == LinkStep.State.FAILED ||
            it.state == LinkStep.State.WAITING ||
            it.state == LinkStep.State.WORKING
    }
    // For example, steps [DONE, DONE] with no error are not stuck; [DONE, WORKING], an empty list
    // or any error text are stuck.
    val stuck = linking.steps.isEmpty() || sawProgress || error.isNotBlank()
    // A server the LibreBackup already lists as a source gets Next even when the steps look stuck.
    if (c.backupServers.sourceFor(lp) != null || !stuck) {
        PillButton("Next", LpIcons.arrowRight, { installer.advance() },
            modifier = Modifier.fillMaxWidth(), style = PillStyle.FILLED)
    } else if (!hub.working) {
        PillButton("Try again", LpIcons.refresh,
            onClick = { go() },
            modifier = Modifier.fillMaxWidth(), style = PillStyle.FILLED)
        // Moves on without pairing; the note below says what stays undone.
        PillButton("Do this later", LpIcons.skip, { installer.advance() },
            modifier = Modifier.fillMaxWidth(), style = PillStyle.OUTLINED)
        NoteLine(
            "The LibreBackup is ordered and installed. Off-site backups stay on ${lp.name}'s setup " +
                "list until they are added.",
            Lp.muted, LpIcons.infoCircle,
        )
    }
}

// Short pause before pairing starts.
private suspend fun delay2() = delay(50)

/**
 * A step's footer: "Skip for now" unless [hideSkip] or the step can't be skipped, and the main
 * button [label] that runs [onNext], greyed unless [enabled] and working while [busy].
 */
@Composable
private fun StepFooter(
    c: Controller,
    step: InstallStep,
    ctx: StepCtx,
    label: String,
    icon: ImageVector = LpIcons.arrowRight,
    enabled: Boolean = true,
    busy: Boolean = false,
    hideSkip: Boolean = false,
    onNext: () -> Unit,
) {
    // Both buttons share the width equally when both are shown.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // Skip needs both conditions, and it is disabled while the main action is busy, so a step
        // can't be skipped halfway through.
        if (!hideSkip && step.optional(ctx)) {
            PillButton("Skip for now", LpIcons.Skip, { skipStep(c, step, ctx) },
                Modifier.weight(1f), PillStyle.OUTLINED, enabled = !busy)
        }
        // While busy the button shows "Working…" in place of the label.
        PillButton(label, icon, onNext, Modifier.weight(1f), PillStyle.FILLED,
            enabled = enabled, busy = busy, busyLabel = "Working\u2026")
    }
}

/** The head of a step: its question and what it does, with where it stands now. */
@Composable
internal fun StepHeadCard(step: InstallStep, ctx: StepCtx, st: StepStatus) {
    val explain = step.explain(ctx)
    LpCard(highlight = true) {
        // The title depends on the current status. The info button shows only with non-blank info,
        // and its title falls back to the step's own title.
        CardTitle(LpIcons.infoCircle, step.titleFor(ctx, st), explain.question) {
            if (explain.info.isNotBlank()) InfoButton(explain.infoTitle ?: step.title, explain.info, guide = explain.guide)
        }
        if (explain.body.isNotBlank()) {
            VSpace(8)
            Text(explain.body, color = Lp.muted, style = MaterialTheme.typography.bodyMedium)
        }
        // Wrong shows an amber warning and Found a cyan note; any other status adds nothing.
        when (st) {
            is StepStatus.Wrong -> { VSpace(8); NoteLine(st.what, Lp.amber, LpIcons.warn) }
            is StepStatus.Found -> { VSpace(8); NoteLine(st.what, Lp.cyan, LpIcons.infoCircle) }
            else -> Unit
        }
    }
}
