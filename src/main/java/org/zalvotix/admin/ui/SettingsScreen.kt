/*
 * Builds the Settings home screen, the screen for one settings page, and the export and import
 * dialogs. SettingsScreen takes entries and pending needs from SettingsMap and lays them out as
 * cards; a tap goes through openEntry either to the Networks screen or to Controller.openSettings.
 * SettingsPageScreen resolves a page id, prefers a module page found by extSettingsOf, and
 * otherwise picks a built-in page by matching the id. The same string ids key settingsIcon,
 * pageTitle, pageIntro and that dispatch, so a new built-in page needs an entry in each. The two
 * dialogs keep their passphrases in remembered local state and hand them to Controller.exportTo or
 * importFrom.
 */
package org.zalvotix.admin.ui

import org.zalvotix.admin.app.SettingsNeed
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.Screen
import org.zalvotix.admin.app.SettingsMap
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.status.AlertKind
import org.zalvotix.admin.transfer.Transfer

// ── Settings ───────────────────────────────────────────────────────
// The home screen of Settings: a card for every group of entries, each
// entry opening its subject on its own screen.

@Composable
fun SettingsScreen(c: Controller) {
    // Read so this screen recomposes when the saved secrets change.
    c.secretsRev
    // Each entry carries the group, page id, title, summary line and ok flag that the rows below
    // read.
    val entries = SettingsMap.entries(c)
    // When this list is empty, the warning card is not drawn at all.
    val needs = SettingsMap.needs(c)
    Column(Modifier.fillMaxSize()) {
        Page {
            // Back from the home screen always sets Screen.Home directly, while a page's back
            // button calls goBack.
            Header("Settings", null, { c.screen = Screen.Home }, LpIcons.gear)
            Column(
                Modifier.weight(1f).verticalScroll(rememberPaneScroll()).padding(horizontal = 16.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                if (needs.isNotEmpty()) {
                    // The heading is worded from the number of needs.
                    StatusCard(Tone.WARN, NeedsCount.needWords(needs.size),
                        "Settings that wait for you") {
                        SettingsNeeds(needs = needs, onOpen = c::openSettings)
                    }
                }
                // A module entry is recognised only by the "ext:" prefix on its page id.
                val modules = entries.filter { it.page.startsWith("ext:") }
                // Their groups run with their modules; the three built-ins keep
                // their places at the head, and anything else follows them.
                val modGroups = modules.map { it.group }.distinct()
                    .filter { it !in listOf("Servers", "This app", "More") }
                // Every module group gets the same grid icon. For example, modules in groups
                // "Mail" and "Servers" give modGroups = ["Mail"], so the cards run Servers, This
                // app, then Mail.
                val modIcons = modGroups.map { it to LpIcons.grid }
                val groups = listOf(
                    "Servers" to LpIcons.server,
                    "This app" to LpIcons.phone,
                ) + modIcons
                // "More" is never in this list, so its entries appear only in the untitled card
                // further down.
                for ((name, icon) in groups) {
                    val groupEntries = entries.filter { it.group == name }
                    // A group with no entries draws no empty card.
                    if (groupEntries.isEmpty()) continue
                    LpCard {
                        Section(name)
                        for (entry in groupEntries) {
                            // Rows in a grouped card use the group's icon, not their page's own
                            // icon.
                            NavRow(icon = icon, title = entry.title, summary = entry.line,
                                onClick = { openEntry(c, entry.page) }, ok = entry.ok)
                        }
                    }
                }
                // The everything-else card; each entry carries its own icon.
                val tail = entries.filter { it.group == "More" }
                // The tail card has no Section title, unlike the group cards above.
                if (tail.isNotEmpty()) {
                    LpCard {
                        for (entry in tail) {
                            // Here the icon comes per page, from the module when extSettingsOf
                            // finds one, else from the built-in table.
                            NavRow(icon = settingsIcon(c, entry.page), title = entry.title, summary = entry.line,
                                onClick = { openEntry(c, entry.page) }, ok = entry.ok)
                        }
                    }
                }
            }
        }
    }
}

/** The settings that wait for the user, each with a button to its page. */
@Composable
private fun SettingsNeeds(needs: List<SettingsNeed>, onOpen: (String) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each need is one row: its text takes the remaining width, and a compact button sits at
        // the end.
        for (n in needs) Row(verticalAlignment = Alignment.CenterVertically) {
            Text(n.text, Modifier.weight(1f), color = Lp.ink, style = MaterialTheme.typography.bodyMedium)
            // The button passes the need's page id to onOpen, which SettingsScreen wires straight
            // to openSettings, so it does not go through openEntry's Networks branch.
            PillButton(n.button, LpIcons.arrowRight, { onOpen(n.page) }, Modifier, PillStyle.PRIMARY, compact = true)
        }
    }
}

/** A group card's title. */
@Composable
private fun Section(title: String) {
    // The bottom padding separates the title from the first NavRow.
    Text(title, color = Lp.faint, style = MaterialTheme.typography.labelMedium, modifier = Modifier.padding(bottom = 4.dp))
}

/** A dialog button's label, faint while the button is off. */
@Composable
private fun ButtonText(text: String, enabled: Boolean = true) {
    // This only colours the label; the enclosing button does the actual disabling.
    Text(text, color = if (enabled) Lp.cyan else Lp.faint, style = MaterialTheme.typography.labelLarge)
}

/** A settings page's own icon: a module's own, else this app's built-in one. */
internal fun settingsIcon(c: Controller?, page: String): ImageVector =
    c?.let { extSettingsOf(it, page) }?.icon ?: settingsIcon(page)

/** The built-in icon for a page id. */
internal fun settingsIcon(page: String): ImageVector = when (page) {
    "applogins" -> LpIcons.signIn; "foundation" -> LpIcons.shield; "backup" -> LpIcons.bothWays; "checks" -> LpIcons.activity
    "dashboards" -> LpIcons.grid; "providers" -> LpIcons.cloud; "updates" -> LpIcons.update; "unlinked" -> LpIcons.folder
    "ssh" -> LpIcons.terminal; "opens" -> LpIcons.external; "webaddresses" -> LpIcons.globe
    "sshphone" -> LpIcons.terminal; "permissions" -> LpIcons.checkCircle; "notifications" -> LpIcons.bell
    "networks" -> LpIcons.libreVpn; "appearance" -> LpIcons.appearance; else -> LpIcons.infoCircle
}

/** Go to one settings entry; Networks has a screen of its own. */
private fun openEntry(c: Controller, page: String) {
    // Every other id, module pages included, goes to openSettings, which is expected to lead to
    // SettingsPageScreen with that id.
    if (page == "networks") c.screen = Screen.Networks else c.openSettings(page)
}

// ── A settings page ────────────────────────────────────────────────

/** The title behind a page id. */
internal fun pageTitle(page: String): String = when (page) {
    "providers" -> "Companies"; "foundation" -> "Servers and keys"; "updates" -> "App updates"
    "appearance" -> "Appearance"; "notifications" -> "Notifications"; "permissions" -> "Permissions"
    "ssh" -> "SSH on this computer"; "backup" -> "Export & import"; "webaddresses" -> "Web addresses"
    "applogins" -> "Signed-in apps"
    "opens" -> "Where things open"; "unlinked" -> "Not linked to a server"
    "checks" -> "Server checks"
    "dashboards" -> "Dashboards"
    else -> "About"
}

/** The short explanation of a page, if it has one. */
private fun pageIntro(page: String): String? = when (page) {
    "notifications" -> "Choose which alerts buzz you. Everything is every alert, Only problems leaves out good news and summaries, and Custom lets you switch each kind on or off."
    "dashboards" -> "The dashboards your servers made for you. Each opens signed in, from Home or from here. The app can open one by itself when it starts, but only if you switch that on."
    "permissions" -> "Each one is changed in the phone's own settings. Without Notifications you hear nothing when a server goes offline. Without the VPN the private networks do not connect. Without the Camera you cannot scan QR codes. Without the Microphone voice notes and calls do not work."
    "appearance" -> "Theme, text size and the order of the list."
    "foundation" -> "One standard for every server, so the ones that need attention stand out."
    "providers" -> "Hosting, domain and DNS companies you have logged in to. Each login is kept in LibreVault and serves every server."
    "ssh" -> Brand.name + " never stores SSH private keys. SSH and Unlock use your computer's ssh, which asks a key agent. System default uses whatever your session already has; Bitwarden uses Bitwarden's own agent (turn it on in the Bitwarden app first)."
    "backup" -> "A .zalvotix.json file holds your servers and companies. Keys are left out unless you tick the box; then they are encrypted with a passphrase you choose, which you need again to import them."
    "about" -> "The version, and what this app keeps private."
    "opens" -> "Each kind of thing opens in a tab of this window, or in your own browser or terminal. The other way is always in the menu of a server's tab button."
    "unlinked" -> "Pick the server each one belongs to. Nothing is lost until you do."
    "updates" -> "Look now, or let the app check by itself."
    "applogins" -> "Apps like LibreSync and LibreMoney can ask to use this app's sign-in. Sign one out here to stop it signing in."
    "checks" -> "While the app is open it looks at each server over SSH: disk, memory, load, waiting updates and Docker. It keeps one connection open per server and only reads. If a login is refused it stops asking that server, so nothing can lock you out."
    "webaddresses" -> "Every web address from the companies you linked, in one place. Each belongs to one server; its own page there shows its records."
    else -> null
}

/**
 * Resolve gets the device's terminal ability, so the page shown can differ from the requested id.
 * An id that matches no module and no branch falls through to About. For example, "xyz" gets the
 * title "About", the info-circle icon, no info button and AboutPage content.
 */
@Composable
fun SettingsPageScreen(c: Controller, requested: String) {
    // Resolve the requested page against what this device can run.
    val page = SettingsMap.resolve(requested, c.p.device.canTerminal)
    // When a module page is found, it takes over the title, icon and content, and its check comes
    // before every built-in id.
    val extPage = extSettingsOf(c, page)
    // A module page names itself; a core page takes its built-in title.
    val name = extPage?.title ?: pageTitle(page)
    Column(Modifier.fillMaxSize()) {
        Page {
            // Only ids listed in pageIntro get the info button in the header.
            val intro = pageIntro(page)
            Header(name, null, c::goBack, settingsIcon(c, page)) {
                if (intro != null) InfoButton(title = name, text = intro)
            }
            Column(
                Modifier.weight(1f).verticalScroll(rememberPaneScroll()).padding(horizontal = 16.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                when {
                    // This branch comes first, so a module page is shown even if its id matched a
                    // built-in one.
                    extPage != null -> ExtSettingsContent(c, extPage)
                    page == "providers" -> CompaniesPage(c)
                    page == "updates" -> UpdatesPage(c)
                    page == "webaddresses" -> AllDomainsPage(c)
                    page == "checks" -> ChecksPage(c)
                    // Dashboards is the one page built from three composables, drawn in this
                    // order.
                    page == "dashboards" -> { LoadDashboards(c); DashboardStartCard(c); AllDashboardsCard(c) }
                    page == "applogins" -> AppLoginsPage(c)
                    page == "unlinked" -> UnlinkedPage(c)
                    page == "ssh" -> SshOnThisComputerPage(c)
                    page == "opens" -> WhereOpensPage(c)
                    page == "permissions" -> PermissionsPage(c)
                    page == "notifications" -> NotificationsPage(c)
                    page == "appearance" -> AppearancePage(c)
                    page == "foundation" -> FoundationPage(c)
                    page == "backup" -> BackupPage(c)
                    else -> AboutPage(c)
                }
            }
        }
    }
}

// ── Export dialog ──────────────────────────────────────────────────
/** Export every company and server to one portable file, optionally with their keys. */
@Composable
fun ExportDialog(c: Controller, close: () -> Unit) {
    // Remembered state lives only while the dialog is in composition, so each new opening starts
    // unticked with empty fields.
    var withSecrets by remember { mutableStateOf(false) }
    var pass by remember { mutableStateOf("") }
    var pass2 by remember { mutableStateOf("") }
    // If the box is unticked, this is true whatever the fields hold. If it is ticked, "abcdefgh"
    // typed twice passes, "abcdefg" fails for being 7 characters, and two different entries fail.
    val passOk = !withSecrets || (pass.length >= 8 && pass == pass2)
    // The Export button opens a save picker with a suggested name. A null path, when the picker is
    // cancelled, leaves the dialog open; only a chosen path exports and closes.
    LpDialog(
        title = "Export", onClose = close,
        primary = { LpTextButton(
            onClick = { c.p.files.pickSave("servers.zalvotix.json") { p ->
                if (p != null) { c.exportTo(p, withSecrets, pass); close() }
            } },
            enabled = passOk,
        ) { ButtonText("Export…", enabled = passOk) } },
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // The keys go along only when this is ticked; then a passphrase is asked twice.
            EntryBox(focused = false) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Unticking hides the fields but keeps their text, because the state is held
                    // above them.
                    LpCheckbox(withSecrets, onCheckedChange = { withSecrets = it })
                    Text("Include saved keys           off = servers and companies only", color = Lp.ink, style = MaterialTheme.typography.bodyMedium)
                }
            }
            // The passphrase fields exist only while keys are included, which matches the
            // condition in passOk.
            if (withSecrets) {
                LpField("Passphrase", pass, onChange = { pass = it }, obscure = true,
                    hint = "At least 8 characters")
                LpField("Passphrase again", pass2, onChange = { pass2 = it }, obscure = true)
            }
        }
    }
}

// ── Import dialog ──────────────────────────────────────────────────
/**
 * Import a parsed file: say what happens to the servers, ask for the keys'
 * passphrase only if they are there, then bring the servers in.
 */
@Composable
fun ImportDialog(c: Controller, parsed: Transfer.Parsed, close: () -> Unit) {
    var pass by remember { mutableStateOf("") }
    // The count drives the title's plural: 1 gives "Import 1 server", while 0 or 3 gives
    // "servers".
    val size = parsed.file.servers.size
    LpDialog(
        title = "Import $size server${if (size != 1) "s" else ""}", onClose = close,
        primary = { LpTextButton(onClick = { c.importFrom(parsed, pass); close() }) { ButtonText("Import") } },
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Facts("Servers with the same name are replaced; the rest are added.", LpIcons.server)
            // The passphrase is asked for only when the parsed file holds keys.
            if (parsed.hasSecrets) {
                LpField("Passphrase for the saved keys", pass, onChange = { pass = it },
                    obscure = true, hint = "Leave empty to skip the keys")
            }
        }
    }
}

/** The icon for each kind of alert. */
fun alertIcon(k: AlertKind): ImageVector = when (k) {
    // This when has no else, so it must cover every AlertKind, and a new kind will not compile
    // until it is given an icon here. Some kinds share an icon: UNHEALTHY and SERVICE_DOWN,
    // WAITING_UNLOCK and CERT_SOON, and WEEKLY and RENEWAL.
    AlertKind.OFFLINE -> LpIcons.wifi
    AlertKind.BACK_ONLINE -> LpIcons.checkCircle
    AlertKind.WAITING_UNLOCK -> LpIcons.lock
    AlertKind.DISK_FULL -> LpIcons.drive
    AlertKind.RESTART_NEEDED -> LpIcons.power
    AlertKind.UNHEALTHY -> LpIcons.alert
    AlertKind.KEY_LOCKED -> LpIcons.key
    AlertKind.BUSY -> LpIcons.bolt
    AlertKind.SERVICE_DOWN -> LpIcons.alert
    AlertKind.CERT_SOON -> LpIcons.lock
    AlertKind.BACKUP_LATE -> LpIcons.download
    AlertKind.SECURITY_NEW -> LpIcons.shield
    AlertKind.WEEKLY -> LpIcons.calendar
    AlertKind.RENEWAL -> LpIcons.calendar
    AlertKind.TASK -> LpIcons.refresh
}
