/*
 * Draws one server's page and, for a server this device only uses as a member, that member's
 * cards. ServerOrMember chooses one view: the first-run plan, the member view, a moved-server
 * page, or the full section grid with its chips. MemberDetail draws the header and hands off to
 * MemberCards, which reads per-server maps on the controller keyed by server id and shows a card
 * for each shared section. For most cards a null map entry is drawn as loading and an empty one as
 * a note. Each dialog and sheet is kept open by a remembered flag in the composable that owns it,
 * and it closes by resetting that flag.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.relocation.BringIntoViewRequester
import kotlinx.coroutines.delay
import org.zalvotix.admin.app.Commands
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.Role
import org.zalvotix.admin.app.Roles
import org.zalvotix.admin.app.Screen
import org.zalvotix.admin.app.ServerSection
import org.zalvotix.admin.model.DeviceNames
import org.zalvotix.admin.model.PhoneApp
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.oneapp.DashboardLink
import org.zalvotix.admin.oneapp.SharedInfo
import org.zalvotix.admin.oneapp.VpnInfo
import org.zalvotix.admin.status.Fmt

/**
 * The member's view of a paired server: a header, then one card per shared section.
 */
@Composable
fun MemberDetail(c: Controller, s: Server) {
    // The load is keyed on the server id, so it runs when this server's page opens and again only
    // when another server is shown. Plain recomposition does not repeat it.
    LaunchedEffect(s.id) { c.pair.load(s) }
    // Until s.paired is non-null the pane stays empty. The effect above has already been launched,
    // so it still runs.
    if (s.paired == null) return

    // A server with no reach entry yet is shown as UNKNOWN rather than skipped.
    val reach = c.reach[s.id] ?: Reach.UNKNOWN
    Box(
        Modifier.fillMaxSize().verticalScroll(rememberPaneScroll()),
        contentAlignment = Alignment.TopCenter,
    ) {
        // The column is capped at 900 dp and centred by the Box's TopCenter alignment, so wide
        // windows do not stretch the cards.
        Column(
            Modifier.widthIn(max = 900.dp).fillMaxWidth().padding(start = 32.dp, top = 28.dp, end = 32.dp, bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(Spacing.cardGap),
        ) {
            // Only the text and colour from reachLook's triple are used. Its first element is
            // dropped.
            val (_, reachText, reachColor) = reachLook(reach)
            TopicBlock(
                title = s.name,
                subtitle = "What you can use on this server",
                icon = LpIcons.server,
                art = TopicArt.server,
                signal = reachText,
                signalColor = reachColor,
                artSize = 112.dp,
                badge = {
                    ServerIcon(s, size = 34.dp, controller = null)
                },
            )
            MemberCards(c, s)
        }
    }
}

/**
 * This is the placeholder for cards whose data is still null. Every call in this file uses the
 * default text.
 */
@Composable
internal fun CardLoading(s: String = "Loading…") = LoadingLine(s, true)

@Composable
fun MemberCards(c: Controller, s: Server) {
    // Returning here keeps every card below from reading a null pairing.
    val paired = s.paired ?: return
    val issue = c.pair.issue[s.id]
    // phone is true only for the "android" device kind. It switches the wording and turns on the
    // phone-only cards and buttons.
    val phone = c.p.device.kind == "android"
    // Both issue codes lead to the same card. There is no return after it, so the usual cards are
    // still drawn underneath.
    if (issue == "device_revoked" || issue == "no_key") {
        PageCard(
            icon = LpIcons.key,
            title = if (phone) "This phone was signed out" else "This computer was signed out",
            tint = Lp.red,
        ) {
            Text(
                "The server no longer knows this device. Ask for a new invite or code and pair again.",
                color = Lp.muted, style = MaterialTheme.typography.bodyMedium,
            )
            PrimaryButton("Pair again", LpIcons.link, onClick = { c.installer.open() }, modifier = Modifier.fillMaxWidth())
        }
    }

    // A card shows only when its section is shared; an empty list shares every section.
    fun has(id: String) = paired.sections.isEmpty() || paired.sections.contains(id)

    // The profile card always shows. When notifications are not shared, the count passed in is
    // null and pushOn hides that row.
    ProfileCard(c, s, notifications = if (has("notifications")) c.pair.notifications[s.id] else null, pushOn = has("notifications"))

    // The apps section also drives the dashboards card, but that card draws nothing when the
    // server lists no dashboards.
    if (has("apps")) DashboardsCard(c, s)

    if (has("apps")) {
        val tiles = c.pair.tiles[s.id]
        // While tiles is null, MemberWords.count gets null instead of a zero.
        PageCard(icon = LpIcons.grid, title = "Your apps", subtitle = MemberWords.count(tiles?.size, "app")) {
            // There are three states: null means loading, an empty list gets a note, and otherwise
            // there is one row per tile.
            if (tiles == null) CardLoading()
            else if (tiles.isEmpty()) PageNote(LpIcons.infoCircle, "Nothing has been shared with you yet.")
            else for (t in tiles) {
                // Only a signin value of exactly "sso" gets the "One tap" tag and the signed-in
                // subtitle. Any other value, including null, is shown as password sign-in.
                PageRow(
                    icon = null,
                    title = t.title,
                    subtitle = if (t.signin == "sso") "Opens signed in" else "Sign in with your password",
                    tags = if (t.signin == "sso") listOf("One tap" to Lp.green) else emptyList(),
                    leading = {
                        ServerAppIcon(s.id, t.app, 42.dp) { Icon(tileIcon(t.icon, t.app), contentDescription = null) }
                    },
                    content = {
                        PillButton("Open", LpIcons.arrowRight, onClick = { c.pair.openTile(s, t) }, modifier = Modifier, style = PillStyle.FILLED)
                    },
                )
            }
        }
    }

    // No section gates the vault card. It hides itself unless the vault info for this server is
    // available.
    MemberVaultCard(c, s)

    // The phone apps card shows only on android, and only when the pairing lists at least one app.
    if (phone && paired.phoneApps.isNotEmpty()) PhoneAppsCard(c, paired.phoneApps)

    if (has("files")) {
        val shared: SharedInfo? = c.pair.shared[s.id]
        // ready needs three things: a loaded entry, state "ready", and at least one folder. A
        // loaded entry in any other state, or with no folders, gets the "not shared yet" note
        // instead.
        val ready = shared != null && shared.state == "ready" && shared.folders.isNotEmpty()
        PageCard(
            icon = LpIcons.folder,
            title = "Shared folders",
            subtitle = MemberWords.count(if (ready) shared!!.folders.size else null, "folder"),
        ) {
            if (shared == null) {
                CardLoading()
            } else if (!ready) {
                PageNote(LpIcons.infoCircle, "No folders are shared with you yet.")
            } else {
                for (folder in shared.folders) {
                    // Each folder row shows the person's display name, or falls back to person
                    // when personName is null.
                    PageRow(LpIcons.folder, folder.name, paired.personName ?: paired.person)
                }
                // Opening LibreSync is offered only on a phone that already has it installed.
                // Everywhere else the button leads to a download. On a phone it opens the download
                // page. On a computer it opens the same page at the Linux LibreSync fragment, and
                // say shows whatever launcher.open returns.
                val syncHere = phone && c.p.launcher.installed(LIBRESYNC)
                PillButton(
                    if (syncHere) "Open LibreSync" else "Get LibreSync",
                    if (syncHere) LpIcons.bothWays else LpIcons.download,
                    onClick = {
                        if (syncHere) c.launchOwnApp(LIBRESYNC)
                        else c.say(c.p.launcher.open(if (phone) DOWNLOAD else DOWNLOAD_SYNC_PC))
                    },
                    modifier = Modifier.fillMaxWidth(),
                    style = PillStyle.OUTLINED,
                )
            }
        }
    }

    if (has("vpn")) {
        val v: VpnInfo? = c.pair.vpn[s.id]
        PageCard(
            icon = LpIcons.shield,
            title = "Private network",
            subtitle = MemberWords.count(v?.devices?.size, "device")?.let { "$it on it" },
        ) {
            VpnContent(c, s, v, phone)
        }
    }

    SignOutButton(c, s)
}

@Composable
private fun VpnContent(controller: Controller, server: Server, v: VpnInfo?, phone: Boolean) {
    if (v == null) {
        CardLoading()
    } else {
        // Only the empty states have a note; otherwise the devices are listed.
        val empty = MemberWords.vpnEmpty(v.available, v.canMake, v.devices.size)
        // Every listed device gets the same fixed subtitle and the green tone.
        if (empty != null) PageNote(LpIcons.infoCircle, empty)
        else for (d in v.devices) PageRow(icon = LpIcons.phone, title = d, subtitle = "Reaches only what you were given", tone = TileTone.GREEN)
    }
    // Only the first device the controller holds for this server is used. Null means this phone
    // has no private-network device yet.
    val mine = controller.devices.devicesOf(server).firstOrNull()
    // Buttons appear only on a phone with the network available. A null v makes the comparison
    // false, so nothing shows while loading.
    if (v?.available == true && phone) {
        if (mine != null) {
            // The in-app Connect button needs platform network support. It connects all networks
            // and then switches to the Networks screen.
            if (controller.p.networks.available)
                PrimaryButton(
                    "Connect", icon = LpIcons.shield,
                    onClick = { controller.networks.connectAll(); controller.screen = Screen.Networks },
                    modifier = Modifier.fillMaxWidth(),
                )
            // When Connect is shown, this button is outlined as the secondary action. Without
            // in-app networks it becomes the filled one. The hand-off result for mine is passed to
            // say.
            PillButton(
                if (controller.p.launcher.installed("com.wireguard.android")) "Use the WireGuard app"
                else "Get WireGuard",
                icon = LpIcons.external,
                onClick = { controller.say(controller.devices.handOff(mine)) },
                modifier = Modifier.fillMaxWidth(),
                style = if (controller.p.networks.available) PillStyle.OUTLINED else PillStyle.FILLED,
            )
        } else {
            // Without a device, one can be made only when canMake is set. The button stays enabled
            // when there is no flow or the flow is done, and is disabled while a flow is running.
            if (v.canMake) PrimaryButton(
                "Connect this phone", icon = LpIcons.plus,
                onClick = { controller.devices.add(controller.enroll.deviceName(), "android", listOf(server.id)) },
                modifier = Modifier.fillMaxWidth(),
                enabled = controller.devices.flow?.done != false,
            )
        }
        // A flow's failure text shows under the buttons. Blank text shows no note.
        controller.devices.flow?.let { flow ->
            if (flow.failed.isNotBlank()) NoteLine(flow.failed, Lp.red, LpIcons.warn)
        }
    }
}

@Composable
private fun ProfileCard(controller: Controller, server: Server, notifications: Int?, pushOn: Boolean) {
    val paired = server.paired ?: return
    // Three independent flags control the password dialog, the save-to-vault dialog and the
    // signed-in sheet.
    var change by remember { mutableStateOf(false) }
    var saveLogin by remember { mutableStateOf(false) }
    var sheet by remember { mutableStateOf(false) }
    val name = paired.personName ?: paired.person

    // Null means the device list has not loaded. A tap on Show still sets the flag, and the sheet
    // appears once the list arrives.
    val devices = controller.pair.devices[server.id]
    LpCard {
        PageRow(LpIcons.users, name, server.name)
        if (pushOn) PageRow(LpIcons.infoCircle, "Notifications", MemberWords.count(notifications, "notification"))
        PageRow(
            LpIcons.monitor, "Where you're signed in", MemberWords.count(devices?.size, "device"),
            content = {
                PillButton("Show", LpIcons.arrowRight, onClick = { sheet = true }, modifier = Modifier, style = PillStyle.OUTLINED)
            },
        )
        PillButton("Change password", LpIcons.key, onClick = { change = true }, modifier = Modifier.fillMaxWidth(), style = PillStyle.OUTLINED)
        PillButton("Save in LibreVault", LpIcons.libreVault, onClick = { saveLogin = true }, modifier = Modifier.fillMaxWidth(), style = PillStyle.OUTLINED)
    }

    if (sheet && devices != null) {
        LpSheet("Where you're signed in", name, onClose = { sheet = false }, icon = LpIcons.monitor) {
            for (device in devices) {
                // Any platform other than "android" or "ios" gets the computer icon.
                val icon = if (device.platform != "android" && device.platform != "ios") LpIcons.monitor else LpIcons.phone
                // The subtitle reads "Last seen" plus isoAgo's text, measured against now() as a
                // Long. When isoAgo returns null it reads "Not seen yet". The current device's row
                // gets no content and so no sign-out button.
                PageRow(
                    icon = icon,
                    title = DeviceNames.title(
                        device.label,
                        owner = name,
                        platform = device.platform,
                        thisDevice = device.current,
                        hereKind = controller.p.device.kind,
                    ),
                    subtitle = Fmt.isoAgo(device.lastSeen, controller.p.now().toLong())?.let { "Last seen $it" } ?: "Not seen yet",
                    content = if (device.current) null else ({
                        // Signing out another device passes only that device's id to the pairing
                        // for this server.
                        PillButton(
                            "Sign out",
                            LpIcons.signOut,
                            onClick = { controller.pair.signOutDevice(server, device.id) },
                            modifier = Modifier,
                            style = PillStyle.DANGER,
                        )
                    }),
                )
            }
        }
    }
    // Each dialog closes by clearing its own flag through onDismiss.
    if (change) PasswordDialog(controller, server, onDismiss = { change = false })
    if (saveLogin) SaveLoginDialog(controller, server, onDismiss = { saveLogin = false })
}

@Composable
private fun SignOutButton(controller: Controller, server: Server) {
    var confirm by remember { mutableStateOf(false) }
    PillButton(
        "Sign out of this server", LpIcons.signOut,
        onClick = { confirm = true },
        modifier = Modifier.fillMaxWidth(),
        style = PillStyle.DANGER,
    )
    // The wording says "phone" only for android. Confirming clears the flag before unpair runs, so
    // the dialog is gone whatever unpair does.
    if (confirm) ConfirmDialog(
        title = "Sign out of ${server.name}?",
        body = "This ${if (controller.p.device.kind == "android") "phone" else "computer"} forgets ${server.name} and is signed out of it at the server. Your account there is not touched. You can pair again with a new code.",
        confirmLabel = "Sign out",
        onConfirm = { confirm = false; controller.pair.unpair(server) },
        onDismiss = { confirm = false },
    )
}

/** Saves the password you type into your LibreVault. */
@Composable
private fun SaveLoginDialog(controller: Controller, server: Server, onDismiss: () -> Unit) {
    var password by remember { mutableStateOf("") }
    var problem by remember { mutableStateOf<String?>(null) }

    LpDialog(
        title = "Save in LibreVault",
        onDismiss = onDismiss,
        confirm = {
            LpTextButton(onClick = {
                if (controller.sso.saveLater(server, password)) {
                    // A true result from saveLater counts as saved: the message is shown and the
                    // dialog closes.
                    controller.say("Saved in LibreVault.")
                    onDismiss()
                } else {
                    // A false result keeps the dialog open with an amber note. In both cases the
                    // typed password is cleared afterwards, which disables Save until one is typed
                    // again.
                    problem = "LibreVault isn't ready yet. Unlock it, or set it up, and try again."
                }
                password = ""
            }, enabled = password.isNotEmpty()) {
                Text("Save")
            }
        },
        content = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                LpField("Your password", password, onValueChange = { password = it }, password = true)
                Fact("It goes straight into your own LibreVault and is not kept here.", LpIcons.lock)
                // The note stays visible until the dialog closes. A later successful save also
                // closes it.
                problem?.let { NoteLine(it, Lp.amber, LpIcons.warn) }
            }
        },
    )
}

/** Change your password on this server. */
@Composable
private fun PasswordDialog(controller: Controller, server: Server, onDismiss: () -> Unit) {
    var current by remember { mutableStateOf("") }
    var new1 by remember { mutableStateOf("") }
    var problem by remember { mutableStateOf<String?>(null) }

    LpDialog(
        title = "Change your password",
        onDismiss = onDismiss,
        confirm = {
            LpTextButton(onClick = {
                controller.pair.changePassword(server, current, new1) {
                    // The callback gets null on success, which shows a message and closes the
                    // dialog. Any other value is kept as the problem and shown in red. Both fields
                    // are cleared straight after the request is made, whatever its outcome.
                    if (it == null) { controller.say("Your password was changed."); onDismiss() } else problem = it
                }
                current = ""
                new1 = ""
            }, enabled = current.isNotEmpty() && new1.length >= 12) {
                Text("Change")
            }
        },
        content = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                LpField("Current password", current, onValueChange = { current = it }, password = true)
                // The helper text matches the button rule: Change is enabled only when the current
                // password is non-empty and the new one has at least 12 characters. For example,
                // 11 characters keeps it disabled.
                LpField("New password", new1, onValueChange = { new1 = it }, password = true, helper = "At least twelve characters")
                problem?.let { NoteLine(it, Lp.red, LpIcons.warn) }
            }
        },
    )
}

/**
 * Any icon name other than the three listed gets the grid icon.
 */
fun dashboardIcon(icon: String): ImageVector = when (icon) {
    "globe" -> LpIcons.globe
    "home" -> LpIcons.home
    "shield" -> LpIcons.shield
    else -> LpIcons.grid
}

@Composable
fun DashboardRows(c: Controller, s: Server, list: List<DashboardLink>) {
    // Every row uses the "dashy" server app icon, with the dashboard's own glyph drawn as its
    // fallback. Open is compact to suit these shorter rows.
    for (d in list) {
        PageRow(
            null, d.name, null,
            leading = {
                ServerAppIcon(s.id, "dashy", 42.dp) { Icon(dashboardIcon(d.icon), contentDescription = null) }
            },
            content = {
                PillButton(
                    "Open", LpIcons.arrowRight,
                    onClick = { c.pair.openDashboard(s, d) },
                    modifier = Modifier,
                    style = PillStyle.FILLED,
                    compact = true,
                )
            },
        )
    }
}

@Composable
fun DashboardsCard(c: Controller, s: Server, title: String? = "Your dashboards") {
    // A missing entry is treated as an empty list. Either way the card and its header are not
    // drawn.
    val list = c.pair.dashboards[s.id] ?: emptyList()
    if (list.isEmpty()) return
    // A null title becomes an empty string rather than a missing header.
    PageCard(LpIcons.grid, title.orEmpty()) {
        DashboardRows(c, s, list)
    }
}

/**
 * icon wins over app when both are given, and matching ignores case. For example, icon null and
 * app "Nextcloud" becomes "nextcloud", which gets the cloud icon. Anything unmatched gets grid.
 */
fun tileIcon(icon: String?, app: String): ImageVector = when ((icon ?: app).lowercase()) {
    "element", "matrix", "chat" -> LpIcons.users
    "jellyfin", "funkwhale", "music", "navidrome" -> LpIcons.music
    "immich", "photos", "photoprism" -> LpIcons.photos
    "libremoney", "money" -> LpIcons.activity
    "roundcube", "mail", "stalwart" -> LpIcons.mail
    "home", "homeassistant" -> LpIcons.home
    "lock", "vault" -> LpIcons.lock
    "sync", "libresync" -> LpIcons.bothWays
    "peertube", "video" -> LpIcons.video
    "cloud", "files", "nextcloud" -> LpIcons.cloud
    else -> LpIcons.grid
}

@Composable
private fun PhoneAppsCard(controller: Controller, apps: List<PhoneApp>) {
    // The installed check runs once per app, in list order, so the zip below pairs each app with
    // its own result.
    val installed = apps.map { controller.p.launcher.installed(it.pkg) }
    // The subtitle gets the installed count and the total. With two of three apps installed, it
    // receives 2 and 3.
    PageCard(LpIcons.phone, "Phone apps", MemberWords.installed(installed.count { it }, apps.size)) {
        for ((app, here) in apps.zip(installed)) {
            val icon = tileIcon(null, app.app)
            PageRow(
                icon, app.name, "Signs in through this app",
                tags = listOf(if (here) "Installed" to Lp.green else "Not on this phone" to Lp.muted),
                content = {
                    when {
                        // The branches are tried in order. An installed app opens. A missing
                        // LibreSync opens the download page. Any other missing app goes through
                        // downloadHandOff.
                        here -> PillButton("Open", LpIcons.external, onClick = { controller.launchOwnApp(app.pkg) }, modifier = Modifier.fillMaxWidth(), style = PillStyle.OUTLINED)
                        app.pkg == LIBRESYNC -> PillButton("Download", LpIcons.download, onClick = { controller.say(controller.p.launcher.open(DOWNLOAD)) }, modifier = Modifier.fillMaxWidth(), style = PillStyle.FILLED)
                        else -> PillButton("Get it", LpIcons.download, onClick = { controller.downloadHandOff(app.pkg) }, modifier = Modifier.fillMaxWidth(), style = PillStyle.FILLED)
                    }
                },
            )
        }
    }
}

@Composable
private fun MemberVaultCard(controller: Controller, server: Server) {
    // The card is skipped when there is no info for this server or the vault is not available.
    val v = controller.memberVault.info[server.id]?.takeIf { it.available } ?: return
    val installed = controller.libreVaultInstalled()
    // "ready" is green and "failed" is amber. Every other state, including "none", is blue.
    val tone = when (v.state) {
        "ready" -> TileTone.GREEN
        "failed" -> TileTone.AMBER
        else -> TileTone.BLUE
    }
    PageCard(LpIcons.libreVault, "Your vault", server.name) {
        PageRow(
            LpIcons.libreVault,
            MemberVaultWords.title(v.state),
            MemberVaultWords.line(v.state, server.name, installed),
            tone,
            when (v.state) {
                "ready" -> listOf("Ready" to Lp.green)
                "failed" -> listOf("Needs a retry" to Lp.amber)
                else -> emptyList()
            },
        )
        // A stored problem is only shown while the vault still needs attention.
        val problem = controller.memberVault.problem[server.id]?.takeIf { v.state == "failed" || v.state == "none" }
        // The problem text comes from memberVault.problem and is kept only while the state is
        // "failed" or "none".
        if (problem != null) NoteLine(problem, Lp.amber, LpIcons.warn)
        // In the "none" state, a blank vault address for this server adds a warning before the
        // action button.
        if (v.state == "none" && controller.memberVault.addressOf(server).isBlank()) {
            NoteLine(MemberVaultWords.noAddress(server.name), Lp.amber, LpIcons.warn)
        }
        when {
            // Only "failed" and "none" get an action. "failed" retries. "none" offers Get
            // LibreVault when it is not installed, and Open when it is. Other states get no
            // button.
            v.state == "failed" -> PillButton(
                "Try again", LpIcons.refresh,
                onClick = { controller.memberVault.retry(server) },
                modifier = Modifier.fillMaxWidth(),
                style = PillStyle.PRIMARY,
            )
            v.state == "none" && !installed -> PillButton(
                "Get LibreVault", LpIcons.download,
                onClick = { controller.installLibreVault() },
                modifier = Modifier.fillMaxWidth(),
                style = PillStyle.PRIMARY,
            )
            v.state == "none" -> PillButton(
                "Open LibreVault", LpIcons.libreVault,
                onClick = { controller.connectLibreVault() },
                modifier = Modifier.fillMaxWidth(),
                style = PillStyle.PRIMARY,
            )
        }
    }
}

/**
 * This package name serves both the installed check and launchOwnApp.
 */
private const val LIBRESYNC = "org.zalvotix.libresync"
private const val DOWNLOAD = "https://portal.example/download"
/**
 * The computer download is the same page, opened at the Linux LibreSync fragment.
 */
private const val DOWNLOAD_SYNC_PC = "$DOWNLOAD/#dl-libresync-linux"

/** The icon on a section's card. */
private fun sectionIcon(n: ServerSection): ImageVector = when (n) {
    // The when has no else, so every ServerSection entry must be listed here for it to compile.
    ServerSection.OVERVIEW -> LpIcons.server
    ServerSection.HEALTH -> LpIcons.activity
    ServerSection.PEOPLE -> LpIcons.users
    ServerSection.SETUP -> LpIcons.checkCircle
    ServerSection.ADD -> LpIcons.plus
    ServerSection.DOMAINS -> LpIcons.globe
    ServerSection.KEYS -> LpIcons.key
    ServerSection.COSTS -> LpIcons.calendar
    ServerSection.HOSTING -> LpIcons.Cloud
    ServerSection.LOGINS -> LpIcons.lock
    ServerSection.SAFETY -> LpIcons.shield
    ServerSection.BACKUPS -> LpIcons.drive
    ServerSection.DASHBOARDS -> LpIcons.grid
}

/** The chip on a section's card: what NeedsCount has open there, red for failed backups; else none. */
private fun sectionChip(c: Controller, s: Server, n: ServerSection): Pair<String, Color>? {
    // Failed backups are counted only for the BACKUPS section. Elsewhere failed is 0, so those
    // chips are never red.
    val failed = if (n == ServerSection.BACKUPS) NeedsCount.backupsFailed(c, s) else 0
    val open = when (n) {
        ServerSection.SETUP -> NeedsCount.setup(c, s)
        ServerSection.DOMAINS -> NeedsCount.dns(c, s)
        ServerSection.KEYS -> NeedsCount.keys(c, s)
        // An unlinked hosting account counts as one open item.
        ServerSection.HOSTING -> if (NeedsCount.hostingUnlinked(c, s)) 1 else 0
        ServerSection.LOGINS -> NeedsCount.logins(c, s)
        ServerSection.SAFETY -> NeedsCount.safety(c, s)
        // Backups add failed and late together. For example, 1 failed and 2 late give 3 open items
        // with a red chip.
        ServerSection.BACKUPS -> failed + NeedsCount.backupsLate(c, s)
        else -> 0
    }
    // Zero open items gives no chip. Otherwise the text comes from needWords, coloured red if any
    // backup failed and amber if not.
    return if (open > 0) NeedsCount.needWords(open) to (if (failed > 0) Lp.red else Lp.amber) else null
}

/**
 * One server's page: the member's view of a server this device only uses, the moved page for a
 * server left behind by a move, else the server's own sections.
 */
@Composable
fun ServerOrMember(c: Controller, s: Server, fullscreen: Boolean) {
    // Looked up before the when, and used only after the first-run and member checks have passed.
    val moved = c.serverMove.movedTo(s)
    c.firstRun.rev // re-read, so the page is drawn again once a first run lets it go
    when {
        // The first run's plan covers the page until it is done; its parts stack in one column.
        c.firstRun.holding(s) -> Column(Modifier.fillMaxSize().verticalScroll(rememberPaneScroll())
            .padding(horizontal = Spacing.pagePadding, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(Spacing.cardGap)) {
            // The page gets the current time for its display. When the hold ends, the loop bumps
            // rev, which forces a redraw so this when takes another branch.
            FirstRunPage(c, s, c.p.now())
            // Holding ends with time (ready plus its few seconds, or stuck): ticked each second till then.
            LaunchedEffect(s.id) { while (c.firstRun.holding(s)) { delay(1_000); c.firstRun.tickOnScreen(s) }; c.firstRun.rev++ }
        }
        // The member role is checked before moved, so a member never sees the moved page.
        Roles.of(s) == Role.MEMBER -> MemberDetail(c, s)
        // The moved page is drawn narrow unless the pane is fullscreen.
        moved != null -> MovedServerPage(c, s, moved, narrow = !fullscreen)
        else -> {
            val reach = c.reach[s.id] ?: Reach.UNKNOWN
            // When Commands finds no SSH target, the server's own host and sshPort are used.
            val target = Commands.sshTarget(s, c.hosts) ?: (s.host to s.sshPort)
            // Both values are remembered per server id, so switching servers starts with a new
            // requester and a closed dialog.
            val reveal = remember(s.id) { BringIntoViewRequester() }
            // Set by the overview's remove item; asks before the removal starts.
            val confirm = remember(s.id) { mutableStateOf(false) }
            // The body is built here and called inside the column below, so it lays out with that
            // column's scope after the grid and the clash note.
            val body = ServerPageBodyContent(c.ext.openTab(s), c, s, reach, target, reveal, confirm)
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberPaneScroll())
                    .padding(horizontal = Spacing.pagePadding, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(Spacing.cardGap),
            ) {
                // The chip lambda is called per section, so each card's count is worked out as the
                // grid draws.
                SectionCardGrid(c, s, ServerSection.entries, ::sectionIcon) { sectionChip(c, s, it) }
                RangeClashNote(c, s)
                body(this)
            }
            // Removal starts only after confirming, and the flag is cleared first.
            if (confirm.value) ConfirmDialog(
                title = "Remove ${s.name}?",
                message = "It is taken off this app. The server itself is not touched.",
                confirmLabel = "Remove",
                onConfirm = { confirm.value = false; c.removal.start(s) },
                onDismiss = { confirm.value = false },
            )
            DiskPasswordPrompt(c, s)
            // The sheet shows only while saving holds this server's id. Closing it sets saving
            // back to null.
            if (c.diskUnlock.saving == s.id) DiskPasswordSheet(c, s) { c.diskUnlock.saving = null }
        }
    }
}
