/*
 * Draws the install pages that add a server by its purpose (everything, a mail relay or backups)
 * and the cards that offer to link one server to another. Every page reads and drives the
 * Controller's installer. It picks a kind, moves between page ids with go, advance, leave or
 * finish, and passes chosen servers from page to page through the installer's draft map, under
 * keys such as "home", "target", "offer" and "bsmaster". Long work runs in the controller's scope
 * on shared hubs (mailRelay, backupSetup, backupLinks), and the pages redraw those hubs' step rows
 * and flags, offering a retry when a run fails. A helper at the end projects a server's monthly
 * disk growth from status readings kept for the whole run.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.zalvotix.admin.app.AddKind
import org.zalvotix.admin.app.BackupLinksRun
import org.zalvotix.admin.app.BackupSetupHub
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.KindRow
import org.zalvotix.admin.app.LinkOffer
import org.zalvotix.admin.app.LinkOffers
import org.zalvotix.admin.app.LinkStep
import org.zalvotix.admin.app.MailRelayHub
import org.zalvotix.admin.app.Product
import org.zalvotix.admin.app.Roles
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.install.PathId
import org.zalvotix.admin.model.Server

// The pages that add a server by what it is for: everything, mail or backups.

/** The install pages drawn by this file. */
val KIND_PAGES = setOf(
    "kindwhere", "kindhave",
    "mailinstall", "mailready", "mailpair",
    "bssetup", "bsready", "bslink",
)

/**
 * The when is exhaustive, so a new AddKind entry must get an icon here and a tone in kindTone
 * below.
 */
fun kindIcon(k: AddKind): ImageVector = when (k) {
    AddKind.EVERYTHING -> LpIcons.server
    AddKind.MAIL -> LpIcons.mail
    AddKind.BACKUPS -> LpIcons.drive
}

/**
 * The colour each kind is drawn in, shared by its mark and its page heroes so that a kind keeps
 * one colour from page to page.
 */
private fun kindTone(kind: AddKind): Color = when (kind) {
    AddKind.EVERYTHING -> Lp.cyan
    AddKind.MAIL -> Lp.red
    AddKind.BACKUPS -> Lp.green
}

/** The kind's product mark, for the kind and offer cards. */
@Composable
fun KindMark(k: AddKind, size: Dp = 48.dp) {
    // When k.product is null, listOfNotNull passes an empty list and the mark is left to the icon
    // and tone.
    ProductMark(listOfNotNull(k.product), kindIcon(k), kindTone(k), size)
}

/** One kind of server to add. */
@Composable
fun KindCard(k: AddKind, onClick: () -> Unit) {
    // The kind's uses text, when present, is the only badge, drawn muted; a kind without it shows
    // no badge.
    PageRow(
        icon = null,
        title = k.title, subtitle = k.line,
        badges = listOfNotNull(k.uses?.let { it to Lp.muted }),
        leading = { KindMark(k, 52.dp) }, onClick = onClick,
    )
}

/** The first page: what the new server is for, or join or restore one. */
@Composable
fun KindStart(c: Controller) {
    val installer = c.installer
    PageHero(LpIcons.server, "What's this server for?", null)

    Column(verticalArrangement = Arrangement.spacedBy(Spacing.rowGap)) {
        // Each kind card stores the kind on the installer before going to "kindwhere", since that
        // page and the ones after it read installer.kind.
        AddKind.entries.forEach { kind ->
            KindCard(kind) {
                installer.kind = kind
                installer.go("kindwhere")
            }
        }
        // Joining skips the kind pages and hands the installer a whole path by its id.
        PageRow(
            icon = LpIcons.link, title = "Join a server",
            subtitle = "You have a code or a link from it.",
            tone = TileTone.PURPLE,
        ) {
            installer.choose(PathId.JOIN)
        }
        PageRow(
            icon = LpIcons.refresh, title = "Restore a lost server",
            subtitle = "Bring a server back from its backups.",
            tone = TileTone.GREEN,
        ) {
            // The installer is left first, so the restore picker opens on its own rather than
            // inside this journey.
            installer.leave()
            c.serverRestore.openPicker()
        }
    }
}

/** Where the new server goes: a new one, or one you have. */
@Composable
fun KindWherePage(c: Controller) {
    val installer = c.installer
    // A missing kind falls back to EVERYTHING, so the page still draws if it is opened without
    // one.
    val kind = installer.kind ?: AddKind.EVERYTHING
    // Ordering needs this device to run SSH and the SSH layer to be able to drive it. When either
    // is missing, the row only gains a note in its subtitle, and its click still goes to makeOne.
    val canOrder = c.p.device.canRunSsh && c.ssh.canDrive

    PageHero(kindIcon(kind), "Where should it go?", sub = kind.title, tone = kindTone(kind))

    Column(verticalArrangement = Arrangement.spacedBy(Spacing.rowGap)) {
        PageRow(
            icon = LpIcons.plus, title = "Make one for me",
            subtitle = "Pick a hosting company. ${Brand.name} orders it and sets it all up." +
                (if (canOrder) "" else " Ordering needs a computer."),
            tone = TileTone.GREEN,
            badges = listOf("Ready in minutes" to Lp.green, "Costs a few euros a month" to Lp.amber),
        ) { installer.makeOne(kind) }

        // The subtitle and badges say what a server you already have needs for each kind: mail
        // gets a public-address warning, backups a space warning, and everything gets no badge.
        PageRow(
            icon = LpIcons.server,
            title = "Use a server I have",
            subtitle = when (kind) {
                AddKind.EVERYTHING -> "One you rent, or a computer at home."
                AddKind.MAIL -> "One you rent with a public address. A computer at home can't be a relay."
                AddKind.BACKUPS -> "One you rent, or a computer at home with a big disk."
            },

            badges = when (kind) {
                AddKind.MAIL -> listOf("Needs a public address" to Lp.amber)
                AddKind.BACKUPS -> listOf("Needs plenty of space" to Lp.amber)
                else -> emptyList()
            },
        ) { installer.useOne(kind) }
    }

    // ItemRow draws no divider here because it is the card's only line.
    PageCard(icon = LpIcons.shield, title = "Done for you") {
        ItemRow(
            title = "Install + set-up support",
            sub = "A person finishes the setup and runs the first checks for you.",
            paid = true,
            detail = { Pill("If you want it") },
            divider = false,
        )
    }
}

/** Lists the servers that can still take this kind, then one by its address. */
@Composable
fun KindHavePage(c: Controller) {
    val installer = c.installer
    // The fallback kind here is MAIL; with EVERYTHING the list below would always come out empty.
    val kind = installer.kind ?: AddKind.MAIL

    // A server is listed only if it is not a paired member and can be reached over SSH. It is then
    // judged by kind: for mail, a LibrePost role not known to be present (false and null both
    // pass); for backups, not already a backup server; for everything, never listed.
    val ready = c.servers.filter { server ->
        if (server.paired?.isMember == true || !c.hasSsh(server)) return@filter false
        when (kind) {
            AddKind.MAIL -> Roles.has(server, Product.LIBREPOST) != true
            AddKind.BACKUPS -> !c.backupServers.isBackupServer(server)
            AddKind.EVERYTHING -> false
        }
    }

    PageHero(kindIcon(kind), "Which server?", sub = kind.title, tone = kindTone(kind))

    Column(verticalArrangement = Arrangement.spacedBy(Spacing.rowGap)) {
        // The subtitle is the host, or the SSH alias when the host is blank, or empty when both
        // are missing.
        ready.forEach { server ->
            PageRow(
                icon = null,
                title = server.name,
                subtitle = server.host.ifBlank { server.sshAlias ?: "" },

                leading = { ServerIcon(server, 40.dp) },
            ) { installer.useFor(kind, server) }
        }
        // This row passes a null server, which leaves it to the installer to ask for an address.
        PageRow(
            icon = LpIcons.terminal, title = "A server by its address",
            subtitle = "Any server you can reach over SSH.",
            tone = TileTone.GREEN,
        ) { installer.useFor(kind, null) }
    }
}

/** The install rows every kind page shares. */
@Composable
fun ProcessRows(rows: List<KindRow>) {
    // Rows are spaced 8 apart, with no gap above the first.
    rows.forEachIndexed { index, row ->
        if (index > 0) VSpace(8)
        Row(verticalAlignment = Alignment.Top) {
            // Done, working and failed each get their own icon and colour; any other state, such
            // as a step not yet begun, shows a faint tick.
            val (icon, tint) = when (row.state) {
                LinkStep.State.DONE -> LpIcons.checkCircle to Lp.green
                LinkStep.State.WORKING -> LpIcons.clock to Lp.cyan
                LinkStep.State.FAILED -> LpIcons.warn to Lp.red
                else -> LpIcons.checkCircle to Lp.faint
            }
            // The row aligns to the top, so the 2dp top padding moves the icon down to sit beside
            // the first line of the title.
            Icon(icon, null, Modifier.size(18.dp).padding(top = 2.dp), tint = tint)
            Spacer(Modifier.width(10.dp))
            Column {
                Text(row.title, style = MaterialTheme.typography.bodyMedium)
                // A blank note is skipped, so a row without one takes a single line.
                if (row.note.isNotBlank()) {
                    Text(row.note, style = MaterialTheme.typography.bodySmall, color = Lp.faint)
                }
            }
        }
    }
}

/** The server a kind page was chosen or built for. */
private fun kindServer(controller: Controller): Server? {
    // The server comes from the installer's current context, so it is whichever server the earlier
    // pages chose or built; it is null when none is set.
    val ctx = controller.installer.ctx()
    return ctx.server
}

/** Leaves a single-page journey, or finishes the path. */
private fun finishKind(controller: Controller) {
    val installer = controller.installer
    // A single page opened on its own just closes; as part of a path, finishing ends the whole
    // path.
    if (installer.single) installer.leave() else installer.finish()
}

// ── Mail: put LibrePost on a relay ──────────────────────────────────────────

private fun installRelay(server: Server?, controller: Controller, hub: MailRelayHub, home: Server) {
    // Nothing starts without a server. The install runs in the controller's scope, so it keeps
    // going through recomposition of the page.
    if (server == null) return
    controller.scope.launch { hub.install(server, home) }
}

/**
 * Installs the relay on the kind's server, names it after a home server, and shows the hub's steps
 * until the install finishes or fails.
 */
@Composable
fun MailInstallPage(c: Controller) {
    val installer = c.installer
    val hub = c.mailRelay
    val server = kindServer(c)
    // The first offered home server the relay can be named after.
    val home = server?.let {
        // Offers come in the order forTarget returns them, and the first source that yields a
        // relay name wins; sources without one are passed over.
        LinkOffers.forTarget(c, it, AddKind.MAIL)
            .map { offer -> offer.source }.firstOrNull { s -> hub.relayName(s) != null }
    }
    // started survives recomposition, so the install launches once per visit even though the
    // effect reruns whenever either id changes; retries go through the button instead.
    var started by remember { mutableStateOf(false) }
    LaunchedEffect(server?.id, home?.id) {
        if (!started && server != null && home != null) {
            started = true
            installRelay(server, c, hub, home)
        }
    }

    PageHero(LpIcons.mail, "Installing LibrePost", sub = server?.name, tone = Lp.red)

    // The effect above is called before these early returns, so it stays in the composition and
    // still launches once both servers turn up.
    if (server == null) {
        NoteLine("There is no server to put it on yet.", Lp.amber, LpIcons.warn)
        return
    }
    if (home == null) {
        NoteLine(
            "LibrePost is named after your home server's mail domain (post.example.org). " +
                "No server in your list has a mail app and a domain yet. Add the domain to it first.",
            Lp.amber, LpIcons.infoCircle,
        )
        PillButton("Done for now", LpIcons.check, { finishKind(c) }, Modifier.fillMaxWidth(), style = PillStyle.OUTLINED)
        return
    }

    LpCard(highlight = true) {
        CardTitle(LpIcons.mail, "LibrePost on ${server.name}", if (hub.running) "This takes a few minutes" else null)
        VSpace(10)
        ProcessRows(hub.steps)
    }

    when {
        // Failure is checked before finished and only once the hub has stopped running, so a retry
        // in progress shows its steps without the old error. While the hub runs and has neither
        // failed nor finished, no button shows.
        hub.failed && !hub.running -> {
            NoteLine(hub.message, Lp.red, LpIcons.warn)
            PillButton("Try again", LpIcons.refresh, { installRelay(server, c, hub, home) }, Modifier.fillMaxWidth(), style = PillStyle.FILLED)
        }
        // advance hands over to whatever page the installer's path has next.
        hub.finished -> PillButton("Next", LpIcons.arrowRight, { installer.advance() }, Modifier.fillMaxWidth(), style = PillStyle.FILLED)
    }
}

@Composable
fun OfferCard(o: LinkOffer, yes: () -> Unit, notNow: () -> Unit) {
    // Shows the offer's kind and title, then its source and target servers with an arrow between
    // them, then its two buttons.
    PageBlock {
        Row(verticalAlignment = Alignment.CenterVertically) {
            KindMark(o.kind, 40.dp)
            Spacer(Modifier.width(12.dp))
            Text(o.title, style = MaterialTheme.typography.titleSmall, color = Lp.strong, modifier = Modifier.weight(1f))
        }
        VSpace(10)
        Row(verticalAlignment = Alignment.CenterVertically) {
            ServerIcon(o.source, 40.dp)
            Spacer(Modifier.width(8.dp))
            Text(o.source.name, style = MaterialTheme.typography.bodySmall, color = Lp.muted)
            // The two weighted spacers split the free width evenly, which keeps the arrow midway
            // between the two servers.
            Spacer(Modifier.weight(1f))
            Icon(LpIcons.arrowRight, null, Modifier.size(18.dp), tint = Lp.cyan)
            Spacer(Modifier.weight(1f))
            ServerIcon(o.target, 40.dp)
            Spacer(Modifier.width(8.dp))
            Text(o.target.name, style = MaterialTheme.typography.bodySmall, color = Lp.muted)
        }
        VSpace(12)

        // BoxWithConstraints gives offerCardButtons the card's width, so it can choose between a
        // row and a column.
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            offerCardButtons(o, yes, notNow)
        }
    }
}

/** Accepts a linking offer: both servers go into the draft and the kind's page opens. */
fun startOffer(c: Controller, o: LinkOffer) {
    // Both ids go into the draft before navigating, since the mail pair page reads "home" and
    // "target" from it. For backups, the links run is opened on the target with this one source,
    // so "bslink" finds its rows already set and starts on them.
    val installer = c.installer
    installer.draft["home"] = o.source.id
    installer.draft["target"] = o.target.id
    val installId = if (o.kind == AddKind.MAIL) {
        "mailpair"
    } else {
        c.backupLinks.open(o.target, listOf(o.source))
        "bslink"
    }
    installer.go(installId)
}

/** Not now: the offer is snoozed. */
fun putOff(c: Controller, o: LinkOffer) {
    // Snoozing is left to LinkOffers; callers that keep a dismissed set also hide the card
    // themselves.
    LinkOffers.snooze(c, o)
}

/** The relay is ready; other servers that can use it are offered here. */
@Composable
fun MailReadyPage(c: Controller) {
    val installer = c.installer
    val server = kindServer(c)
    // Keys of offers put off on this page. They last only while the page stays in composition, and
    // they hide a card at once without waiting for forTarget to leave it out.
    var dismissed by remember { mutableStateOf(setOf<String>()) }

    PageState(LpIcons.checkCircle, "${server?.name ?: "The relay"} is ready", "LibrePost is on, and it accepts mail only for your own domains.", tone = Lp.green)

    // With no server the offer list is empty, so only the note and the Done button show.
    val offers = server?.let {
        LinkOffers.forTarget(c, it, AddKind.MAIL)
    }.orEmpty().filter { it.key !in dismissed }

    if (offers.isEmpty()) {
        NoteLine(
            "No server of yours with a mail app is waiting for a relay. " +
                "When one is, you are asked here and in Things to check.",
            Lp.muted, LpIcons.infoCircle,
        )
    }
    // Accepting does what startOffer does for mail: it records both servers and opens the pair
    // page.
    offers.forEach { offer ->
        OfferCard(offer,
            yes = {
                installer.draft["home"] = offer.source.id
                installer.draft["target"] = offer.target.id
                installer.go("mailpair")
            },
            notNow = {
                putOff(c, offer)
                dismissed += offer.key
            },
        )
    }

    // finish is called directly, not through finishKind, so this page always ends the path.
    PillButton("Done", LpIcons.check, { installer.finish() }, Modifier.fillMaxWidth(), style = PillStyle.FILLED)
}

// ── Mail: pair it with a home server ────────────────────────────────────────

@Composable
fun MailPairPage(c: Controller) {
    val installer = c.installer
    val hub = c.mailRelay
    // The target from an accepted offer comes first; without one, the page pairs the kind's own
    // server.
    val server = installer.draft["target"]?.let { id -> c.servers.firstOrNull { it.id == id } } ?: kindServer(c)
    // home has no fallback, so without a draft entry the page only asks for the two servers.
    val home = installer.draft["home"]?.let { id -> c.servers.firstOrNull { it.id == id } }

    var started by remember { mutableStateOf(false) }
    // The flag is set only once both servers are known, so pairing starts when they turn up
    // later.
    LaunchedEffect(server?.id, home?.id) {
        if (!started && server != null && home != null) {
            started = true
            pairRelay(server, home, c, hub)
        }
    }

    PageHero(LpIcons.mail, "Sending mail through ${server?.name ?: "the relay"}", sub = home?.name, tone = Lp.red)

    if (server == null || home == null) {
        NoteLine("Pick the two servers first.", Lp.amber, LpIcons.warn)
        return
    }

    LpCard(highlight = true) {
        CardTitle(LpIcons.link, "${home.name} and ${server.name}", null)
        VSpace(10)
        ProcessRows(hub.steps)
    }

    when {
        // As on the install page, the error and retry show only after the run stops, and "Not now"
        // ends the journey without pairing.
        hub.failed && !hub.running -> {
            NoteLine(hub.message, Lp.red, LpIcons.warn)
            PillButton("Try again", LpIcons.refresh, { pairRelay(server, home, c, hub) }, Modifier.fillMaxWidth(), style = PillStyle.FILLED)
            PillButton("Not now", LpIcons.skip, { finishKind(c) }, Modifier.fillMaxWidth(), style = PillStyle.OUTLINED)
        }
        // The note only points to where the remaining DNS work is shown; nothing on this page sets
        // those records.
        hub.finished -> {
            NoteLine(
                "${home.name}'s DNS records for the relay (MX, SPF, DMARC) are listed on its " +
                    "Domains page; the relay's reverse DNS is set at your hosting company.",
                Lp.muted, LpIcons.infoCircle,
            )
            PillButton("Done", LpIcons.check, { finishKind(c) }, Modifier.fillMaxWidth(), style = PillStyle.FILLED)
        }
    }
}

private fun pairRelay(server: Server?, home: Server?, controller: Controller, hub: MailRelayHub) {
    // Both servers are needed. hub.pair takes the home server first and the relay second, the
    // reverse of this helper's parameters.
    if (server == null || home == null) return
    controller.scope.launch { hub.pair(home, server) }
}

// ── Backups: set it up ──────────────────────────────────────────────────────

@Composable
fun BackupSetupPage(c: Controller) {
    val installer = c.installer
    val hub = c.backupSetup
    // Falls back to the wizard's server when the installer context has none.
    val server = kindServer(c) ?: c.wizard.server

    // The password is made once and kept in the draft, so a reopened page keeps it.
    var password by remember {
        mutableStateOf(installer.draft["bsmaster"] ?: hub.suggestMaster().also { installer.draft["bsmaster"] = it })
    }

    PageHero(LpIcons.drive, "Set up ${server?.name ?: "the LibreBackup"}", "Everything is done here. You never open its own web page.", tone = Lp.green)

    if (server == null) {
        NoteLine("There is no server yet.", Lp.amber, LpIcons.warn)
        return
    }

    val running = hub.running
    val done = hub.done
    // A failure counts only once the run has stopped, so a retry in progress does not show the old
    // error.
    val failed = hub.failed && !hub.running

    // The password field shows only before a run and after a failure, so it cannot be changed
    // while setup runs.
    if (!done && !running) {
        PageBlock {
            FormLabel("A password for logging in to it")
            LpField(
                label = "", value = password, onValueChange = {
                    password = it
                    installer.draft["bsmaster"] = it
                },
                placeholder = "at least 12 characters", singleLine = true, mono = true,
            )
        }
        NoteLine("The admin password is made for you and kept in LibreVault.", Lp.muted, LpIcons.lock)
    }

    // These rows use the same state icons as ProcessRows, with a rule between rows and vertical
    // padding because they sit directly in the card.
    if (hub.rows.isNotEmpty()) {
        LpCard(highlight = true) {
            hub.rows.forEachIndexed { index, row ->
                if (index > 0) HRule()
                Row(Modifier.padding(vertical = 6.dp), verticalAlignment = Alignment.Top) {
                    val (icon, tint) = when (row.state) {
                        LinkStep.State.DONE -> LpIcons.checkCircle to Lp.green
                        LinkStep.State.WORKING -> LpIcons.clock to Lp.cyan
                        LinkStep.State.FAILED -> LpIcons.warn to Lp.red
                        else -> LpIcons.checkCircle to Lp.faint
                    }
                    Icon(icon, null, Modifier.size(18.dp).padding(top = 2.dp), tint = tint)
                    Spacer(Modifier.width(10.dp))
                    Column {
                        Text(row.title, style = MaterialTheme.typography.bodyMedium)
                        if (row.note.isNotBlank()) {
                            Text(row.note, style = MaterialTheme.typography.bodySmall, color = Lp.faint)
                        }
                    }
                }
            }
        }
    }

    when {
        // done is checked before running, and while the hub runs no button shows, so a second run
        // cannot be started from here.
        done -> PillButton("Next", LpIcons.arrowRight, { installer.advance() }, Modifier.fillMaxWidth(), style = PillStyle.FILLED)
        running -> Unit
        else -> {
            if (failed) NoteLine(hub.message, Lp.red, LpIcons.warn)
            // The button stays disabled below 12 characters, matching the placeholder: an
            // 11-character password keeps it greyed, and a 12-character one enables it.
            PillButton(if (failed) "Try again" else "Set it up", LpIcons.arrowRight,
                { runBackupSetup(server, c, hub, password) }, Modifier.fillMaxWidth(),
                style = PillStyle.FILLED,
                enabled = password.length >= 12)
            // tooOld offers a way on, leaving the rest of the setup to a browser.
            if (hub.tooOld) {
                PillButton("I'll finish it in a browser", LpIcons.skip,
                    { installer.advance() }, Modifier.fillMaxWidth(), style = PillStyle.OUTLINED)
            }
        }
    }
}

/**
 * The password passed is the field's value at the moment of the click.
 */
private fun runBackupSetup(server: Server?, controller: Controller, hub: BackupSetupHub, password: String) {
    if (server == null) return
    controller.scope.launch { hub.run(server, password) }
}

// ── Backups: ready, and what else to back up there ──────────────────────────

@Composable
fun BackupReadyPage(c: Controller) {
    val installer = c.installer
    val server = kindServer(c)
    // With no server there are no offers, and the page shows the note instead.
    val offers = server?.let { LinkOffers.forTarget(c, it, AddKind.BACKUPS) }.orEmpty()

    // Every offered server starts ticked.
    val chosen = remember(offers.size) { mutableStateOf(offers.map { it.source.id }.toSet()) }

    PageState(LpIcons.checkCircle, "${server?.name ?: "The LibreBackup"} is ready", "It is on and set up.", tone = Lp.green)

    // chosen is rebuilt whenever the number of offers changes, which ticks every offer again; the
    // block here is handed that tick set along with the offers.
    if (server != null && offers.isNotEmpty()) {
        PageBlock(content = BackupReadyPageBlock(offers, chosen, c, server, installer).content)
    } else {
        NoteLine(
            "No ZalvoTix server of yours is waiting for a backup place. When one is, you are " +
                "asked here and in Things to check.",
            Lp.muted, LpIcons.infoCircle,
        )
    }

    // Done is outlined while offers are shown, so the offer block stays the main action, and
    // filled when there are none.
    PillButton("Done", LpIcons.check, {
        installer.finish()
    }, Modifier.fillMaxWidth(), style = if (offers.isNotEmpty()) PillStyle.OUTLINED else PillStyle.FILLED)
}

// ── Backups: link servers to a LibreBackup ──────────────────────────────────

@Composable
fun BackupLinkPage(c: Controller) {
    val hub = c.backupLinks

    var started by remember { mutableStateOf(false) }
    // Keyed on the target id. The run starts only once the hub has rows, which startOffer's open
    // call supplies before navigating here, and started keeps it from starting twice.
    LaunchedEffect(hub.target?.id) {
        if (!started && hub.rows.isNotEmpty()) {
            started = true
            runBackupLinks(c, hub)
        }
    }

    PageHero(LpIcons.drive, "Backing up on ${hub.target?.name ?: "the LibreBackup"}", sub = null, tone = Lp.green)

    LpCard(highlight = true) {
        // The label is pluralised: 1 row gives "Linking 1 server", 3 give "Linking 3 servers".
        CardTitle(LpIcons.link, "Linking ${hub.rows.size} ${if (hub.rows.size == 1) "server" else "servers"}", if (hub.running) "Each one asks for its first backup" else null)
        VSpace(10)
        ProcessRows(hub.rows)
    }

    // Here failed is a count of failed rows; Try again reruns the whole hub and shows only after a
    // run has finished.
    if (hub.finished && hub.failed > 0) {
        PillButton("Try again", LpIcons.refresh, { runBackupLinks(c, hub) }, Modifier.fillMaxWidth(), style = PillStyle.FILLED)
    }
    // Done stays available after failures, but outlined, so that retrying is the main action.
    if (hub.finished) {
        PillButton("Done", LpIcons.check, { finishKind(c) }, Modifier.fillMaxWidth(),
            style = if (hub.failed > 0) PillStyle.OUTLINED else PillStyle.FILLED)
    }
}

private fun runBackupLinks(controller: Controller, hub: BackupLinksRun) {
    // run takes no arguments; it works on the target and sources set earlier by open.
    controller.scope.launch { hub.run() }
}

// ── Shared by the offer cards ───────────────────────────────────────────────

/** Opens the offer kept in the draft as "kind:source:target". */
@Composable
fun LinkOfferPage(c: Controller) {
    val installer = c.installer
    // For example, "K:S:T" splits into K, S and T. K is matched against each AddKind id, and S and
    // T against the ids of the controller's servers. A missing draft entry or too few parts leaves
    // the unmatched ones null.
    val parts = (installer.draft["offer"] ?: "").split(':')
    val kind = AddKind.entries.firstOrNull { it.id == parts.getOrNull(0) }
    val source = c.servers.firstOrNull { it.id == parts.getOrNull(1) }
    val target = c.servers.firstOrNull { it.id == parts.getOrNull(2) }

    // If any of the three is not found, for example because a server has since left the list, the
    // page shows a note and a way back.
    if (kind == null || source == null || target == null) {
        NoteLine("This offer is not there any more.", Lp.muted, LpIcons.infoCircle)
        PillButton("Back", LpIcons.arrowLeft, { installer.leave() }, Modifier.fillMaxWidth(), style = PillStyle.OUTLINED)
        return
    }

    // The offer is rebuilt from its three parts for the card and for each button. "Not now" also
    // leaves, because this page shows only this one offer.
    OfferCard(LinkOffer(kind, source, target),
        yes = { startOffer(c, LinkOffer(kind, source, target)) },
        notNow = {
            putOff(c, LinkOffer(kind, source, target))
            installer.leave()
        },
    )
}

/** The linking offers for a server, each on its own card. */
@Composable
fun NewServerOffers(c: Controller, s: Server) {
    // Keys of offers put off here, hidden at once for as long as this stays in composition.
    var dismissed by remember { mutableStateOf(setOf<String>()) }
    // These are the offers where s is the source, unlike the ready pages, which ask forTarget.
    val offers = LinkOffers.forSource(c, s)
        .filter { it.key !in dismissed }
    offers.forEach { offer ->
        OfferCard(offer,
            yes = { startOffer(c, offer) },
            notNow = {
                putOff(c, offer)
                dismissed += offer.key
            },
        )
    }
}

/** The accept and decline buttons of an offer: side by side when there is room, else stacked. */
@Composable
private fun BoxWithConstraintsScope.offerCardButtons(o: LinkOffer, yes: () -> Unit, notNow: () -> Unit) {
    val accept = OfferCardYesBlock(o, yes).content
    val decline = OfferCardNotNowBlock(notNow).content
    // At 360dp or wider, the buttons share one row equally, with decline on the left; narrower,
    // they stack at full width with accept on top.
    if (maxWidth >= 360.dp) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            decline(Modifier.weight(1f))
            accept(Modifier.weight(1f))
        }
    } else {
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            accept(Modifier.fillMaxWidth())
            decline(Modifier.fillMaxWidth())
        }
    }
}

/** One line of what is on offer: its [title] and [sub], marked when [paid], with [detail] at the end. */
@Composable
private fun ItemRow(title: String, sub: String, paid: Boolean, detail: @Composable () -> Unit, divider: Boolean) {
    // The optional divider goes above the row, so a list of these rows passes false for its first
    // one.
    if (divider) RowDivider()
    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.bodyLarge.copy(color = Lp.strong, fontWeight = FontWeight.SemiBold))
            Text(sub, style = MaterialTheme.typography.bodySmall, color = Lp.muted)
        }
        Spacer(Modifier.width(8.dp))
        // The Paid tag sits just before detail, with a 6dp gap.
        if (paid) { Tag("Paid", Lp.amber); Spacer(Modifier.width(6.dp)) }
        detail()
    }
}

/** A small label over a field or a list. */
@Composable
private fun FormLabel(text: String) {
    Text(text, style = MaterialTheme.typography.labelLarge, color = Lp.muted, modifier = Modifier.padding(bottom = 6.dp))
}

/** A thin line between rows. */
@Composable
private fun HRule() {
    HorizontalDivider(color = Lp.cardBorder)
}

/**
 * Same as HRule, under the name ItemRow uses for the line above a row.
 */
@Composable
private fun RowDivider() = HRule()

/** A tick: filled when [on], an empty ring when not. */
@Composable
private fun Tick(on: Boolean) {
    // The empty ring is the same 22dp size as the ticked icon, so nothing shifts when the tick
    // changes.
    if (on) Icon(LpIcons.checkCircle, "Ticked", Modifier.size(22.dp), tint = Lp.green)
    else Box(Modifier.size(22.dp).border(2.dp, Lp.faint, CircleShape))
}

/** How fast a server's disks fill, as read from its status over time: [proj_tb] terabytes a month. */
internal class LiveUsage(val proj_tb: Double)

/** The first disk reading seen of each server this run: when, and how many kilobytes were used. */
private val firstUse = HashMap<String, Pair<Long, Long>>()

/**
 * [s]'s disk growth, projected to a month from the first reading this run to the latest; null
 * until two readings a while apart are in.
 */
internal fun Controller.liveUsage(s: Server): LiveUsage? {
    /**
     * With no status for this server, no reading time or no disks, there is nothing to project.
     */
    val st = status[s.id] ?: return null
    if (st.takenAt <= 0L || st.disks.isEmpty()) return null
    /**
     * Used space is summed across all disks, so growth on any of them counts.
     */
    val used = st.disks.sumOf { it.usedKb }
    /**
     * The first call for a server stores this reading and gets it back, giving a span of zero.
     * Later calls keep that first reading, and this private map is only ever added to, so the
     * baseline lasts the whole run.
     */
    val (t0, u0) = firstUse.getOrPut(s.id) { st.takenAt to used }
    /**
     * Times are in milliseconds, as the hour and day constants below assume.
     */
    val span = st.takenAt - t0
    // Under an hour apart says nothing about a month.
    if (span < 3_600_000L) return null
    /**
     * Kilobytes per millisecond are scaled to 30 days of 86,400,000 ms. Example: 1,048,576 KB more
     * over 7,200,000 ms (two hours) gives 1,048,576 × 360 = 377,487,360 KB a month.
     */
    val kbPerMonth = (used - u0).toDouble() / span * 30 * 86_400_000.0
    /**
     * Dividing by 1024³ turns kilobytes into terabytes, so the example gives about 0.35. Disks
     * that hold less than at the first reading give a negative figure.
     */
    return LiveUsage(kbPerMonth / 1_073_741_824.0)
}
