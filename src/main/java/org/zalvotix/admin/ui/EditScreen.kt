/*
 * Shows a form for adding a new server or editing an existing one. Every field lives in remembered
 * state, seeded from the given server or from defaults. The main page shows one summary row per
 * setting. Tapping a row opens a sheet: either the one named by openSheet or the icon picker
 * flagged by iconSheet. Each sheet edits the same state. Save is enabled only while canSave holds.
 * For a rename, the rename is first carried out through controller.sshNames in a coroutine. Then a
 * copy of the server is upserted and the app returns to Home.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.Screen
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.health.Wake
import org.zalvotix.admin.model.Provider
import org.zalvotix.admin.model.ProviderType
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.Unlock
import org.zalvotix.admin.model.newId

/** Add or edit: name, group, icon, colour, sign-in, disk-unlock, hosting, address, Wake-on-LAN. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun EditScreen(controller: Controller, server: Server?) {
    // None of these remember calls takes a key, so the server is read only when the screen first
    // composes. A new server starts with the name that controller.sshNames.suggest() gives.
    var name by remember { mutableStateOf(server?.name ?: controller.sshNames.suggest()) }
    var group by remember { mutableStateOf(server?.group ?: "") }
    var icon by remember { mutableStateOf(server?.icon ?: "server") }
    var colour by remember { mutableStateOf(server?.colour ?: "cyan") }

    // Sign-in: a host with user, port and an optional key file, or an ~/.ssh/config alias.
    var useAlias by remember { mutableStateOf(server?.sshAlias != null) }
    var alias by remember { mutableStateOf(server?.sshAlias ?: "") }
    var host by remember { mutableStateOf(server?.host ?: "") }
    var user by remember { mutableStateOf(server?.sshUser ?: "root") }
    // The port is kept as text so the field can hold partial input. It becomes a number only on
    // save, and falls back to 22 if it does not parse.
    var port by remember { mutableStateOf((server?.sshPort ?: 22).toString()) }
    var key by remember { mutableStateOf(server?.keyPath ?: "") }

    // Mode 0 is no unlock, 1 is an SSH alias, and 2 is host and port. The alias is tested first,
    // so an unlock that has both an alias and a host opens in mode 1.
    var unlockMode by remember { mutableIntStateOf(when {
        server?.unlock?.alias != null -> 1
        server?.unlock != null -> 2
        else -> 0
    }) }
    // The alias and host fields are both kept while the mode changes, but only the fields of the
    // chosen mode are written on save.
    var uAlias by remember { mutableStateOf(server?.unlock?.alias ?: "") }
    var uHost by remember { mutableStateOf(server?.unlock?.host ?: "") }
    // For a new unlock, or one without a port, the dropbear port defaults to 2222.
    var uPort by remember { mutableStateOf((server?.unlock?.port ?: 2222).toString()) }
    var uUser by remember { mutableStateOf(server?.unlock?.user ?: "root") }

    // The provider fields are kept for every type, but save writes only those of the chosen type.
    var pType by remember { mutableStateOf(server?.provider?.type ?: ProviderType.NONE) }
    // This is the first saved account's id, or null when there are no accounts yet.
    var pAccount by remember { mutableStateOf(server?.provider?.accountId ?: controller.accounts.firstOrNull()?.id) }
    var pService by remember { mutableStateOf(server?.provider?.serviceName ?: "") }
    var webUrl by remember { mutableStateOf(server?.webUrl ?: "") }
    // Wake-on-LAN: the network card's address; blank means none.
    var wakeMac by remember { mutableStateOf(server?.wakeMac ?: "") }
    // The client area and console addresses matter only for provider types other than NONE and
    // OVH.
    var pArea by remember { mutableStateOf(server?.provider?.clientAreaUrl ?: "") }
    var pConsole by remember { mutableStateOf(server?.provider?.consoleUrl ?: "") }

    // This holds the key of the open sheet: "group", "signin", "unlock", "wake", "address" or
    // "hosting". Null means none is open. The when block below shows at most one of them.
    var openSheet by remember { mutableStateOf<String?>(null) }
    // The icon picker is a separate flag, independent of openSheet.
    var iconSheet by remember { mutableStateOf(false) }

    // A blank address passes, because it means no Wake-on-LAN. Any other text must be accepted by
    // Wake.parse.
    val wakeOk = wakeMac.isBlank() || Wake.parse(wakeMac) != null

    // There are two paths to the same write. A rename goes through a coroutine first. A save
    // without a rename writes at once.
    fun save() {
        // The base record is the one in controller.servers with the same id. This keeps changes
        // made there since the screen opened. If there is none, the base is the server passed in,
        // or else a fresh Server with a new id.
        fun write() {
            // Copy, so the fields this screen doesn't edit are kept.
            val target = controller.servers.firstOrNull { it.id == server?.id }
                ?: server
                ?: Server(id = newId(), name = name.trim())
            // Choosing a mode but leaving its alias or host blank saves no unlock at all. In mode
            // 2, a port that does not parse becomes 2222 and a blank user becomes root.
            val unlock = when (unlockMode) {
                1 -> if (uAlias.isNotBlank()) Unlock(alias = uAlias.trim()) else null
                2 -> if (uHost.isNotBlank()) Unlock(host = uHost.trim(), port = uPort.toIntOrNull() ?: 2222, user = uUser.trim().ifEmpty { "root" })
                     else null
                else -> null
            }
            // With an alias, the address comes from the matching ~/.ssh/config host.
            val address = if (useAlias)
                // The address is taken from the first ssh config host whose names contain the
                // alias. If none matches, the base record's current host is kept.
                controller.hosts.firstOrNull { alias in it.names }?.address ?: target.host
            else host.trim()
            // The blank optional fields become null. For example, a group of "  " is saved as no
            // group, and a user of "" is saved as root.
            controller.upsert(target.copy(
                name = name.trim(),
                group = group.trim().ifEmpty { null },
                icon = icon,
                colour = colour,
                host = address,
                sshUser = user.trim().ifEmpty { "root" },
                sshPort = port.toIntOrNull() ?: 22,
                keyPath = key.trim().ifEmpty { null },
                sshAlias = if (useAlias) alias.trim() else null,
                unlock = unlock,
                provider = when (pType) {
                    // The provider is rebuilt from its type. OVH keeps the account and service
                    // name but drops the addresses. The other types keep the client area and
                    // console addresses but drop the account and service name. NONE saves a
                    // default Provider.
                    ProviderType.NONE -> Provider()
                    ProviderType.OVH -> Provider(type = ProviderType.OVH, accountId = pAccount, serviceName = pService.trim().ifEmpty { null })
                    else -> Provider(type = pType, clientAreaUrl = pArea.trim().ifEmpty { null }, consoleUrl = pConsole.trim().ifEmpty { null })
                },
                // An empty address is stored as none.
                webUrl = WebAddress.normalise(webUrl)?.ifEmpty { null },
                wakeMac = Wake.normal(wakeMac),
            ))
            // The screen is left only after the upsert, so Home sees the saved record.
            controller.setScreen(Screen.Home)
        }

        // A rename is carried through everywhere first; the server is saved afterwards.
        if (server != null && name.trim() != server.name) {
            // A rename runs in controller.scope, so the rename finishes before the server is
            // written.
            controller.scope.launch {
                val lock = controller.sshNames.renameEverywhere(server, name.trim())
                // Any non-null text returned by the rename is shown through controller.say. The
                // save goes on either way.
                if (lock != null) {
                    controller.say(lock, true)
                }
                // write runs after the rename returns and reads the form state as it is at that
                // moment.
                write()
            }
        } else {
            write()
        }
    }

    // A new server checks its name with no id. An existing server is checked only when its trimmed
    // name differs, so keeping the same name never counts as a clash.
    val newNameProblem = if (server == null) controller.sshNames.nameProblem(null, name) else null
    val renameProblem = if (server != null && name.trim() != server.name)
        controller.sshNames.nameProblem(server.id, name) else null

    // Savable once the name is free and sign-in, port, network card and address are valid.
    val canSave =
        newNameProblem == null &&
            renameProblem == null &&
            name.isNotBlank() &&
            (if (useAlias) alias.isNotBlank() else host.isNotBlank()) &&
            (port.toIntOrNull() ?: 0) in 1..65535 &&
            wakeOk &&
            (WebAddress.normalise(webUrl) != null)

    // canSave is worked out again on each recomposition. Its port test applies in alias mode too,
    // so a port of "", "0" or "70000" keeps Save off even when only an alias is used.
    Column(Modifier.fillMaxSize()) {
        Page {
            // Each row opens its sheet below.
            LpField("Name", name, { name = it }, supporting = newNameProblem ?: renameProblem)

            VSpace(4)
            // Each row shows a summary of its state, and tapping it sets which sheet is open.
            SRow(LpIcons.folder, "Group", group.ifBlank { "None" },
                 false, Lp.cyan, { openSheet = "group" })
            SRow(iconOf(icon), "Icon and colour",
                 colour, false, Lp.cyan, { iconSheet = true })
            SRow(LpIcons.terminal, "Sign in",
                 if (useAlias) alias else "$user@$host:$port",
                 false, Lp.cyan, { openSheet = "signin" })
            // Mode 1 shows the unlock alias, and mode 2 shows it in user@host:port form. The same
            // text as before appears even when the port is left unparsed.
            SRow(LpIcons.lock, "Disk unlock",
                 when (unlockMode) { 1 -> uAlias; 2 -> "$uUser@$uHost:$uPort"; else -> "None" },
                 false, Lp.cyan, { openSheet = "unlock" })
            SRow(LpIcons.cloud,
                 "Hosting company",
                 when (pType) {
                     // A service name adds a bullet after the company name. For example, the
                     // service vps-1 shows as "OVH • vps-1". A blank service name shows just
                     // "OVH".
                     ProviderType.OVH -> "OVH" + (pService.ifBlank { null }?.let { " \u2022 $it" } ?: "")
                     ProviderType.ALPHAVPS -> "AlphaVPS"
                     ProviderType.OTHER -> "Other"
                     else -> "None"
                 },
                 false, Lp.cyan, { openSheet = "hosting" })
            // The Auto tag shows while no address is typed, and the row then reads "Found
            // automatically".
            AutoRow(LpIcons.link, "ZalvoTix address",
                    webUrl.ifBlank { "Found automatically" },
                    webUrl.isBlank(), { openSheet = "address" })
            SRow(LpIcons.power, "Wake-on-LAN",
                 wakeMac.ifBlank { "Off" },
                 false, Lp.cyan, { openSheet = "wake" })

            VSpace(6)
            // Save is passed as a function reference. Until canSave holds, the button stays
            // disabled.
            PillButton("Save", LpIcons.check, ::save,
                Modifier.fillMaxWidth(), PillStyle.PRIMARY, enabled = canSave)
            VSpace(4)
        }
    }

    // ---- The icon and colour picker ---------------------------------------
    if (iconSheet) {
        // The icon picker is driven by iconSheet rather than openSheet, so it can be shown
        // alongside one of the other sheets.
        LpSheet("Icon and colour", null, onClose = { iconSheet = false }, icon = iconOf(icon),
            footer = { PillButton("Done", LpIcons.check, { iconSheet = false }, Modifier.fillMaxWidth(), PillStyle.PRIMARY) },
        ) {
            // The twelve icons split into three rows of four.
            serverIcons.chunked(4).forEach { rowIcons ->
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    rowIcons.forEach { (iconKey, vec) ->
                        val picked = icon == iconKey
                        // Every tile has weight 1f, so the tiles in a row share its width equally.
                        // The picked tile gets the soft cyan fill and a cyan border.
                        Box(Modifier.weight(1f).height(56.dp).clip(RoundedCornerShape(14.dp))
                            .background(if (picked) Lp.cyanSoft else Skin.field)
                            .border(1.dp, if (picked) Lp.cyan else Skin.fieldEdge, RoundedCornerShape(14.dp))
                            .clickable(role = Role.Button, onClickLabel = iconKey) { icon = iconKey },
                            contentAlignment = Alignment.Center) {
                            // The icon's key serves as its content description.
                            Icon(vec, iconKey, Modifier.size(26.dp), tint = if (picked) Lp.cyan else Lp.muted)
                        }
                    }
                }
            }
            VSpace(6)
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
                // Each colour is a 32dp circle. Only the current colour gets a visible ink border;
                // the others get a transparent one.
                serverColours.forEach { (colourKey, col) ->
                    Box(Modifier.size(32.dp).clip(CircleShape).background(col)
                        .border(2.dp, if (colour == colourKey) Lp.ink else Color.Transparent, CircleShape)
                        .clickable { colour = colourKey })
                }
            }
        }
    }

    // ---- The sheets opened from the rows above ----------------------------

    when (openSheet) {
        "group" -> LpSheet("Group", server?.name,
            onClose = { openSheet = null }, icon = LpIcons.folder,
            footer = { PillButton("Done", LpIcons.check, { openSheet = null }, Modifier.fillMaxWidth(), PillStyle.PRIMARY) },
        ) {
            // Typing is cut to 40 characters.
            LpField("Group (optional)", group, { group = it.take(40) }, placeholder = "Home, Work\u2026")
            // When group names are known, they are offered as chips. Tapping one replaces the
            // typed group with it.
            val groups = controller.groupNames()
            if (groups.isNotEmpty()) {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    groups.forEach { g ->
                        ChoiceChip(g, LpIcons.folder, group == g, { group = g })
                    }
                }
            }
        }

        "signin" -> LpSheet("Sign in", server?.name,
            onClose = { openSheet = null }, icon = LpIcons.terminal,
            footer = { PillButton("Done", LpIcons.check, { openSheet = null }, Modifier.fillMaxWidth(), PillStyle.PRIMARY) },
        ) {
            // The note explains that only a key path is stored and handed to ssh -i.
            Brief("${Brand.name} never stores a private key. It runs your computer's own ssh, " +
                  "which uses your ssh-agent (or Bitwarden's, see Settings). A key path is " +
                  "only handed to ssh -i.",
                  style = MaterialTheme.typography.bodySmall, color = Lp.faint)
            // Switching between the two ways of signing in keeps the fields of both, but save
            // writes only those of the chosen way.
            OptionPicker("How to sign in", listOf(
                PickOption(false, "Host and port", LpIcons.globe),
                PickOption(true, "SSH alias", LpIcons.hash),
            ), useAlias, { useAlias = it })
            if (useAlias) {
                // Primary names ending in "-unlock" are left out of the sign-in choices.
                val aliases = controller.hosts.map { it.primary }.filterNot { it.endsWith("-unlock") }
                if (aliases.isNotEmpty()) {
                    // When there are aliases, a picker is offered. Otherwise the alias is typed
                    // in, as below.
                    OptionPicker("Alias from ~/.ssh/config", aliases.map { PickOption(it, it, LpIcons.terminal) },
                        alias, { alias = it }, placeholder = "Choose an alias")
                } else {
                    // The alias is trimmed on each keystroke, so a space can never be typed into
                    // it.
                    LpField("Alias from ~/.ssh/config", alias, { alias = it.trim() }, placeholder = "homebox")
                }
            } else {
                // The host and user are trimmed as they are typed. The port is not trimmed here;
                // it must still parse to 1 to 65535 for Save.
                LpField("Host or IP address", host, { host = it.trim() }, placeholder = "203.0.113.10")
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    LpField("User", user, { user = it.trim() }, Modifier.weight(1f))
                    LpField("Port", port, { port = it }, Modifier.weight(1f), keyboard = Typing.digits(5))
                }
                // The key path is left as typed here. On save it is trimmed, and blank becomes
                // null.
                LpField("Key file (optional)", key, { key = it }, placeholder = "~/.ssh/id_ed25519")
            }
        }

        "unlock" -> LpSheet("Disk unlock", server?.name,
            onClose = { openSheet = null }, icon = LpIcons.lock,
            footer = { PillButton("Done", LpIcons.check, { openSheet = null }, Modifier.fillMaxWidth(), PillStyle.PRIMARY) },
        ) {
            Brief("Servers with an encrypted disk wait at boot for a password over a small " +
                  "SSH server (dropbear). Unlock opens a terminal there; type the password " +
                  "when it asks.",
                  style = MaterialTheme.typography.bodySmall, color = Lp.faint)
            // The mode values 0, 1 and 2 match those used by unlockMode and by save.
            OptionPicker("How to reach it", listOf(
                PickOption(0, "None", LpIcons.x),
                PickOption(1, "SSH alias", LpIcons.hash),
                PickOption(2, "Host and port", LpIcons.globe),
            ), unlockMode, { unlockMode = it })
            if (unlockMode == 1) {
                // The unlock alias is trimmed as it is typed. Save stores it only if it is not
                // blank.
                LpField("Unlock alias", uAlias, { uAlias = it.trim() }, placeholder = "homebox-unlock")
            }
            if (unlockMode == 2) {
                // A blank unlock host means save stores no unlock, even in mode 2.
                LpField("Unlock host", uHost, { uHost = it.trim() })
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    LpField("User", uUser, { uUser = it.trim() }, Modifier.weight(1f))
                    LpField("Port", uPort, { uPort = it }, Modifier.weight(1f), keyboard = Typing.digits(5))
                }
            }
        }

        "wake" -> LpSheet("Wake-on-LAN", server?.name,
            onClose = { openSheet = null }, icon = LpIcons.power,
            footer = { PillButton("Done", LpIcons.check, { openSheet = null }, Modifier.fillMaxWidth(), PillStyle.PRIMARY) },
        ) {
            // The note explains where Wake-on-LAN works and what the address looks like.
            Brief("A server at home or in the office can be switched on by a signal to its " +
                  "network card, if Wake-on-LAN is on in its BIOS. Type the card's address " +
                  "(it looks like aa:bb:cc:dd:ee:ff). The Wake button then shows while the " +
                  "server is off. It works only from a device on the same network.",
                  style = MaterialTheme.typography.bodySmall, color = Lp.faint)
            // The input is capped at 17 characters, the length of aa:bb:cc:dd:ee:ff: six pairs and
            // five colons.
            LpField("Network card address (optional)", wakeMac,
                { wakeMac = it.take(17) }, placeholder = "aa:bb:cc:dd:ee:ff")
            // This warning shows while wakeOk is false. Save is disabled at the same time.
            if (!wakeOk) {
                NoteLine("That isn't a network card address: twelve letters and digits, " +
                         "like aa:bb:cc:dd:ee:ff.", Lp.amber, LpIcons.warn)
            }
        }

        "address" -> LpSheet("ZalvoTix address", server?.name,
            onClose = { openSheet = null }, icon = LpIcons.link,
            footer = { PillButton("Done", LpIcons.check, { openSheet = null }, Modifier.fillMaxWidth(), PillStyle.PRIMARY) },
        ) {
            // The note says the address is learned automatically and typing one overrides it.
            Brief("${Brand.name} learns this by itself. Type one only to override it.",
                  style = MaterialTheme.typography.bodySmall, color = Lp.faint)
            // The address is trimmed as it is typed. The hint shows whenever WebAddress.normalise
            // rejects it, and that same rejection keeps Save off.
            LpField("ZalvoTix address (optional)", webUrl, { webUrl = it.trim() },
                placeholder = "http://192.168.1.10:1111",
                supporting = if (WebAddress.normalise(webUrl) == null)
                    "Enter a web address, like nextcloud.example.com" else null)
        }

        "hosting" -> LpSheet("Hosting company", server?.name,
            onClose = { openSheet = null }, icon = LpIcons.cloud,
            footer = { PillButton("Done", LpIcons.check, { openSheet = null }, Modifier.fillMaxWidth(), PillStyle.PRIMARY) },
        ) {
            // Changing the company keeps the other company's typed fields in state, but save
            // writes only the fields of the chosen type.
            OptionPicker("Company", listOf(
                PickOption(ProviderType.NONE, "None", LpIcons.x),
                PickOption(ProviderType.OVH, "OVH", LpIcons.cloud),
                PickOption(ProviderType.ALPHAVPS, "AlphaVPS", LpIcons.drive),
                PickOption(ProviderType.OTHER, "Other", LpIcons.globe),
            ), pType, { pType = it })

            // OVH asks for a service name and, when accounts exist, an account.
            if (pType == ProviderType.OVH) {
                LpField("OVH service name", pService, { pService = it.trim() },
                        placeholder = "vps-1234abcd.vps.ovh.net")
                // With no accounts, no picker is shown and pAccount stays as it is.
                if (controller.accounts.isEmpty()) {
                    NoteLine("No OVH account yet. Add one in Settings to open the console from here.",
                             Lp.muted, LpIcons.infoCircle)
                } else {
                    // When pAccount is null, the first account is shown as picked, but pAccount
                    // itself changes only when an option is tapped.
                    OptionPicker("OVH account",
                        controller.accounts.map { PickOption(it.id, it.name, LpIcons.key) },
                        pAccount ?: controller.accounts.first().id, { pAccount = it })
                }
            } else if (pType != ProviderType.NONE) {
                // For any other company except None, the client area and console addresses are
                // asked for.
                LpField("Client area address", pArea, { pArea = it.trim() }, placeholder = "https://…")
                LpField("Console address (optional)", pConsole, { pConsole = it.trim() }, placeholder = "If it never changes")
            }
        }
    }
}

/** A row with an "Auto" tag while [auto] is set, and an arrow. */
@Composable
internal fun AutoRow(icon: ImageVector, title: String, detail: String, auto: Boolean, onClick: () -> Unit) {
    // AutoRow passes these values to SRow and supplies its own trailing content in place of SRow's
    // chip.
    SRow(icon, title, detail, false, Lp.cyan, onClick,
        chip = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The Auto tag comes before the arrow, with a 6dp gap between them.
                if (auto) { Tag("Auto", Lp.green); Spacer(Modifier.width(6.dp)) }
                Icon(LpIcons.arrowRight, null, Modifier.size(18.dp), tint = Lp.faint)
            }
        })
}

/** The glyphs offered for a server, by the name saved in its icon. */
private val serverIcons: List<Pair<String, ImageVector>>
    get() = listOf("server", "home", "cloud", "drive", "globe", "shield", "lock", "monitor",
        "terminal", "mail", "folder", "rocket").map { it to iconOf(it) }

/** The colours offered for a server, by the name saved in its colour. */
private val serverColours: List<Pair<String, Color>>
    get() = listOf("cyan", "green", "amber", "orange", "red", "violet").map { it to colourOf(it) }

/** A chip to pick: [icon] and [label], filled when [selected]. */
@Composable
internal fun ChoiceChip(label: String, icon: ImageVector, selected: Boolean, onClick: () -> Unit) {
    // A RoundedCornerShape(50) is a 50 percent corner, which gives a pill shape. The radio-button
    // role marks the chips as one choice among several.
    Row(
        Modifier.clip(RoundedCornerShape(50)).background(if (selected) Lp.cyanSoft else Skin.field)
            .border(1.dp, if (selected) Lp.cyan else Skin.fieldEdge, RoundedCornerShape(50))
            .clickable(role = Role.RadioButton, onClick = onClick).padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is decorative, so it has no content description; the label carries the meaning.
        Icon(icon, null, Modifier.size(16.dp), tint = if (selected) Lp.cyan else Lp.muted)
        Spacer(Modifier.width(6.dp))
        // A selected chip shows its label in the strong colour. An unselected one uses ink.
        Text(label, color = if (selected) Lp.strong else Lp.ink, style = MaterialTheme.typography.bodyMedium)
    }
}
