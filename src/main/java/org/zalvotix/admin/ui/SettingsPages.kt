/*
 * Renders the body of each Settings group as Compose cards and rows, reading the current values
 * from the Controller on every composition. Settings are changed by copying `c.settings` with one
 * field replaced and passing the copy to `c.updateSettings`. A few rows instead call controller or
 * platform members directly: the test alert, a refresh, the file picker, zoom and provider
 * previews. Which rows appear depends on the stored settings and on what the platform reports it
 * can do. Dialogs, sheets and the Custom notification choice are screen-local flags held with
 * `remember`, so they reset when a page leaves composition.
 */
package org.zalvotix.admin.ui

import org.zalvotix.admin.provider.ProviderCatalogue
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.NotifyPreset
import org.zalvotix.admin.app.SERVER_ALERTS
import org.zalvotix.admin.app.Screen
import org.zalvotix.admin.app.TwoStepHub
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.model.Settings
import org.zalvotix.admin.status.AlertKind
import org.zalvotix.admin.transfer.Transfer

/**
 * The bodies of the Settings pages, one per Settings group.
 */

/** A card whose rows sit at the row gap and own their own gaps. */
@Composable
fun RowsCard(content: @Composable ColumnScope.() -> Unit) = LpCard {
    // Every direct child of `content` is spaced by `Dim.rowGap`, so callers add rows without
    // padding between them.
    Column(verticalArrangement = Arrangement.spacedBy(Dim.rowGap)) {
        // The `LocalGapsOwned` flag reaches every composable inside `content`, however deeply
        // nested. Rows that read it can tell they sit in such a card.
        CompositionLocalProvider(LocalGapsOwned provides true) { content() }
    }
}

/** Notifications: whether they show, which kinds, and a test. */
@Composable
fun NotificationsPage(c: Controller) {
    // Every kind is listed here, including any the user has turned off, so the totals below count
    // the whole set.
    val alerts = AlertKind.values()
    // Counts kinds whose key is absent from `notifyOff`. Keys in `notifyOff` that match no kind do
    // not lower the count. With 10 kinds and 2 of them off, this gives 8.
    val kept = alerts.count { it.key !in c.settings.notifyOff }
    val preset = NotifyPreset.of(c.settings.notifyOff)
    // Stays on Custom once picked, even when the kinds happen to match a preset.
    var customized by remember { mutableStateOf(preset == NotifyPreset.CUSTOM) }
    // The picker shows Custom while `customized` is set, whatever `NotifyPreset.of` matched.
    // Otherwise it shows the matched preset.
    val showingAs = if (customized) NotifyPreset.CUSTOM else preset

    RowsCard {
        // Worked summary: with 10 kinds all on it reads "On · all 10 kinds"; with 2 off it reads
        // "On · 8 of 10 kinds". When notifications are off, the kind count is not shown.
        SwitchRow(
            icon = LpIcons.bell,
            title = "Show notifications",
            summary = if (c.settings.notifications) {
                "On · ${if (kept == alerts.size) "all ${alerts.size}" else "$kept of ${alerts.size}"} " +
                        "kinds"
            } else "Off · you won't hear about anything",
            checked = c.settings.notifications,
            onChange = remember(c) { { v: Boolean ->
                c.updateSettings(c.settings.copy(notifications = v))
            } },
        )

        // The picker, the test and the per-kind groups below appear only while notifications are
        // on. Turning them off hides the choices but leaves `notifyOff` as it was.
        if (c.settings.notifications) {
            PickRow(
                icon = LpIcons.list,
                title = "Tell me about",
                summary = "Pick what is worth a buzz",
                options = NotifyPreset.values().map { p ->
                    PickOption(
                        p, p.label,
                        when (p) {
                            // This `when` covers every preset with no else branch, so a new preset
                            // will not compile until it is given an icon here.
                            NotifyPreset.EVERYTHING -> LpIcons.bell
                            NotifyPreset.PROBLEMS -> LpIcons.alert
                            NotifyPreset.NOW -> LpIcons.bolt
                            NotifyPreset.CUSTOM -> LpIcons.sliders
                        },
                        p.line,
                    )
                },
                current = showingAs,
                onPick = remember(c) { { p: NotifyPreset ->
                    val off = p.off()
                    // When the picked preset's `off()` is null, only the display switches to
                    // Custom and nothing is saved. Any other preset saves its off-list and leaves
                    // Custom mode, so the picker then follows whatever `NotifyPreset.of` matches.
                    customized = off == null
                    if (off != null) {
                        c.updateSettings(
                            c.settings.copy(notifyOff = off))
                    }
                } },
            )
            // The Send button is disabled when the platform notifier reports it is unavailable.
            // The row still shows.
            ActionRow(
                icon = LpIcons.bell,
                title = "Send a test",
                summary = "See how an alert looks on this device",
                button = "Send",
                buttonIcon = LpIcons.bell,
                onClick = remember(c) { { c.testNotification() } },
                enabled = c.p.notifier.available,
            )
        }
    }

    // The two groups split every kind between them: the `SERVER_ALERTS` list, then each remaining
    // kind in `AlertKind` order. This way each kind appears once.
    if (c.settings.notifications) {
        // One group for the server alerts, one for everything else.
        for ((name, glyph, kinds) in listOf(
            Triple("Servers", LpIcons.server, SERVER_ALERTS),
            Triple("Apps and security", LpIcons.shield,
                alerts.filter { it !in SERVER_ALERTS }),
        )) {
            // Per-group count for the heading. With 4 server kinds and one of them off, the
            // heading reads "Servers · 3 of 4 on".
            val on = kinds.count { it.key !in c.settings.notifyOff }
            // Keying on `customized` as well as the name recreates the group whenever Custom mode
            // flips. Any state the group remembers is rebuilt from scratch at that point.
            key(name, customized) {
                OpenGroup(glyph, "$name · $on of ${kinds.size} on") {
                    for (kind in kinds) {
                        // A kind is on exactly when its key is missing from `notifyOff`, the same
                        // test used for the summary counts.
                        val isOn = kind.key !in c.settings.notifyOff
                        SwitchRow(
                            icon = alertIcon(kind), title = kind.label, summary = null,
                            checked = isOn,
                            onChange = remember(c, kind) { { v: Boolean ->
                                val off = c.settings.notifyOff
                                // Reads `notifyOff` when the switch fires, not when it was
                                // composed. Turning a kind on removes its key. Turning it off
                                // appends the key and runs `distinct`, so a repeated off never
                                // stores the key twice.
                                c.updateSettings(c.settings.copy(
                                    notifyOff = if (v) off - kind.key
                                    else (off + kind.key).distinct(),
                                ))
                            } },
                            tint = if (isOn) Lp.cyan else Lp.faint,
                        )
                    }
                }
            }
        }
    }
}

/** Each notification kind's label and hint, one paragraph each. */
fun alertHints(): String =
    AlertKind.values().joinToString("\n\n") { "${it.label}: ${it.hint}" }

// =========================================================================
// Companies you use: console keys and sign-in companies, one list.
// =========================================================================

@Composable
fun CompaniesPage(c: Controller) {
    // Console-key accounts and connected sign-in companies are added together. One of each gives
    // "2 linked", and zero of both switches to the empty wording.
    val linked = c.accounts.size + c.providers.connectedIds.size
    LpCard {
        CardTitle(
            icon = LpIcons.cloud,
            title = "Companies you use",
            description = if (linked == 0) {
                "None linked yet · link one to see prices and restart from the app"
            } else "$linked linked · each login is kept in LibreVault",
        ) {
            // The Link pill opens the full provider list, the same place as "All companies"
            // further down.
            PillButton("Link", LpIcons.plus, { c.go(Screen.Providers) })
        }
        // Only the very first row of the card, key or sign-in, is marked first.
        var first = true
        // Console-key accounts come first and sign-in companies second. Both loops share `first`,
        // so only the card's top row is marked.
        for (account in c.accounts) {
            // A server counts as used by this account only when its provider's `accountId`
            // matches. Servers with no provider are never counted.
            val used = c.servers.count { it.provider?.accountId == account.id }
            // An account counts as having keys when `keysOf` returns a value. That decides both
            // the subtitle's last part and the "on" label on the row.
            val hasKeys = c.keysOf(account) != null
            CompanyRow(
                first = first,
                logo = { ProviderLogo(account.type.name.lowercase()) },
                title = account.name,
                subtitle = listOfNotNull(
                    c.providers.info("ovh")?.let { "${it.name} · ${account.endpoint.uppercase()}" },
                    if (used == 0) "Not used by a server yet"
                    else "Used by ${if (used == 1) "1 server" else "$used servers"}",
                    if (hasKeys) "price and restart available" else "no keys saved",
                ).joinToString(" · "),
                on = hasKeys,
                onClick = remember(c, account) { { c.go(Screen.Account(account)) } },
            )
            // Cleared after the first account, so with no accounts the first sign-in row below is
            // the one marked first.
            first = false
        }
        // Then the sign-in companies, in the same shape.
        for (id in c.providers.connectedIds) {
            // `stateLook` turns the provider's state into a label and a colour, which the row
            // shows at its end.
            val (status, tint) = stateLook(c.providers.state(id))
            CompanyRow(
                first = first,
                logo = { ProviderLogo(id) },
                title = c.providers.displayName(id),
                subtitle = c.providers.info(id)?.let {
                    // The subtitle is the company's country followed by its job titles joined by
                    // commas. When `info` returns null, the subtitle is an empty string.
                    it.country + " · " + it.jobs.joinToString(", ") { j -> j.title }
                }.orEmpty(),
                on = null,
                status = status to tint,
                onClick = remember(c, id) { { c.providers.open(id) } },
            )
            // Cleared here too, so a list made only of sign-ins still marks only its top row.
            first = false
        }
    }
    // Both cards return early when they have nothing to show, so either may add nothing to the
    // page.
    CompanyAccountsCard(c)
    TwoStepCard(c)

    // Folded away: the full provider list, and the manual key form, opened by passing
    // `Screen.Account` a null account.
    OpenGroup(LpIcons.moreH, "More") {
        NavRow(
            LpIcons.cloud, "All companies", "Every company the app can link",
            { c.go(Screen.Providers) },
        )
        NavRow(
            LpIcons.plus, "Add a console key by hand",
            "For when the normal link doesn't work",
            { c.go(Screen.Account(null)) },
        )
    }
}

/**
 * One company you have linked, in the list that holds them all: a console key
 * or a sign-in. [on] says whether keys are saved; [status] is a label with its
 * colour, as given by [stateLook].
 */
/** Another account at a company already linked: one row per company, each adding an account there. */
@Composable
private fun CompanyAccountsCard(c: Controller) {
    // Several connected ids can share one base id. Mapping them to `baseId` and removing
    // duplicates gives one row per company, not one per sign-in.
    val companies = c.providers.connectedIds.map { ProviderCatalogue.baseId(it) }.distinct()
    // With no connected companies there is nothing to add to, so the card is skipped entirely.
    if (companies.isEmpty()) return
    LpCard {
        CardTitle(LpIcons.users, "More than one account", "Link another account at a company you use")
        // Here the index decides `first`, because this card holds only one kind of row.
        companies.forEachIndexed { i, id ->
            CompanyRow(
                first = i == 0,
                logo = { ProviderLogo(id) },
                title = c.providers.info(id)?.name ?: c.providers.displayName(id),
                subtitle = plural(c.providers.accountsOf(id).size, "account") + " linked · add another",
                on = null,
                onClick = { c.providers.addAccount(id) },
            )
        }
    }
}

/** The companies whose two-step sign-in is still to be confirmed: each opens its security page and is ticked once on. */
@Composable
private fun TwoStepCard(c: Controller) {
    // The ids come from the two-step hub's list of companies still to check. Ticking one with
    // "It's on" lets the hub drop it from that list.
    val ids = c.pair.twoStep.companiesToCheck()
    // With nothing left to confirm, the card disappears.
    if (ids.isEmpty()) return
    LpCard {
        CardTitle(LpIcons.shield, "Company accounts", "Check two-step sign-in is on", trailing = { companyAccountsInfo() })
        ids.forEach { id ->
            PageRow(null, c.providers.info(id)?.name ?: c.providers.displayName(id), "Open its page",
                lead = { ProviderLogo(id) }, onClick = { TwoStepHub.pageFor(id)?.let { c.openUrl(it) } },
                end = { PillButton("It's on", LpIcons.check, { c.pair.twoStep.tickCompany(id, true) }, style = PillStyle.OUTLINED, compact = true) })
        }
    }
}

/**
 * Shared row for both the account list and the company lists: a clickable box with a logo, a
 * title, a single-line subtitle and an optional trailing status. `on` set to true adds an "on"
 * label; false or null add nothing.
 */
@Composable
private fun CompanyRow(
    first: Boolean,
    logo: @Composable () -> Unit,
    title: String,
    subtitle: String,
    on: Boolean?,
    status: Pair<String, Color>? = null,
    onClick: () -> Unit,
) {
    // Clipping before `clickable` keeps the press ripple inside the 14 dp rounded corners.
    EntryBox(
        first,
        Modifier
            .clip(RoundedCornerShape(14.dp))
            .clickable(role = Role.Button, onClick = onClick),
    ) {
        RowLayout(
            false,
            true,
            logo,
            {
                Text(title, fontWeight = FontWeight.W500)
                // Subtitles are cut to one line with an ellipsis, so long job lists or server
                // counts never grow the row.
                Text(subtitle, color = Lp.faint, maxLines = 1, overflow = TextOverflow.Ellipsis)
            },
            {
                // The status label is also cut to one line and drawn in the colour paired with it.
                status?.let { Text(it.first, color = it.second, maxLines = 1, overflow = TextOverflow.Ellipsis) }
                // Only a true `on` prints the label. Rows passing null, such as sign-in companies,
                // show just the chevron.
                if (on == true) Text("on")
                Icon(LpIcons.chevronRight, null, tint = Lp.faint)
            },
        )
    }
}

/** Server checks: whether they run, and how often. */
@Composable
fun ChecksPage(c: Controller) {
    // Read once per composition; every text and choice below follows these two values.
    val on = c.settings.statusChecks
    val every = c.settings.statusInterval
    // Any interval other than 30 or 300 seconds reads as "minute". A stored 45, for example, shows
    // "Checking every minute".
    val cadence = when (every) {
        30 -> "half a minute"
        300 -> "five minutes"
        else -> "minute"
    }
    // The card turns to the warning tone while checks are off, so the off state stands out on the
    // page.
    StatusCard(
        tone = if (on) Tone.GOOD else Tone.WARN,
        title = if (on) "Checking every $cadence" else "Not checking",
        line = if (on) "Health, updates and containers over SSH"
        else "You won't see warnings until you look yourself",
        icon = LpIcons.activity,
        action = {
            LpSwitch(
                checked = on,
                onChange = remember(c) { { v: Boolean ->
                    c.updateSettings(c.settings.copy(statusChecks = v))
                } },
                label = "Server checks",
            )
        },
        content = {
            if (on) {
                // The rows here sit inside the status card rather than a `RowsCard`, so the flag
                // is provided by hand.
                CompositionLocalProvider(LocalGapsOwned provides true) {
                    // The three choices are in seconds and match the cadence wording above.
                    PickRow(
                        icon = LpIcons.clock,
                        title = "How often",
                        summary = "Later means less battery and less traffic to your servers",
                        options = listOf(
                            PickOption(30, "Half a minute", LpIcons.bolt),
                            PickOption(60, "Every minute", LpIcons.clock),
                            PickOption(300, "Every five minutes", LpIcons.clock),
                        ),
                        current = every,
                        onPick = remember(c) { { v: Int ->
                            c.updateSettings(c.settings.copy(statusInterval = v))
                        } },
                    )
                    // Disabled while `c.checking` is true, so a second refresh cannot be started
                    // during a running one.
                    ActionRow(
                        icon = LpIcons.refresh,
                        title = "Check now",
                        summary = "Don't wait for the next round",
                        button = "Check now",
                        buttonIcon = LpIcons.refresh,
                        onClick = remember(c) { { c.refreshServers() } },
                        enabled = !c.checking,
                    )
                }
            }
        },
    )
}

/** SSH on this computer: the keys kept here, and the agent that holds them. */
@Composable
fun SshOnThisComputerPage(c: Controller) {
    // The keys on this computer first: this page is where they live.
    if (hasComputerKeys(c)) KeysOnThisComputerCard(c)
    // The agent choice is always shown, even when the card of computer keys above is left out.
    LpCard {
        CardTitle(
            icon = LpIcons.key,
            title = "Where your keys come from",
            description = "Never stored by ${Brand.name}",
        )
        // The stored value is the option's id string, and the picker marks whichever option equals
        // `sshAgent`.
        PickRow(
            icon = LpIcons.terminal,
            title = "SSH agent",
            summary = "The program that holds your keys",
            options = listOf(
                PickOption("system", "System default", LpIcons.home),
                PickOption("bitwarden", "Bitwarden", LpIcons.shield),
            ),
            current = c.settings.sshAgent,
            onPick = remember(c) { { v: String ->
                c.updateSettings(c.settings.copy(sshAgent = v))
            } },
        )
    }
}

// =========================================================================
// Where things open
// =========================================================================

/** Where each kind of link opens: a terminal window or a browser tab inside the app. */
@Composable
fun WhereOpensPage(c: Controller) {
    // Snapshot of the settings used for the current choices and for deciding which rows appear.
    val st = c.settings
    // Tabs count only when links can really be opened in them.
    val canTab = with(c.p.webTabs) {
        (available && linksInTabs) || linksInPages
    }
    // Terminal rows appear only on devices that report they can open a terminal.
    val canWindow = c.p.device.canTerminal
    // Both program lists are asked for once and kept for as long as this page stays composed.
    // Programs installed meanwhile appear only after the page is reopened.
    val terminals = remember { c.p.launcher.terminals() }
    val browsers = remember { c.p.launcher.browsers() }

    LpCard {
        CardTitle(
            icon = LpIcons.external,
            title = "Where things open",
            description = "Pick one for each",
        )
        // Without terminal support, neither the terminal placement nor the terminal program is
        // offered.
        if (canWindow) {
            PickRow(
                icon = LpIcons.terminal,
                title = "Terminal (SSH)",
                summary = "A command line on a server",
                options = listOf(
                    PickOption("tabs", "In a tab", LpIcons.home),
                    PickOption("window", "Separate window", LpIcons.external),
                ),
                current = st.terminalIn,
                onPick = remember(c) { { v: String ->
                    c.updateSettings(c.settings.copy(terminalIn = v))
                } },
            )
            // The program choice matters only for a separate window, so it hides when the terminal
            // opens in a tab.
            if (st.terminalIn == "window") {
                PickRow(
                    icon = LpIcons.terminal,
                    title = "Terminal program",
                    summary = "The one the window opens in",
                    options = (listOf("auto") + terminals).map { PickOption(it, if (it == "auto") "Automatic" else it, LpIcons.terminal) },
                    current = st.terminal,
                    onPick = remember(c) { { v: String ->
                        c.updateSettings(c.settings.copy(terminal = v))
                    } },
                )
            }
        }
        // Each of the three link rows needs tabs to be usable; otherwise they are hidden and their
        // stored values stay as they are.
        if (canTab) {
            PickRow(
                icon = LpIcons.monitor,
                title = "Hosting company console",
                summary = "The company's screen for a server",
                options = listOf(PickOption("tabs", "In a tab", LpIcons.home), PickOption("browser", "Your browser", LpIcons.external)),
                current = st.consoleIn,
                onPick = remember(c) { { v: String -> c.updateSettings(c.settings.copy(consoleIn = v)) } },
            )
        }
        if (canTab) {
            PickRow(
                icon = LpIcons.globe,
                title = "App and server pages",
                summary = "The Open buttons",
                options = listOf(PickOption("tabs", "In a tab", LpIcons.home), PickOption("browser", "Your browser", LpIcons.external)),
                current = st.webIn,
                onPick = remember(c) { { v: String -> c.updateSettings(c.settings.copy(webIn = v)) } },
            )
        }
        if (canTab) {
            PickRow(
                icon = LpIcons.book,
                title = "Help and guide links",
                summary = "The guide and the website",
                options = listOf(PickOption("tabs", "In a tab", LpIcons.home), PickOption("browser", "Your browser", LpIcons.external)),
                current = st.helpIn,
                onPick = remember(c) { { v: String -> c.updateSettings(c.settings.copy(helpIn = v)) } },
            )
        }
        // The browser row shows only when something opens in the browser.
        if (canWindow && (st.consoleIn == "browser" || st.webIn == "browser" || st.helpIn == "browser" || !canTab)) {
            // Trace: with tabs unavailable, this row shows on any terminal-capable device, since
            // every link then goes to the browser. With tabs available, it shows only if at least
            // one of the three link kinds is set to "browser".
            PickRow(
                icon = LpIcons.globe,
                title = "Your browser",
                summary = "Automatic is your computer's default",
                options = (listOf("auto") + browsers).map { PickOption(it, if (it == "auto") "Automatic" else it, LpIcons.globe) },
                current = st.browser,
                onPick = remember(c) { { v: String -> c.updateSettings(c.settings.copy(browser = v)) } },
            )
        }
    }
}

// =========================================================================
// Backup: moving servers as a file
// =========================================================================

/** Moving your servers and companies between computers as a file: export or import. */
@Composable
fun BackupPage(c: Controller) {
    // Set by the Export button and cleared by the dialog's close callback. While it is true, the
    // export dialog is shown.
    var exporting by remember { mutableStateOf(false) }
    // Holds the parsed file while the import dialog is open. Null means no import is in progress.
    var importing by remember { mutableStateOf<Transfer.Parsed?>(null) }
    LpCard {
        CardTitle(
            icon = LpIcons.bothWays,
            title = "Move your servers to another computer",
            description = "Export here, import there",
        )
        // Export only opens the dialog; what gets written is left to `ExportDialog`.
        ActionRow(
            icon = LpIcons.upload,
            title = "Export",
            summary = "Save your servers and companies to a file",
            button = "Export",
            buttonIcon = LpIcons.upload,
            onClick = remember { { exporting = true } },
            style = PillStyle.PRIMARY,
        )
        // A cancelled pick (null) does nothing, and so does a file `readExport` cannot parse
        // (null). Only a parsed result opens the import dialog.
        ActionRow(
            icon = LpIcons.download,
            title = "Import",
            summary = "Load a file from another computer",
            button = "Import",
            buttonIcon = LpIcons.download,
            onClick = remember(c) {
                { c.p.files.pickOpen { picked ->
                    picked?.let { c.readExport(it)?.let { importing = it } } } }
            },
        )
    }
    OpenGroup(LpIcons.moreH, "More") {
        NavRow(
            LpIcons.terminal, "Import from SSH config",
            "Adds the servers listed in your SSH config file",
            { c.go(Screen.ImportSsh) },
        )
    }

    // Dialogs are composed after the cards, so each one appears over the page while its flag is
    // set.
    if (exporting) {
        ExportDialog(c) { exporting = false }
    }
    // Closing clears the parsed file, so a later pick of the same file opens a fresh dialog.
    importing?.let { parsed ->
        ImportDialog(c, parsed) { importing = null }
    }
}

// =========================================================================
// About: what you are running, and what it promises
// =========================================================================

/** About: version, free-software line, the privacy promises and the legal links. */
@Composable
fun AboutPage(c: Controller) {
    // Only the "android" device kind counts as a phone. It picks the wording below and adds the
    // three phone-only promises.
    val phone = c.p.device.kind == "android"
    // `offer()` is asked only on builds that support updates; its first element is shown as the
    // waiting version.
    val update = if (c.p.updates.available) c.p.updates.offer() else null
    // "Up to date" is only worth saying once we have actually looked.
    val checked = c.p.updates.available && c.p.updates.lastCheck > 0
    // Trace: an offer makes the card a warning. With no offer but a check already made, it is
    // good. With no check yet, or no update support, it stays plain.
    val tone = when {
        update != null -> Tone.WARN
        checked -> Tone.GOOD
        else -> Tone.PLAIN
    }
    // The branches are tried in order. Once update support is present, the two Brand lines below
    // are never reached.
    val detail = when {
        update != null -> "Version ${update.first} is ready"
        checked -> "Up to date"
        c.p.updates.available -> "Not checked yet"
        Brand.updatesOn -> "Free software, GNU AGPL v3 or later"
        else -> "Updates come from the maker of ${Brand.name}"
    }
    // The button only exists where this build can check for updates.
    val actions: (@Composable () -> Unit)? = if (c.p.updates.available) {
        {
            // Both Update and Check open the updates settings; only the label and icon change with
            // whether an offer exists.
            PillButton(
                if (update != null) "Update" else "Check",
                if (update != null) LpIcons.download else LpIcons.refresh,
                onClick = remember(c) { { c.openSettings("updates") } },
                modifier = Modifier,
                style = PillStyle.PRIMARY,
                compact = true,
            )
        }
    } else null
    // Arguments are positional: tone, title, detail, icon, then the section heading and its
    // paragraph.
    StatusCard(
        tone,
        "${Brand.name} App 0.41.61",
        detail,
        LpIcons.infoCircle,
        "About",
        "${Brand.name} on this ${if (phone) "phone" else "computer"} " +
                "looks after your servers: the machines themselves, and the ones you belong to. " +
                "The ZalvoTix on each server manages what runs on it. Free software under the " +
                "GNU AGPL v3 or later.",
        action = actions,
    )

    // Four promises always, plus three on a phone: seven in all there, four on a computer.
    val promises = buildList {
        add(Promise(LpIcons.shield, "No trackers", "No Google services or ads", "None: no Google Play Services, Firebase, analytics, crash reporting or ads."))
        // A build with updates turned off must not name a release host it never calls.
        add(
            Promise(
                LpIcons.link, "Talks only to you",
                "Your servers and LibreVault",
                "Your servers, their sign-in page and notification service, " +
                        if (Brand.updatesOn) "and ${Brand.updateHost} for updates (you can turn this off)."
                        else "and nothing else: updates come from the maker of ${Brand.name}.",
            ),
        )
        add(Promise(LpIcons.key, "A key per device", "Private keys stay here",
            "Each device makes its own SSH key and VPN key. Passwords and server keys are kept " +
                "by the LibreVault app, not by this one."))
        add(Promise(LpIcons.globe, "Links open outside", "No Safe Browsing or stats",
            "Pages inside the app are only your own servers and their sign-in page. Other links " +
                "open in your browser. No Safe Browsing lookups or usage statistics."))
        // These three describe phone-only behaviour, so computers never list them.
        if (phone) {
            add(Promise(LpIcons.bell, "Quiet alerts", "Your own ntfy, no Google push",
                "One quiet connection to your own server's ntfy. No Google push."))
            add(Promise(LpIcons.users, "Apps ask first", "Each gets its own key",
                "Other ZalvoTix apps can ask this app to sign them in, only after you allow it; " +
                    "each gets its own key, after a check of its signature."))
            add(Promise(LpIcons.cloud, "No cloud backups", "Nothing goes to Google",
                "Backups are off. Nothing goes to Android or Google backups."))
        }
    }

    // The promise whose full text is open in the dialog, or null when it is closed.
    var offered by remember { mutableStateOf<Promise?>(null) }
    LpCard {
        // The count is shown as digits unless it is exactly eight. A computer therefore reads "4
        // promises, one line each" and a phone reads "7".
        CardTitle(
            icon = LpIcons.shield,
            title = "Privacy",
            description = "${promises.size.let { if (it == 8) "Eight" else it.toString() }} promises, one line each",
        )
        // The first four show here; the rest fold behind More promises.
        for ((i, p) in promises.take(4).withIndex()) {
            // Only the first row is highlighted. Tapping any row opens its full sentence in the
            // dialog below.
            NavRow(
                p.icon, p.title, p.line,
                onClick = remember(p) { { offered = p } },
                highlighted = i == 0,
                tint = Lp.green,
            )
        }
    }
    // On a computer the list has exactly four, so this group is left out. On a phone it holds the
    // last three.
    if (promises.size > 4) {
        OpenGroup(LpIcons.list, "More promises") {
            for (p in promises.drop(4)) {
                NavRow(
                    p.icon, p.title, p.line,
                    onClick = remember(p) { { offered = p } },
                    tint = Lp.green,
                )
            }
        }
    }
    // Controls the terms sheet, opened from the first row of the legal card.
    var legal by remember { mutableStateOf(false) }
    LpCard {
        NavRow(
            LpIcons.file, "Terms of use", "Version 1 · 6 November 2026",
            onClick = { legal = true }, highlighted = true,
        )

        // A fork's privacy and support are not ours: this build shows its own,
        // or nothing.
        if (Brand.isStock) NavRow(
            LpIcons.shield, "Privacy", "What the app keeps private",
            { c.openUrl("https://project.example/privacy/", false) },
        ) else if (Brand.website.isNotBlank()) NavRow(
            LpIcons.shield, "Privacy", "What the app keeps private",
            { c.openUrl(Brand.website, false) },
        )
        // On a stock build this row appears alongside the Support row below whenever `supportUrl`
        // is also set.
        if (Brand.isStock) NavRow(
            LpIcons.heart, "Support ZalvoTix", "ZalvoTix is free; chip in if you like",
            { c.openUrl("https://project.example/donate", false) },
        )
        // Null or blank support and source addresses hide their rows, so the card can shrink to
        // just the terms row.
        Brand.supportUrl?.takeIf { it.isNotBlank() }?.let { url -> NavRow(
            LpIcons.heart, "Support", "Help and contact",
            { c.openUrl(url, false) },
        ) }
        // This call passes no second argument to `openUrl`, unlike the other links in this card.
        Brand.sourceUrl?.takeIf { it.isNotBlank() }?.let { url -> NavRow(
            LpIcons.link, "Free software", "Read the source and the licence",
            { c.openUrl(url) },
        ) }
    }
    // The sheet is composed outside the cards and is removed when its close callback clears the
    // flag.
    if (legal) {
        TermsSheet(onClose = { legal = false })
    }
    // Each promise, in full: the card shows a line, the dialog the whole sentence.
    offered?.let { p ->
        LpDialog(
            title = p.title,
            onClose = { offered = null },
            buttons = {
                PillButton(
                    "Got it",
                    null,
                    { offered = null },
                    style = PillStyle.FILLED,
                )
            },
            dismissible = false,
        ) {
            // The dialog cannot be dismissed by tapping outside it, so it closes only through Got
            // it or `onClose`.
            Text(
                p.full,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

// =========================================================================
// Appearance: theme, server list, size and effects
// =========================================================================

@Composable
fun AppearancePage(c: Controller) {
    // The lambdas below capture this snapshot, which is why most of them are remembered with `st`
    // as a key and rebuilt when settings change.
    val st: Settings = c.settings
    // Any device kind other than "android" counts as a desktop. Desktops get swatches, the size
    // card and no page inspection.
    val desktop = c.p.device.kind != "android"
    // `picking` opens the own-colour sheet and `server` opens the portal sheet; each is cleared by
    // its sheet's close callback.
    var picking by remember { mutableStateOf(false) }
    var server by remember { mutableStateOf(false) }
    // "server" as the stored preset means the theme follows the first server, not a fixed palette.
    val follow = st.themePreset == "server"
    // A stored accent wins over both the preset and following. The title, the picker and the
    // switch all check this first.
    val chosen = st.themeAccent != null
    // The preset the screen is wearing, or Night when none matches.
    val node = Palette.presets.firstOrNull { it.id == Look.palette.id } ?: Palette.NIGHT

    LpCard {
        CardTitle(
            LpIcons.appearance, "Theme",
            if (chosen) "Your colour" else if (follow) "Follows your server" else node.name,
        )
        // The "custom" option exists only while an accent is stored, so the picker always has a
        // matching option to tick.
        PickRow(
            icon = LpIcons.appearance,
            title = "Theme",
            summary = "Dark, black or light",
            options = Palette.presets.map { p ->
                PickOption(
                    value = p.id,
                    label = p.name,
                    icon = LpIcons.appearance,
                    group = p.group,
                    lead = if (desktop) ({ Swatch(p, 36.dp) }) else null,
                )
            } + if (chosen) listOf(
                PickOption(
                    value = "custom",
                    label = "Your own colour",
                    icon = LpIcons.appearance,
                    group = "Custom",
                ),
            ) else emptyList(),
            current = if (chosen) "custom" else node.id,
            onPick = remember(c, st) { { id: String ->
                // Yours is set by making one: this row only takes you to it.
                if (id != "custom") Palette.byId(id)?.let {
                    // Picking a preset also clears the accent, leaving Custom; an id that `byId`
                    // does not know changes nothing.
                    c.updateSettings(st.copy(themePreset = it.id, themeAccent = null))
                }
            } },
            true,
        )
        // The summary names the palette the first server would give, falling back to Night when
        // `forServer` finds none.
        SwitchRow(
            icon = LpIcons.globe,
            title = "Follow my server",
            summary = "Wear the theme of your first server " +
                    "(${(Palette.forServer(Look.followSource?.invoke()) ?: Palette.NIGHT).name})",
            checked = follow && !chosen,
            onChange = remember(c, st, node) { { v: Boolean ->
                c.updateSettings(
                    if (v) st.copy(themePreset = "server", themeAccent = null)
                    else st.copy(themePreset = node.id, themeAccent = null),
                )
            } },
        )
        // The own colour is made in the sheet below; this row only opens it.
        NavRow(
            LpIcons.appearance, "Your own colour", "Pick a colour instead",
            remember { { picking = true } },
        )
    }

    // Server list: what groups it, and whose colours it wears.
    LpCard {
        // Any `groupBy` other than "role" reads as the user's own groups.
        CardTitle(
            LpIcons.list, "Server list",
            if (st.groupBy == "role") "Grouped by what they do" else "Grouped the way you named them",
        ) {
            Icon(LpIcons.infoCircle, contentDescription = null, tint = Lp.faint)
        }
        PickRow(
            icon = LpIcons.list,
            title = "Group servers",
            summary = "How the list is arranged",
            options = listOf(
                PickOption("role", "By what they do", LpIcons.server),
                PickOption("mine", "My own groups", LpIcons.folder),
            ),
            current = st.groupBy,
            onPick = remember(c, st) { { v: String ->
                c.updateSettings(st.copy(groupBy = v))
            } },
            true,
        )
        PickRow(
            icon = LpIcons.appearance,
            title = "Server colours",
            summary = "Whose colours a server wears",
            options = listOf(
                PickOption("server", "Each server's own", LpIcons.server),
                PickOption("app", "This app's", LpIcons.appearance),
            ),
            current = if (st.serverColours == "app") "app" else "server",
            onPick = remember(c, st) { { v: String ->
                c.updateSettings(st.copy(serverColours = v))
            } },
        )
    }

    // Size is offered on desktops only. Phones keep their stored scale untouched.
    if (desktop) LpCard {
        // A stored size not on this list ticks the smallest, so one box is always ticked.
        val sizes = listOf(1f, 1.25f, 1.5f, 1.75f, 2f)
        // The title shows the exact stored scale, cut down to a whole percent: 1.26 shows as
        // "126%".
        CardTitle(
            LpIcons.search, "Size", "${(st.uiScale * 100).toInt()}%",
        ) {
            Icon(LpIcons.infoCircle, contentDescription = null, tint = Lp.faint)
        }
        // Trace for the tick: 1.26 lies within 0.05 of 1.25, so 125% is ticked. 1.1 is near no
        // option, so 100% is ticked while the title still reads "110%".
        PickRow(
            icon = LpIcons.search,
            title = "Size of everything",
            summary = "Make everything bigger to read from further away",
            options = sizes.map {
                PickOption(
                    value = it,
                    label = "${(it * 100).toInt()}%",
                    icon = LpIcons.search,
                )
            },
            current = sizes.firstOrNull { s -> abs(st.uiScale - s) < 0.05f } ?: 1f,
            onPick = remember(c) { { f: Float -> c.setZoom(f) } },
            true,
        )
    }

    // Folded group for visual effects and the developer switches.
    OpenGroup(LpIcons.bolt, "Effects and developer") {
        PickRow(
            icon = LpIcons.appearance,
            title = "Background",
            summary = "Lines behind the app",
            options = listOf(
                PickOption("none", "None", LpIcons.x),
                PickOption("still", "Still", LpIcons.clock),
                PickOption("animated", "Animated", LpIcons.update),
            ),
            // Any stored value other than still or animated shows as none.
            current = when (st.background) {
                "still", "animated" -> st.background
                else -> "none"
            },
            onPick = remember(c, st) { { v: String ->
                c.updateSettings(st.copy(background = v))
            } },
        )
        // Opens the portal sheet, where `PortalCard` holds its own controls.
        NavRow(
            LpIcons.update, "Portal", "Colours, blend and speed",
            remember { { server = true } },
        )

        SwitchRow(
            icon = LpIcons.update,
            title = "Start-up animation",
            summary = "The short portal when the app opens",
            checked = st.startupAnimation,
            onChange = remember(c, st) { { v: Boolean ->
                c.updateSettings(st.copy(startupAnimation = v, portalChosen = true))
            } },
        )

        // Page inspection is offered on phones only.
        if (!desktop) {
            // The switch writes `inspectPages` like any other setting; what inspection allows is
            // left to the code that reads it.
            SwitchRow(
                icon = LpIcons.code,
                title = "Inspect in-app pages",
                summary = "For fixing problems: lets a computer paired by cable or Wi-Fi debugging look at the page",
                checked = st.inspectPages,
                onChange = remember(c, st) { { v: Boolean ->
                    c.updateSettings(st.copy(inspectPages = v))
                } },
            )
        }
        SwitchRow(
            icon = LpIcons.code,
            title = "Show companies not tried yet",
            summary = "For testing. They appear in the lists; expect rough edges",
            checked = st.previewProviders,
            onChange = remember(c) { { v: Boolean ->
                c.providers.setPreviews(v)
            } },
        )
    }

    // Sheets are composed after every card so they appear over the page.
    if (picking) {
        LpSheet(
            title = "Your own colour",
            subtitle = "Pick a colour instead of a theme",
            icon = LpIcons.appearance,
            onClose = { picking = false },
        ) { OwnColour(c) }
    }
    if (server) {
        LpSheet(
            title = "Portal",
            subtitle = "Colours, blend and speed",
            icon = LpIcons.update,
            onClose = { server = false },
        ) {
            // Inside the sheet the portal card is drawn with flat cards, through `LocalFlatCards`.
            CompositionLocalProvider(LocalFlatCards provides true) { PortalCard(c) }
        }
    }
}
