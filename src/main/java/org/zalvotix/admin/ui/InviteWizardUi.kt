/*
 * Builds the Compose screens for inviting someone to a server and for adding a device.
 * InviteWizardScreen reads the shared state on c.inviteWizard (step, server, name, choice, phase)
 * and shows one page per step. Each page writes back to that same object and moves it on through
 * next, make or finish. Making the invite runs in a coroutine from the screen's scope, and the
 * send page then renders by phase: ready, failed or still working. AddDeviceMenu offers the same
 * servers as the wizard and, for backup servers, starts making a device link in the controller's
 * scope.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.InviteApp
import org.zalvotix.admin.app.InviteChoice
import org.zalvotix.admin.app.InviteWizard
import org.zalvotix.admin.app.ServerSection
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.health.BsPerson
import org.zalvotix.admin.health.People
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.plural
import org.zalvotix.admin.qr.Qr

/**
 * The invite wizard (who, what they can use, send) and the "Add a device" menu.
 */

/** Inviting is offered to non-members when at least one server can take an invite. */
fun inviteAvailable(c: Controller): Boolean = !c.memberMode && c.inviteWizard.servers().isNotEmpty()

@Composable
fun InviteSomeoneButton(c: Controller, server: Server? = null, modifier: Modifier = Modifier) {
    // The button is left out entirely when in member mode or when no server can take an invite.
    if (!inviteAvailable(c)) return
    // The given server may be null; it is passed through to start unchanged.
    PillButton(
        "Invite someone", LpIcons.mail, { c.inviteWizard.start(server) },
        modifier.fillMaxWidth(), PillStyle.POSITIVE,
    )
}

@Composable
fun InviteWizardScreen(c: Controller) {
    val wizard = c.inviteWizard
    val server = wizard.server
    // Coroutines from this scope are cancelled when the screen leaves composition, so a make()
    // still running is cancelled if the user navigates away.
    val scope = rememberCoroutineScope()

    // Warm the app tiles and the people list for the chosen server.
    LaunchedEffect(server?.id) {
        // The effect is keyed on the server id, so it runs again whenever the chosen server
        // changes and does nothing while there is none.
        if (server != null) {
            // Tiles are loaded only for a paired server whose tiles are not cached, so switching
            // back to a server does not reload them.
            if (server.paired != null && c.pair.tiles[server.id] == null) c.pair.load(server)
            // The people list needs SSH access, so it is skipped for servers without it.
            if (c.hasSsh(server)) c.peopleHub.load(server)
        }
    }

    val who = wizard.name.trim()
    // Example: step 1, or any step with a blank name, gives "Invite someone". Step 2 with a name
    // gives "Invite " plus the displayed name. Any later step gives "Invite for " plus the name.
    val title = when {
        wizard.step == 1 || who.isEmpty() -> "Invite someone"
        wizard.step == 2 -> "Invite ${InviteWizard.display(who)}"
        else -> "Invite for ${InviteWizard.display(who)}"
    }
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top) {
        Page {
            Header(title, null, { c.goBack() }, LpIcons.mail)
            // weight(1f) gives the scrolling column the height left under the header, so only the
            // body scrolls.
            Column(
                Modifier
                    .weight(1f)
                    .verticalScroll(rememberPaneScroll())
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                FourBar(wizard.step)
                // Order matters: the null-server case comes first so every page below gets a
                // non-null server, and the backup case is checked before the general step-2 page.
                when {
                    server == null -> NoteLine("No server here can invite people yet.", Lp.muted, LpIcons.infoCircle)
                    wizard.step == 1 -> WhoPage(c, wizard)
                    // A backup server has no apps, so its step 2 only names the access.
                    wizard.step == 2 && wizard.forBackup -> BackupUsePage(wizard, server) {
                        // All three pages get the same callback. On the send page it serves as the
                        // retry action.
                        scope.launch { wizard.make() }
                    }
                    wizard.step == 2 -> UsePage(c, wizard, server) {
                        scope.launch { wizard.make() }
                    }
                    else -> SendPage(c, wizard, server) {
                        scope.launch { wizard.make() }
                    }
                }
            }
        }
    }
}

// === 1. WHO =======================================================

@Composable
private fun WhoPage(c: Controller, wizard: InviteWizard) {
    LpCard {
        CardTitle(LpIcons.user, "Who are you inviting?")
        VSpace(10)
        LpField(
            "Name",
            wizard.name,
            { wizard.name = it.take(40) },
            placeholder = "e.g. Sam",
            leading = LpIcons.user,
        )
        VSpace(6)
        Text(
            "Just a name you'll recognise. No email needed.",
            style = MaterialTheme.typography.bodySmall,
            color = Lp.faint,
        )
    }
    // The server picker appears only when the wizard asks for a server.
    if (wizard.asksServer) {
        LpCard {
            CardTitle(LpIcons.server, "To which server?")
            // Warm the pairing tiles for these servers so each row can show its app count.
            LaunchedEffect(Unit) {
                for (s in wizard.servers()) {
                    val isBackup = wizard.backupInvite(s)
                    // Backup servers and servers with cached tiles are skipped. Each remaining
                    // load is launched as a child coroutine, so loads run side by side and are
                    // cancelled if the card leaves.
                    if (!isBackup && c.pair.tiles[s.id] == null) launch { c.pair.load(s) }
                }
            }
            wizard.servers().forEachIndexed { index, server ->
                val tiles = c.pair.tiles[server.id]
                // Label priority: backup first, then an app count once tiles are non-empty, then a
                // loading note, then a plain label. An empty tile list falls through to the later
                // cases. The count comes from wizard.apps, not from the tile list itself.
                val count = if (wizard.backupInvite(server)) {
                    "Backup Server"
                } else if (!tiles.isNullOrEmpty()) {
                    plural(wizard.apps(server).size, "app")
                } else if (c.pair.loading[server.id] == true) {
                    "Checking apps…"
                } else {
                    "ZalvoTix server"
                }
                // The selection mirrors wizard.server. Tapping only sets serverId, and the first
                // row is highlighted.
                ChoiceBox(
                    selected = wizard.server?.id == server.id,
                    title = server.name,
                    line = count,
                    onClick = { wizard.serverId = server.id },
                    highlight = index == 0,
                )
            }
        }
    }
    // Next stays disabled until canNext allows it.
    PillButton(
        "Next", LpIcons.arrowRight, { wizard.next() },
        Modifier.fillMaxWidth(), PillStyle.PRIMARY, wizard.canNext(),
    )
}

// === 2. USE =======================================================

@Composable
private fun UsePage(c: Controller, wizard: InviteWizard, server: Server, onMake: () -> Unit) {
    val apps = wizard.apps(server)
    LpCard {
        CardTitle(LpIcons.grid, "What can ${InviteWizard.display(wizard.name).ifBlank { "they" }} use?")
        // One radio card per InviteChoice entry, in declaration order.
        InviteChoice.entries.forEachIndexed { index, choice ->
            ChoiceBox(
                selected = wizard.choice == choice,
                title = choice.title,
                line = choice.line,
                onClick = { wizard.choice = choice },
                highlight = index == 0,
            )
        }
    }
    // The app checklist appears only for the pick-your-own choice.
    if (wizard.choice == InviteChoice.PICK) {
        LpCard {
            // Example: with five apps, one of them a vault, and two ticked, the subtitle reads "2
            // of 4". The first number is simply the size of the picked set.
            CardTitle(
                LpIcons.grid, "Tick the apps",
                if (apps.isEmpty()) "No apps found yet"
                else "${wizard.picked.size} of ${apps.count { !InviteWizard.isVault(it.id) }}",
            )
            // Vault apps are left out of the checklist, so they can never be toggled here.
            val list = apps.filter { !InviteWizard.isVault(it.id) }
            list.forEachIndexed { index, app ->
                EntryBox(
                    index == 0,
                    Modifier
                        .clip(RoundedCornerShape(14.dp))
                        .clickable(role = Role.Checkbox) { wizard.toggle(app.id) },
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // onCheckedChange is null, so the box only displays state. The whole row
                        // handles the tap with the checkbox role, giving one target and one
                        // accessibility node.
                        Checkbox(checked = app.id in wizard.picked, onCheckedChange = null)
                        Spacer(Modifier.width(8.dp))
                        AppBadge(server.id, app)
                        Spacer(Modifier.width(10.dp))
                        Text(
                            app.title,
                            style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold),
                            color = Lp.strong,
                        )
                    }
                }
            }
        }
    }
    // Preview of what the invite gives: up to five app badges and a count.
    val given = wizard.given(server)
    EntryBox {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight with fill = false lets the badge row shrink so the count text beside it keeps
            // its space.
            Row(Modifier.weight(1f, fill = false), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // At most five badges are drawn; the text beside them carries the full count.
                given.take(5).forEach { app -> AppBadge(server.id, app) }
            }
            Spacer(Modifier.width(10.dp))
            Text(
                when {
                    given.isEmpty() -> "No apps yet"
                    // Example: seven given apps under EVERYTHING or ADMIN read "All 7 apps". With
                    // a picked set of three, the text uses the plural helper instead.
                    wizard.choice == InviteChoice.EVERYTHING || wizard.choice == InviteChoice.ADMIN -> "All ${given.size} apps"
                    else -> plural(given.size, "app")
                },
                style = MaterialTheme.typography.bodyMedium,
                color = Lp.muted,
            )
        }
    }
    // The vault note appears only when vault(server) finds one on this server.
    if (wizard.vault(server).isNotEmpty()) {
        Text(
            "Always includes their own LibreVault, their private password vault. Nobody else can open it.",
            style = MaterialTheme.typography.bodySmall,
            color = Lp.faint,
        )
    }
    PillButton(
        "Make the invite", LpIcons.mail, onMake,
        Modifier.fillMaxWidth(), PillStyle.PRIMARY, wizard.canMake(),
    )
}

// === Back up server: what they can do =============================
//
// A backup server has no apps to pick; the person invited gets admin access.
@Composable
private fun BackupUsePage(wizard: InviteWizard, server: Server, onMake: () -> Unit) {
    // The fallback is capitalised because it starts a sentence.
    val who = InviteWizard.display(wizard.name).ifBlank { "They" }
    LpCard {
        CardTitle(LpIcons.drive, "What can $who do?")
        VSpace(10)
        // The only option, always selected; its click does nothing.
        ChoiceBox(
            selected = true,
            title = "Admin",
            line = "See the backups, restore them and manage ${server.name}, like you",
            onClick = {},
            highlight = true,
        )
    }
    // The warning appears only once a name has been typed and canMake still refuses it.
    if (wizard.name.isNotBlank() && !wizard.canMake()) {
        NoteLine("A name here is letters, digits, spaces, dots and dashes.", Lp.amber, LpIcons.warn)
    }
    PillButton(
        "Make the invite", LpIcons.mail, onMake,
        Modifier.fillMaxWidth(), PillStyle.PRIMARY, wizard.canMake(),
    )
}

@Composable
private fun AppBadge(serverId: String, app: InviteApp, size: Dp = 30.dp) {
    // The app's own icon, falling back to its first letter on a cyan tile.
    ServerAppIcon(serverId, app.id, size) {
        // This is the fallback content. take(1) on an empty title yields an empty string, so the
        // tile is then blank.
        Box(
            Modifier.size(size).clip(RoundedCornerShape(8.dp)).background(Lp.cyan.copy(alpha = 0.25f)),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                app.title.take(1).uppercase(),
                color = Lp.strong, fontSize = 13.sp, fontWeight = FontWeight.Bold,
            )
        }
    }
}

// === 3. SEND ======================================================

@Composable
private fun SendPage(c: Controller, wizard: InviteWizard, server: Server, onRetry: () -> Unit) {
    // Read from the composition so the copy buttons can use it inside their click lambdas.
    val clipboard = LocalClipboardManager.current
    val who = InviteWizard.display(wizard.name).ifBlank { "They" }
    // Backup server invite: a one-time device link with a QR and an optional code.
    val backupLink = wizard.backupLink
    // A ready backup link takes precedence over a regular invite, and this branch returns before
    // the others run.
    if (wizard.phase == InviteWizard.Phase.READY && backupLink != null) {
        // The link is copied into a local val so the lambdas below hold a stable, non-null value.
        val link = backupLink
        StatusCard(Tone.GOOD, "Ready to send", "Works once · runs out in ${link.lasts}")
        // Encoding reruns only when the link text changes. runCatching turns an encoding failure
        // into null, so the QR is skipped while the code and buttons still show.
        val qr = remember(link.link) {
            runCatching { Qr.encode(link.link.encodeToByteArray(), Qr.Ecc.L) }.getOrNull()
        }
        if (qr != null) Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            Box(Modifier.clip(RoundedCornerShape(14.dp))) { QrView(qr, 180.dp) }
        }
        // The code line appears only when the link carries one.
        link.code?.let {
            Text(
                it,
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleLarge.copy(
                    fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace,
                    letterSpacing = 4.sp,
                ),
                color = Lp.strong,
            )
        }
        // When share reports false, the user is told to copy the link instead.
        PillButton(
            "Send with a message app", LpIcons.external,
            { if (!c.p.launcher.share("Your ZalvoTix invite", link.link)) c.say("Copy the link and send it.") },
            Modifier.fillMaxWidth(), PillStyle.PRIMARY,
        )
        PillButton(
            "Copy the link", LpIcons.copy,
            {
                clipboard.setText(AnnotatedString(link.link))
                c.say("Copied. Anyone with it can join as $who once.")
            },
            Modifier.fillMaxWidth(), PillStyle.PRIMARY,
        )
        Text(
            "$who opens it in the ${Brand.name} app on their phone or computer, and is in.",
            style = MaterialTheme.typography.bodySmall,
            color = Lp.faint,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth(),
        )
        // finish closes out the wizard for this server; the return keeps the regular-invite branch
        // from also drawing.
        PillButton("Done", LpIcons.check, { wizard.finish(server) }, Modifier.fillMaxWidth(), PillStyle.POSITIVE)
        return
    }
    if (wizard.phase == InviteWizard.Phase.READY) {
        val invite = wizard.invite
        // The expiry text is computed against the controller's current time. With no invite it is
        // null, and the status line drops the expiry part.
        val expiry = invite?.let { People.windowText(it, c.p.now()) }
        StatusCard(Tone.GOOD, "Ready to send", "Works once${if (expiry != null) " · runs out in $expiry" else ""}")

        // Three ways to send the same link: the QR, the code, or a message app.
        if (invite != null) {
            val qr = remember(invite.link) {
                runCatching { Qr.encode(invite.link.encodeToByteArray(), Qr.Ecc.L) }.getOrNull()
            }
            if (qr != null) Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                Box(Modifier.clip(RoundedCornerShape(14.dp))) { QrView(qr, 180.dp) }
            }
            Text(
                invite.code,
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleLarge.copy(
                    fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace,
                    letterSpacing = 4.sp,
                ),
                color = Lp.strong,
            )
            PillButton(
                "Send with a message app", LpIcons.external,
                { if (!c.p.launcher.share("Your ZalvoTix invite", invite.link)) c.say("Copy the link and send it.") },
                Modifier.fillMaxWidth(), PillStyle.PRIMARY,
            )
            PillButton(
                "Copy the link", LpIcons.copy,
                {
                    clipboard.setText(AnnotatedString(invite.link))
                    c.say("Copied. Anyone with it can join as $who once.")
                },
                Modifier.fillMaxWidth(), PillStyle.PRIMARY,
            )
            Text(
                "$who opens it, picks a password, and is in.",
                style = MaterialTheme.typography.bodySmall,
                color = Lp.faint,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )
            PillButton("Done", LpIcons.check, { wizard.finish(server) }, Modifier.fillMaxWidth(), PillStyle.POSITIVE)
        }
        return
    }
    // The error from the wizard is shown as the card's detail.
    if (wizard.phase == InviteWizard.Phase.FAILED) {
        StatusCard(Tone.BAD, "The invite wasn't made", wizard.error)
        // back() runs first, then onRetry launches make() again through the screen's scope.
        PillButton("Try again", LpIcons.refresh, { wizard.back(); onRetry() }, Modifier.fillMaxWidth(), PillStyle.PRIMARY)
        return
    }
    // Still working: show the current step and the step list.
    LpCard {
        // Before the wizard names a current step, the subtitle reads "Starting".
        CardTitle(LpIcons.mail, "Making the invite", wizard.currentStep ?: "Starting")
        VSpace(10)
        Column(verticalArrangement = Arrangement.spacedBy(Spacing.rowGap)) {
            wizard.steps.forEach { step ->
                EntryBox { Text(step.label, style = MaterialTheme.typography.bodyMedium, color = Lp.strong) }
            }
            // Explain the shared-login step when it is part of the run.
            if (wizard.steps.any { it.label.startsWith("Setting up one login") }) {
                Text(
                    "Sets up one login for your apps so the person you invite can sign in.",
                    style = MaterialTheme.typography.bodySmall, color = Lp.faint,
                )
            }
        }
    }
}

/**
 * "Add a device": pick a server when there is more than one, then hand over to
 * the chooser for that kind of server.
 */
@Composable
fun AddDeviceMenu(c: Controller, close: () -> Unit) {
    val servers = addDeviceServers(c)
    // Skip the server step when there is only one server.
    var chosen by remember { mutableStateOf(servers.singleOrNull()) }
    val server = chosen

    if (server == null) {
        // With an empty server list, this sheet shows only Cancel.
        LpSheet("Add a device", "Which server?", close, icon = LpIcons.phone) {
            servers.forEachIndexed { index, srv ->
                val isBackup = c.inviteWizard.backupInvite(srv)
                val icon = if (isBackup) LpIcons.drive else LpIcons.server
                val title = srv.name
                val subtitle = if (isBackup) "Backup Server" else "ZalvoTix server"
                SRow(icon, title, subtitle, index == 0, onClick = { chosen = srv })
            }
            PillButton("Cancel", LpIcons.x, close, Modifier.fillMaxWidth(), PillStyle.PRIMARY)
        }
        return
    }

    // Backup servers get their own chooser; all others go to the regular device chooser.
    if (c.inviteWizard.backupInvite(server)) {
        BackupDeviceChooser(c, server, close)
        return
    }
    AddDeviceChooser(c, server, close)
}

/**
 * Add a device on a backup server: pick whose device it is, then a one-time
 * link is made for it.
 */
@Composable
private fun BackupDeviceChooser(c: Controller, server: Server, onClose: () -> Unit) {
    val hub = c.backupServers
    val serverId = server.id
    // Load the server's people if they are not known yet.
    LaunchedEffect(serverId) {
        if (hub.doc(server) == null) hub.poll(server, true)
    }
    val listed = hub.people(server)
    // When no people are listed, a single fallback owner entry stands in, carrying the server's
    // current device count.
    val people = listed.ifEmpty {
        listOf(
            BsPerson("owner", "Owner", "owner", hub.devices(server).size),
        )
    }
    LpSheet("Add a device", "Whose device is it?", onClose, icon = LpIcons.phone) {
        // The loading line appears while the document is missing, and the rows below still render.
        if (hub.doc(server) == null) LoadingLine("Loading people…")
        people.forEachIndexed { index, person ->
            val name = bsPersonName(person)
            val icon = if (person.isOwner) LpIcons.crown else LpIcons.user
            val title = if (person.isOwner) "$name (Owner)" else name
            val detail = "A one-time link: this device gets full access to ${server.name}"
            // The tap closes the sheet, opens the backups section and then launches the work in
            // the controller's scope, so it outlives this sheet. The original list is passed, even
            // when it is empty and the fallback was shown.
            SRow(icon, title, detail, index == 0, onClick = {
                onClose()
                c.openSection(server, ServerSection.BACKUPS)
                c.say("Making a link for ${if (person.isOwner) "your device" else name}…")
                // Make the device link in the background.
                c.scope.launch { sendDeviceLink(hub, server, person, listed, c) }
            })
        }
        PillButton("Cancel", LpIcons.x, onClose, Modifier.fillMaxWidth(), PillStyle.PRIMARY)
    }
}

/** The backup device chooser with a no-op close, for screenshots. */
@Composable
public fun BackupDeviceChooserForShots(c: Controller, s: Server) {
    // The close callback is a no-op, so the sheet stays open.
    BackupDeviceChooser(c, s, onClose = {})
}

/** The servers a device can be added to: the same ones the invite wizard offers. */
fun addDeviceServers(c: Controller): List<Server> = c.inviteWizard.servers()

// === small parts ====================================================

/**
 * Four-bar progress strip; bars after `step` are dimmed. Read out once as
 * "Step n of 4" rather than bar by bar.
 */
@Composable
private fun FourBar(step: Int) {
    Row(
        Modifier
            .fillMaxWidth()
            .semantics(mergeDescendants = true) { contentDescription = "Step $step of 4" },
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Example: step 2 lights bars 1 and 2 and dims 3 and 4. Step 0 dims all four, and any step
        // of 4 or more lights all four.
        for (i in 1..4) {
            val color = if (i <= step) Lp.cyan else Lp.cyan.copy(alpha = 0.22f)
            Box(Modifier.weight(1f).height(6.dp).clip(RoundedCornerShape(3.dp)).background(color))
        }
    }
}

/** A radio card: a mark, a title and a line under it. */
@Composable
private fun ChoiceBox(
    selected: Boolean,
    title: String,
    line: String,
    onClick: () -> Unit,
    highlight: Boolean = false,
) {
    // One shape serves both clip and border, so the selected outline follows the rounded corners.
    val shape = RoundedCornerShape(14.dp)
    EntryBox(
        highlight,
        Modifier
            .clip(shape)
            .clickable(role = Role.RadioButton, onClick = onClick)
            .then(if (selected) Modifier.border(1.5.dp, Lp.cyan, shape) else Modifier),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            RadioMark(selected)
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text the width left after the mark and spacer.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(
                    title,
                    style = MaterialTheme.typography.bodyLarge.copy(color = Lp.strong, fontWeight = FontWeight.SemiBold),
                )
                Text(
                    line,
                    style = MaterialTheme.typography.bodySmall,
                    color = Lp.faint,
                )
            }
        }
    }
}
