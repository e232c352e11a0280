package org.zalvotix.admin.ui

import androidx.compose.foundation.background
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.DraftPhase
import org.zalvotix.admin.app.LinkRules
import org.zalvotix.admin.app.ProviderPaste
import org.zalvotix.admin.app.Screen
import org.zalvotix.admin.provider.ProviderCatalogue
import org.zalvotix.admin.provider.ProviderInfo
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.platform.ClipboardManager
import org.zalvotix.admin.provider.SecretField

/**
 * The page to link one provider: every key it needs, and one button that checks them and saves.
 */
@Composable
fun ProviderLinkPage(c: Controller, info: ProviderInfo, id: String, onDone: () -> Unit) {
    Column(Modifier.fillMaxSize()) {
        Page {
            Header(
                title = "Link ${info.name}",
                right = { ProviderIcon(info, 44.dp) },
                subtitle = LinkRules.line(info),
                back = c::goBack,
            )

            Column(
                Modifier.weight(1f)
                    .verticalScroll(rememberPaneScroll())
                    .padding(horizontal = Spacing.pagePadding, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(Spacing.cardGap),
            ) {
                // Without a key store, say so before asking for keys.
                if (!c.secretsAvailable) {
                    LibreVaultLine(c, "company key")
                }
                ProviderLinkCard(c, info, id, onDone)
                // Namecheap gets a sandbox note and other ways forward.
                if (info.id == "namecheap") {
                    // The sandbox note shows when previews are on or the sandbox setting is set.
                    if (ProviderCatalogue.previews || c.settings.namecheapSandbox) {
                        LpCard {
                            NamecheapSandboxNote(c)
                        }
                    }
                    NamecheapAlternatives(c)
                }
            }
        }
    }
}

/**
 * The connect step itself: the guide, the keys, and one button to check them and save.
 *
 * [onDone] is offered once the key is checked and saved.
 */
@Composable
fun ProviderLinkCard(
    c: Controller,
    info: ProviderInfo,
    id: String,
    onDone: () -> Unit,
    title: String? = null,
    sub: String? = null,
    icon: ImageVector? = LpIcons.key,
) {
    val providers = c.providers
    val clipboard = LocalClipboardManager.current
    // Split once per id; a change to info under the same id is not picked up here.
    val (steps, keys) = remember(id) { ProviderGuideRules.split(info) }
    // The fields to show as boxes.
    val shown = remember(id) { LinkRules.shown(info) }
    val needsAddress = info.steps.any { it.kind == "address" }
    // Where each filled-in value came from ("clipboard" or "found").
    val unsure = remember(id) { mutableStateMapOf<String, String>() }
    // Steps ticked off, by index.
    val typed = remember(id) { mutableStateMapOf<Int, Boolean>() }

    val detecting = remember(id) { mutableStateOf(false) }
    val ip = providers.draft["clientIp"] ?: ""
    // For Namecheap, the server it is reached through; its address serves as the client IP.
    val authServer = if (info.id == "namecheap") remember(id) { c.namecheapVia.server() } else null
    val ipEndpoint = authServer?.let { c.namecheapVia.address(it) }

    // Fills the client IP: from the server's address when there is one, otherwise by looking it up.
    fun findIp() {
        // Repeated calls while a lookup is in flight return at once, so at most one lookup runs.
        if (detecting.value) return
        // A known server address is used as is, with no network lookup.
        if (ipEndpoint != null) {
            providers.draft["clientIp"] = ipEndpoint
            return
        }
        detecting.value = true
        c.scope.launch {
            // The lookup runs on the io dispatcher; the draft and the flag are updated back on the
            // scope's context.
            val address = withContext(c.p.io) { c.ipLookup() }
            // Only a reply that passes the address check is stored, trimmed; anything else leaves
            // the client IP as it was.
            if (LinkRules.isAddress(address)) {
                providers.draft["clientIp"] = address.trim()
            } else {
                c.say("Couldn't find your address. Search \"what is my IP\" in a browser.", true)
            }
            // Cleared after either outcome, so a later call can look the address up again.
            detecting.value = false
        }
    }

    LaunchedEffect(id) {
        // Runs once per id, only when a step asks for the address and none is in the draft yet, so
        // an IP filled in earlier is kept.
        if (needsAddress && providers.draft["clientIp"].isNullOrBlank()) {
            findIp()
        }
    }

    // Whenever the window regains focus, values found on the clipboard are filled in.
    val focused = LocalWindowInfo.current.isWindowFocused
    // Keyed on focus, so this reruns on every focus change; losing focus does nothing.
    LaunchedEffect(id, focused) {
        if (!focused) return@LaunchedEffect
        val text = clipboard.getText()?.text
        for ((key, value) in LinkRules.fromClipboard(info, text)) {
            // Only values that differ overwrite the draft and get marked, so an unchanged value
            // keeps whatever mark it had.
            if (providers.draft[key] != value) {
                providers.draft[key] = value
                unsure[key] = "clipboard"
            }
        }
    }

    // Every field in info.fields must be non-blank, not only the shown ones; with no fields at all
    // this is true.
    val enabled = info.fields.all { !providers.draft[it.key].isNullOrBlank() }
    val checking = providers.phase == DraftPhase.CHECKING
    val ok = providers.phase == DraftPhase.OK

    LpCard {
        CardTitle(
            icon,
            title ?: LinkRules.stepsTitle(info.steps.size),
            sub,
            trailing = { ProviderLinkCardInfoContent(info)() },
            rightContent = { ProviderIcon(info, 28.dp) },
        )
        Spacer(Modifier.height(Dim.headerGap))

        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(Spacing.rowGap)) {
            info.steps.forEachIndexed { i, step ->
                val address = step.kind == "address"
                // A step past the guide's actions counts as done once every key is filled.
                val done = typed[i] == true || (i >= steps.size && !address && enabled)
                EntryBox(compact = false, lambda = ProviderLinkEntry(step, i, done, address, ip, clipboard, typed, c, detecting, ipEndpoint, providers, authServer))
            }
            // An id with '#' names one of several accounts, so it gets a label, kept under
            // "__label".
            if ('#' in id) {
                LpField("Name for this account", providers.draft["__label"] ?: "", { providers.draft["__label"] = it }, placeholder = "For example Work or Personal")
            }
            // A value filled in for the admin shows read-only until tapped.
            for (field in shown) {
                val value = providers.draft[field.key] ?: ""
                val from = unsure[field.key]
                // Read-only only while the value is non-blank and has a source; tapping drops the
                // source, so the next pass shows an editable field.
                if (value.isNotBlank() && from != null) {
                    EntryBox(modifier = Modifier.clickable { unsure.remove(field.key) }, compact = false) {
                        SecretRow(field, value, from)
                    }
                } else {
                    LpField(field.label, value, {
                        providers.draft[field.key] = it
                        // A typed value is the admin's own, so its source mark is dropped.
                        unsure.remove(field.key)
                    }, secret = field.secret, placeholder = field.placeholder, mono = field.secret)
                }
            }
            // When no field is watched, the copied text is pasted on request.
            if (shown.none { it.watch != null } && shown.isNotEmpty()) {
                PillButton(
                    "Paste what I copied",
                    LpIcons.copy,
                    {
                        // An empty clipboard is parsed as an empty string.
                        val result = ProviderPaste.parse(info, clipboard.currentText() ?: "")
                        // Unlike the focus path, parsed values overwrite the draft even when
                        // equal, and all are marked "found".
                        for ((key, value) in result.values) {
                            providers.draft[key] = value
                            unsure[key] = "found"
                        }
                        if (!result.complete) {
                            // A missing problem text is passed on as an empty message.
                            c.say(result.problem(result.values.size, shown.size) ?: "", true)
                        }
                    },
                    Modifier.fillMaxWidth(),
                    PillStyle.TONAL,
                    loading = checking,
                )
            }

            if (providers.phase == DraftPhase.CHECKING) {
                NoteLine("Asking ${info.name} one read-only question…", Lp.cyan, LpIcons.clock)
            }
            // A failure with a blank message shows no note.
            if (providers.phase == DraftPhase.FAILED && providers.message.isNotBlank()) {
                NoteLine(
                    LinkRules.problem(info, providers.message, ip),
                    Lp.red,
                    LpIcons.warn,
                )
            }
            if (ok) {
                NoteLine("${providers.message}. Saved in LibreVault.", Lp.green, LpIcons.checkCircle)
                PillButton("Done", LpIcons.check, onDone, Modifier.fillMaxWidth(), PillStyle.POSITIVE)
                // Runs onDone once when this id first reaches OK; the Done button and dismissing
                // the sheet call it too, so onDone can run more than once.
                LaunchedEffect(id) { onDone() }
                LpSheet(
                    title = "${info.name} is linked",
                    subtitle = "Nice one!",
                    onClose = onDone,
                    icon = LpIcons.checkCircle,
                ) { SheetContent(info, onDone) }
            } else {
                // Stays disabled until every field is filled; loading while the check runs.
                PillButton(
                    "Link ${info.name}",
                    LpIcons.check,
                    { providers.checkAndSave(id) },
                    Modifier.fillMaxWidth(),
                    PillStyle.POSITIVE,
                    enabled = enabled,
                    loading = checking,
                    busyLabel = "Checking…",
                )
            }
        }
    }
}

/** A connect-guide bullet: a numbered badge, or a filled green check once done. */
@Composable
internal fun StepMark(index: Int, done: Boolean) {
    if (done) {
        Box(Modifier.size(28.dp).clip(CircleShape).background(Lp.green), contentAlignment = Alignment.Center) {
            Icon(LpIcons.check, "Done", Modifier.size(17.dp), Color(0xFF06281B))
        }
    } else {
        Box(Modifier.size(28.dp).iconBoxFill(Lp.cyan, CircleShape), contentAlignment = Alignment.Center) {
            Text("$index", color = Lp.ink, style = chipText(13.sp, FontWeight.Bold))
        }
    }
}

/** A label and its value on one line, with a copy icon; tapping it runs [onClick]. */
@Composable
internal fun SettingLine(label: String, value: String, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .clickable(onClickLabel = "Copy $label", role = Role.Button, onClick = onClick)
            .padding(vertical = 2.dp),
        Arrangement.Start,
        Alignment.Top,
    ) {
        Text(label, Modifier.weight(0.4f), color = Lp.faint, style = MaterialTheme.typography.bodySmall)
        Text(value, Modifier.weight(0.6f), style = MaterialTheme.typography.bodySmall.copy(color = Lp.ink))
        Spacer(Modifier.width(6.dp))
        Icon(LpIcons.copy, null, Modifier.size(16.dp), Lp.cyan)
    }
}

/** Ways forward when the Namecheap API cannot be turned on. */
@Composable
private fun NamecheapAlternatives(controller: Controller) {
    val plans = controller.domains.plans
    val company = plans.hostName()
    val inst = controller.installer
    // The domain of an active install, if it has one.
    val name = inst.choice.domain.trim()
    // A domain counts only for an active install with a non-blank name.
    val domain = if (inst.active && name.isNotBlank()) name else null

    /** Hands the domain's DNS to the managed host. */
    fun toManaged() {
        // Without a managed host there is nothing to hand DNS to, so the tap does nothing.
        val managed = plans.hostId ?: return
        if (domain == null) {
            // No install running: open the host's link page instead.
            controller.providers.open(managed)
            return
        }
        // The plan is chosen first, then the install's choice is set to move DNS to the host and
        // its error cleared before switching screens.
        plans.choose(domain, "managed", inst.domainServer)
        inst.choice.dns = managed
        inst.choice.move = true
        inst.choice.error = ""
        controller.screen = Screen.Doors
    }

    /** Keeps DNS where it is, with the records set by hand. */
    fun bySelf() {
        if (domain == null) {
            controller.screen = Screen.Providers
            return
        }
        // Keeps DNS in place: records are set manually and nothing is moved.
        plans.choose(domain, "self", inst.domainServer)
        inst.choice.dns = "manual"
        inst.choice.move = false
        controller.screen = Screen.Doors
    }

    LpCard {
        CardTitle(
            LpIcons.help,
            "Can't turn the API on?",
            rightContent = { Text(company) },
        )
        Spacer(Modifier.height(Dim.headerGap))
        TileGrid(2) {
            LinkTile(
                { Icon(LpIcons.key, null, Modifier.size(22.dp), Lp.cyan) },
                "Let $company run DNS",
                "Point the domain at $company and it sets the records.",
                "Managed",
                Lp.cyan,
            ) { toManaged() }
            LinkTile(
                { Icon(LpIcons.check, null, Modifier.size(22.dp), Lp.cyan) },
                "Keep DNS where it is",
                "Add the records by hand where the domain is now.",
                "By hand",
                Lp.muted,
            ) { bySelf() }
        }
    }
}

/** A tappable tile: icon, bold title, muted body, and a chip pinned to the tile's bottom. */
@Composable
internal fun LinkTile(
    icon: @Composable () -> Unit,
    title: String,
    body: String,
    chip: String,
    chipColor: Color,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(14.dp)
    Column(
        Modifier.fillMaxSize().clip(shape).insetGlass(shape)
            .clickable(onClickLabel = title, role = Role.Button, onClick = onClick).padding(10.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        icon()
        Spacer(Modifier.height(8.dp))
        Text(title, maxLines = 2, style = MaterialTheme.typography.bodyLarge.copy(color = Lp.strong, fontWeight = FontWeight.Bold))
        Text(body, color = Lp.muted, style = MaterialTheme.typography.bodySmall)
        // The weighted spacer pushes the chip to the tile's bottom; the fixed one keeps at least
        // 8dp above it.
        Spacer(Modifier.weight(1f))
        Spacer(Modifier.height(8.dp))
        MetaChip(chip, null, chipColor)
    }
}

/** The company's mark at [size]. */
@Composable
private fun ProviderIcon(info: ProviderInfo, size: Dp) {
    ProviderLogo(info.id, size, info.name)
}

/** One field filled in for the admin: its label, the value (hidden when secret) and where it came from. */
@Composable
private fun SecretRow(field: SecretField, value: String, from: String) {
    Text(field.label, color = Lp.faint, style = MaterialTheme.typography.bodySmall)
    Text(if (field.secret) "\u2022".repeat(12) else value, color = Lp.strong,
        fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodyMedium, maxLines = 1)
    Text(if (from == "clipboard") "From what you copied · tap to change" else "Found for you · tap to change",
        color = Lp.cyan, style = MaterialTheme.typography.bodySmall)
}

/** The text on the clipboard, or null when there is none. */
internal fun ClipboardManager.currentText(): String? = getText()?.text

/** The sheet once the company is linked. */
@Composable
private fun SheetContent(info: ProviderInfo, onDone: () -> Unit) {
    Fact("${info.name} is linked and its key is kept in LibreVault.", LpIcons.checkCircle, Lp.green)
    PillButton("Done", LpIcons.check, onDone, Modifier.fillMaxWidth(), PillStyle.POSITIVE)
}

/** Says whether Namecheap's sandbox is on, with its switch. */
@Composable
private fun NamecheapSandboxNote(c: Controller) {
    val on = c.settings.namecheapSandbox
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.weight(1f)) {
            NoteLine(if (on) "Namecheap's sandbox is on: the key is checked against its test site, not your live account."
                else "Namecheap's sandbox is off: the key is checked against your live account.", if (on) Lp.amber else Lp.muted, LpIcons.infoCircle)
        }
        LpSwitch(on, { c.providers.setNamecheapSandbox(it) }, label = "Namecheap's sandbox")
    }
}
