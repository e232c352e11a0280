/*
 * Compose screens and building blocks for the vault app, all driven by one shared VaultModel. Each
 * screen reads model fields to decide what to draw and calls model methods when the user taps or
 * types. Moving between screens always goes through m.go with a Screen value. AddServerScreen
 * draws one step of the connect flow, chosen by m.start, and ServerStatusCard draws one state of a
 * server, chosen by its Access value. Backup-copy status is worked out from the server's copyLine
 * by copyGood and CopyHeader. Text the user types lives in local remembered state, keyed so that
 * it starts empty again when it should.
 */
package org.zalvotix.vault.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.zalvotix.admin.ui.Btn
import org.zalvotix.admin.ui.ButtonRow
import org.zalvotix.admin.ui.CardTitle
import org.zalvotix.admin.ui.LoadingDot
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpField
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.PillButton
import org.zalvotix.admin.ui.PillStyle
import org.zalvotix.admin.ui.StatusCard
import org.zalvotix.admin.ui.Tone
import org.zalvotix.admin.ui.iconBoxFill
import org.zalvotix.vault.core.Access
import org.zalvotix.vault.core.CopyHealth
import org.zalvotix.vault.core.CopyTone

/** Unlock with a PIN, instead of the Keyring password. */
@Composable
fun PinScreen(m: VaultModel) {
    // Both fields start empty and stay remembered while this screen stays composed. The form
    // receives the state holders themselves rather than their strings, so it can both read and
    // write them.
    val pin = remember { mutableStateOf("") }
    val confirm = remember { mutableStateOf("") }
    VaultPage(
        "Unlock with a PIN",
        eyebrow = "A quicker way in",
        icon = LpIcons.Lock,
        onBack = { m.go(Screen.Settings) },
    ) {
        // pinOn alone picks the branch. When it is off, the set-up form is shown. When it is on,
        // the ask row and the button that turns the PIN off are shown.
        if (!m.pinOn) {
            StatusCard(
                Tone.PLAIN,
                "Unlock with a PIN is off",
                "Pick a PIN of at least 4 characters. Your Keyring password keeps working.",
                icon = LpIcons.Lock,
            )
            // PinScreenColumnContent returns content that is then invoked with the card's own
            // scope as its receiver, so it lays out as children of the card.
            VCard { PinScreenColumnContent(m, pin, confirm)(this) }
        } else {
            StatusCard(
                Tone.GOOD,
                "Unlock with a PIN is on",
                "Type your PIN instead of the Keyring password. The Keyring password always works too.",
                icon = LpIcons.Lock,
            )
            VCard {
                // The same pattern as the set-up form: the returned content is invoked inside this
                // card's scope.
                PinAskRowContent(m)(this)
                ButtonRow(listOf(Btn("Turn it off", LpIcons.x, PillStyle.OUTLINED) { m.turnOffPin() }))
            }
        }
        // The model's notice, when not null, appears under whichever branch was drawn.
        m.notice?.let { Note(it, LpIcons.Check, Lp.Green) }
    }
}

/** Connect a server. When [first] is true, [StartOptions] is shown above the form. */
@Composable
fun AddServerScreen(m: VaultModel, first: Boolean) {
    // Refetch the ready links whenever the window regains focus.
    val focused = androidx.compose.ui.platform.LocalWindowInfo.current.isWindowFocused
    // The effect restarts each time focus flips. It refreshes only on the change to focused;
    // losing focus starts it with nothing to do.
    LaunchedEffect(focused) { if (focused) m.refreshLinks() }
    // Keyed on Unit, so one loop runs for as long as this screen is composed; leaving the screen
    // cancels the coroutine and ends the otherwise endless loop. For example, if inline is true at
    // the 8-second tick, that refresh is skipped and the next try comes at 12 seconds.
    LaunchedEffect(Unit) {
        // Also poll every four seconds after a first wait, skipping the
        // refresh while the model is inline.
        kotlinx.coroutines.delay(4_000)
        while (true) {
            if (!m.inline) m.refreshLinks()
            kotlinx.coroutines.delay(4_000)
        }
    }
    // Back goes to wherever the model says is previous, not to a fixed screen.
    VaultPage(
        "Add your server",
        icon = LpIcons.Server,
        onBack = { m.back() },
    ) {
        // m.start is the current step of connecting a server. Each branch below draws exactly one
        // step, and the model moves start forward.
        when (m.start) {
            Start.Form -> {
                // The start options show only when this screen was opened as the first server
                // added.
                if (first) StartOptions(m)
                // Ready links are offered first unless more options were asked for.
                if (m.linkReady.isNotEmpty() && !m.moreOptions) ReadyServers(m)
                else StartForm(m)
            }
            // No buttons are shown while connecting. The screen changes only when the model sets
            // start to another step.
            Start.Connecting ->
                VCard { Row(verticalAlignment = Alignment.CenterVertically) {
                    // Both the spinner size and the gap after it are 0.8 of S.
                    CircularProgressIndicator(Modifier.size((S * 0.8f).dp), strokeWidth = 2.dp)
                    Spacer(Modifier.width((S * 0.8f).dp))
                    Text("Finding the server...")
                } }
            Start.Found -> {
                // Kept only while the Found branch stays composed. Leaving this step and coming
                // back starts the field empty.
                var main by remember { mutableStateOf("") }
                // The name the user gave, else the host of the address.
                val name = m.formName.ifBlank { VaultModel.hostOf(m.formAddress) }
                // When the vault can be opened through the keyring, no password field is shown.
                // "Open it" only sets typeVaultPassword; it does not open anything by itself.
                if (m.foundLeadsWithKeyring) {
                    StatusCard(
                        Tone.GOOD,
                        "$name already has a vault",
                        "It was made on another of your devices. Bring your Keyring here and it opens by itself.",
                        icon = LpIcons.Shield,
                    )
                    // The heading is passed, with null for the second argument, so the options
                    // appear under this title instead of their default one.
                    StartOptions(m, "Bring your Keyring here", null)
                    VCard {
                        PrimaryButton("Open it", { m.typeVaultPassword = true })
                    }
                } else StatusCard(
                    Tone.GOOD,
                    "$name already has a vault",
                    "Type $name vault password once. LibreVault keeps it from then on.",
                    icon = LpIcons.Shield,
                ) {
                    // The keyboard action and the disabled button both keep an empty password from
                    // reaching serverPassword from this form.
                    KeyField(main, "$name vault password", { main = it }) {
                        if (main.isNotEmpty()) m.serverPassword(main, false)
                    }
                    Spacer(Modifier.height((S * 0.6f).dp))
                    PrimaryButton("Open $name", { m.serverPassword(main, false) }, enabled = main.isNotEmpty())
                }
                // Shown only on the password path, when no keyring exists yet, to say what comes
                // after this step.
                if (m.keyring == null && !m.foundLeadsWithKeyring)
                    Note("Next: your Keyring password.", LpIcons.Key)
            }
            // Like Connecting, this step has no actions and waits for the model to change start.
            Start.Creating ->
                VCard { Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(Modifier.size((S * 0.8f).dp), strokeWidth = 2.dp)
                    Spacer(Modifier.width((S * 0.8f).dp))
                    Text("Making this server's vault")
                } }
            Start.MainPassword -> {
                // The KeyEntry is remembered only while this step is shown. Its valid flag gates
                // Continue, and only its first value, a, is passed to mainPassword.
                val entry = remember { KeyEntry() }
                VCard {
                    KeyFields(entry)
                    Text("At least 12 characters. The vault and the Keyring both open with it.",
                        style = MaterialTheme.typography.labelSmall)
                    PrimaryButton("Continue", { m.mainPassword(entry.a) }, enabled = entry.valid)
                }
                // When the name field is blank, the note says "this server" instead.
                if (m.pendingCreate)
                    Note("Next: LibreVault makes ${m.formName.ifBlank { "this server" }}'s vault with a strong password of its own",
                        icon = LpIcons.Sparkle, tone = Lp.Green)
                Warn("Each server's vault password is kept in the LibreVault Keyring. Save a copy makes a Server passwords sheet, for if every device is lost.")
            }
            // These six restore and join steps all share RestoreSteps, which receives only the
            // model and no step value.
            Start.RestoreLink, Start.RestoreMain,
            Start.JoinForm, Start.JoinWaiting, Start.JoinMain, Start.ServerMain ->
                RestoreSteps(m)
            Start.NotInvited -> {
                StatusCard(Tone.WARN, "Ask ZalvoTix to invite you",
                    "Only invited people can make a vault here.") {
                    // RetryNote emits into the card's scope, so its content is laid out inside the
                    // warning card.
                    RetryNote(m).emit(this)
                }
            }
            Start.Unreachable -> {
                // With more than one address tried, they are listed. For example, tried addresses
                // [a, b] give "Tried a, b. Check the address…". With one or none, only the general
                // advice is shown.
                StatusCard(Tone.WARN, "Can't reach the server",
                    if (m.triedAddresses.size > 1)
                        "Tried ${m.triedAddresses.joinToString(", ")}. Check the address and that it is on."
                    else "Check the address and that it is on.") {
                    // connect is called again with whatever the form currently holds.
                    PrimaryButton("Try again", { m.connect() })
                }
            }
        }
    }
}

/**
 * A green banner leading to keyring set-up. A tap anywhere on the row and a tap on its pill both
 * go to Screen.SetUpKeyring.
 */
@Composable
internal fun KeyringBanner(m: VaultModel) {
    // The modifier order matters. The fill is drawn first, and clickable comes before padding, so
    // the tappable area covers the padded edges as well as the content.
    Row(
        Modifier
            .fillMaxWidth()
            .iconBoxFill(Lp.green, RoundedCornerShape(16.dp))
            .clickable { m.go(Screen.SetUpKeyring) }
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ProductIcon("librevault", 30.dp)
        Spacer(Modifier.width(12.dp))
        // The text column takes all leftover width, so the icon and the pill keep their size. Each
        // text wraps to at most two lines.
        Column(Modifier.weight(1f)) {
            Text("Set up your Keyring", color = Lp.strong, maxLines = 2,
                style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold))
            Text("Save every server's vault password in one place", color = Lp.faint, maxLines = 2, style = MaterialTheme.typography.bodySmall)
        }
        Spacer(Modifier.width(8.dp))
        PillButton("Set up", null, { m.go(Screen.SetUpKeyring) }, Modifier, PillStyle.POSITIVE, compact = true)
    }
}

/** Screen on which the keyring is set up. */
@Composable
fun SetUpKeyringScreen(m: VaultModel) {
    // Back from this screen always returns to Home.
    VaultPage("Set up your Keyring", null, LpIcons.key, { m.go(Screen.Home) }) {
        val keyA = remember { KeyEntry() }
        // The set-up content is built around the remembered KeyEntry and the model, then invoked
        // in the card's scope.
        VCard { with(SetUpKeyringContent(keyA, m)) { invoke() } }
        // The note appears only when vaults are made automatically and at least one linked server
        // exists.
        if (m.autoVaults && m.linkServers.isNotEmpty()) {
            Note(
                "Next: each of your servers gets its vault by itself",
                LpIcons.sparkle, Lp.green,
            )
        }
    }
}

/** One strip per linked server that is ready, showing where its vault stands. */
@Composable
internal fun WaitingServers(m: VaultModel) {
    for (s in m.linkReady) {
        // start is reset to Form before navigating, so the add-server screen opens on its form
        // step. AddServer(false) hides the start options, and useLinkServer then fills the form
        // from this server.
        val path = { m.start = Start.Form; m.go(Screen.AddServer(false)); m.useLinkServer(s) }
        when {
            // The cases are checked in order, so a recorded problem wins over any found state. Try
            // again removes the problem first, so on the next composition the strip falls back to
            // what was found.
            m.autoProblem[s.id] != null -> ServerStrip(
                m.linkTitle(s), m.autoProblem[s.id]!!, Lp.amber, "Try again",
                {
                    m.autoProblem.remove(s.id)
                    path()
                },
            )

            // A found vault with a forgot line for this very server shows that line as plain
            // information, with no action.
            m.linkFound[s.id] == Found.VAULT && m.forgotLine != null && s.serverId == m.forgotServer ->
                ServerStrip(m.linkTitle(s), m.forgotLine!!, Lp.cyan, null, null)

            m.linkFound[s.id] == Found.VAULT -> ServerStrip(
                m.linkTitle(s), "Has a vault: type ${s.name} vault password", Lp.amber, "Open", path,
            )

            // With automatic vaults on, a server with no vault shows progress instead of offering
            // "Make it".
            m.linkFound[s.id] == Found.NONE && m.autoVaults ->
                ServerStrip(m.linkTitle(s), "Making its vault…", Lp.cyan, null, null)

            m.linkFound[s.id] == Found.NONE -> ServerStrip(m.linkTitle(s), "No vault yet", Lp.cyan, "Make it", path)

            else -> ServerStrip(m.linkTitle(s), "Can't reach it yet (is LibreVPN on?)", Lp.faint, null, null)
        }
    }
}

/**
 * A picture of a switch in its on position, used only as an illustration: nothing in it reacts to
 * taps.
 */
@Composable
private fun ToggleIllustration(s: String) {
    Row(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
            .background(Lp.cyan.copy(alpha = 0.10f))
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The label takes all width the switch does not use.
        Text(s, Modifier.weight(1f), Lp.ink, fontSize = 14.sp)
        // The track is 40 by 22 with a corner radius of 11, half its height, so both ends are
        // round. The 16-dp knob with 3 dp of end padding leaves (22 − 16) / 2 = 3 dp above and
        // below it, matching the gap at its end.
        Box(
            Modifier.width(40.dp).height(22.dp).clip(RoundedCornerShape(11.dp))
                .background(Lp.green),
        ) {
            // Knob drawn in the "on" position
            Box(Modifier.align(Alignment.CenterEnd).padding(end = 3.dp).size(16.dp).clip(CircleShape).background(Color.White))
        }
    }
}

/** Gear button in the header that opens the settings page. */
@Composable
internal fun SettingsButton(model: VaultModel) {
    // The header button always opens Screen.Settings.
    org.zalvotix.vault.ui.HeaderIconButton(LpIcons.gear, "Settings") { model.go(Screen.Settings) }
}

/** The settings page shown while the vault is locked or not yet set up. */
@Composable
internal fun ClosedSettings(model: VaultModel) {
    // Back goes through closeSettings, not straight to a screen.
    VaultPage(title = "Settings", kicker = "This app", icon = LpIcons.gear, onBack = { model.closeSettings() }) {
        UpdateSettingsCard()
        // The note depends only on whether a connector file exists: unlock when one does, finish
        // set-up when none does.
        AboutCard(if (model.hasConnectorFile) "Unlock to change everything else." else "More settings appear once your vault is set up.")
    }
}

/**
 * Shows fixed app information. The note line, with a lock icon, appears only when a note is given.
 */
@Composable
internal fun AboutCard(note: String? = null) {
    VCard {
        CardTitle(LpIcons.infoCircle, "About", null)
        Row1(icon = LpIcons.infoCircle, iconTint = Lp.cyan, title = "LibreVault 0.1.78", subtitle = "Free software, GNU AGPL v3 or later")
        note?.let { Note(it, LpIcons.lock) }
    }
}

@Composable
fun AutoLockScreen(m: VaultModel) {
    // Whether the minutes menu is open. The card content reads and writes it.
    val menu = remember { mutableStateOf(false) }
    VaultPage("Auto-lock", "Locks itself when unused", LpIcons.clock, { m.go(Screen.Settings) }) {
        // Zero minutes means the app never locks on a timer. Any other value goes through
        // AutoLock.words and is lowercased into the title.
        val minutes = m.autoLockMinutes
        StatusCard(
            Tone.GOOD,
            if (minutes == 0) "Stays unlocked until LibreVault closes or the computer restarts"
            else "Locks after ${AutoLock.words(minutes).lowercase()} of no use",
            "The ZalvoTix app asking for something does not count as use.",
            LpIcons.lock,
        )
        VCard { AutoLockCardContent(menu, m)(this) }
    }
}

/** One status row on a tinted card: an icon, a title and an optional caption. The optional
 *  end slot rides inline with the title, or on its own full-width line when
 *  [extraFullWidth] is set. */
@Composable
fun StatusRow(
    color: Color,
    icon: ImageVector,
    title: String,
    subtitle: String?,
    loading: Boolean = false,
    extraFullWidth: Boolean = false,
    extra: (@Composable (Modifier) -> Unit)? = null,
) {
    // The main row and an optional full-width slot are stacked with 8 dp between them. The fill
    // tint and the icon tint are the same color.
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .iconBoxFill(color, RoundedCornerShape(16.dp))
                .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, null, Modifier.size(22.dp), tint = color)
            Spacer(Modifier.width(12.dp))
            // The text column takes the leftover width, so the loading dot and the inline slot
            // stay at the end.
            Column(modifier = Modifier.weight(1f)) {
                Text(title, color = Lp.strong, style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold))
                if (subtitle != null) Text(subtitle, color = Lp.faint, style = MaterialTheme.typography.bodySmall)
            }
            if (loading) {
                Spacer(Modifier.width(8.dp))
                LoadingDot()
            }
            // For a non-null extra, exactly one of the two calls runs. Inline, it gets a plain
            // Modifier; in full width, it gets fillMaxWidth.
            if (extra != null && !extraFullWidth) {
                Spacer(Modifier.width(8.dp))
                extra(Modifier)
            }
        }
        if (extra != null && extraFullWidth) extra(Modifier.fillMaxWidth())
    }
}

// One server's status: what it needs typed, why it cannot be opened, or how its copy is doing.
@Composable
fun ServerStatusCard(m: VaultModel, v: ServerView) {
    // Access is read once so that every smart cast below sees the same value.
    val access = v.access
    // Typed text starts empty again for another server or after a refused attempt.
    var pw by remember(v.conn.id, (access as? Access.NeedsPassword)?.attempts) { mutableStateOf("") }
    // The code field empties when the server changes or when the wrong count changes. The key is
    // null whenever access is not NeedsCode, so changing to or from that state also resets it.
    var code by remember(v.conn.id, (access as? Access.NeedsCode)?.wrong) { mutableStateOf("") }

                            // The spinner row shows only while loading with no access known yet.
                            // Once access is known, loading alone no longer hides the status.
                            if (v.loading && access == null) {
                                StatusRow(
                                    Lp.cyan, LpIcons.server, "Opening your vault on ${v.name}…", null,
                                    true
                                )
                            } else {
                                // Each blocking state has its own card. The else branch covers
                                // Opened, Fixed, null and any other value.
                                when (access) {
                                    is Access.NeedsPassword -> {
                                        // The warning text is chosen in order: a copy note from
                                        // onCopy comes first, then "That wasn't it." once attempts
                                        // is above 0, else the saved password was refused at 0
                                        // attempts. Open stays disabled while the field is empty,
                                        // and spin wraps the button so it shows "Opening…".
                                        StatusCard(
                                            tone = Tone.WARN, title = "Type vault password", line = null,
                                            icon = LpIcons.key,
                                            content = {
                                                Warn(access.onCopy?.let(CopyText::copyBehind)
                                                    ?: if (access.attempts > 0) "That wasn't it."
                                                       else "The saved password was refused.")
                                                LpField("Vault password", pw, { pw = it }, obscure = true)
                                                access.help?.let { Warn(it) }
                                                ButtonRow(
                                                    listOf(spin(Btn("Open", LpIcons.unlock, PillStyle.POSITIVE,
                                                        enabled = pw.isNotEmpty(),
                                                        onClick = { m.typePassword(v, pw) }),
                                                        m, "Opening…"))
                                                )
                                            }
                                        )
                                    }

                                    is Access.NeedsCode -> {
                                        // The field is filtered as it is typed. For example, "12a
                                        // 34" becomes "12 34", and only the first 12 characters
                                        // that remain are kept. Open needs non-blank text and
                                        // access.totp both true.
                                        StatusCard(
                                            tone = Tone.WARN, title = "Type the code", line = null,
                                            icon = LpIcons.key,
                                            content = {
                                                Warn(CopyText.codeAsk(access.wrong, access.totp))
                                                // Only digits and spaces, at most 12 characters.
                                                TidyField("Code", code, { code = it },
                                                    format = { t -> t.filter { it.isDigit() || it == ' ' }.take(12) })
                                                ButtonRow(
                                                    listOf(spin(Btn("Open", LpIcons.unlock, PillStyle.POSITIVE,
                                                        enabled = code.isNotBlank() && access.totp,
                                                        onClick = { m.typeCode(v, code) }),
                                                        m, "Opening…"))
                                                )
                                            }
                                        )
                                    }

                                    is Access.NoPlace -> NoPlaceCard(m, v)

                                    is Access.WaitingForAccount -> if (m.beingMade(v)) StatusCard(
                                        tone = Tone.PLAIN, title = "${v.name} is being made",
                                        line = "This happens by itself in a moment. Nothing needs typing.",
                                        icon = LpIcons.clock,
                                        content = {}
                                    ) else StatusCard(
                                        tone = Tone.PLAIN,
                                        title = "Waiting for ${v.name} to say which vault account is yours",
                                        line = "This happens by itself once the ZalvoTix app has asked the server. Nothing needs typing.",
                                        icon = LpIcons.clock,
                                        content = {
                                            ButtonRow(listOf(Btn("I know the vault password", LpIcons.key,
                                                PillStyle.OUTLINED, enabled = true,
                                                onClick = { m.typeInstead(v) })))
                                        }
                                    )

                                    is Access.Unreachable -> StatusCard(
                                        tone = Tone.WARN, title = "Can't reach this server",
                                        line = "No offline copy yet. It tries again by itself."
                                    )

                                    is Access.NotInvited -> StatusCard(
                                        tone = Tone.WARN, title = "Ask ZalvoTix to invite you",
                                        line = "Only invited people can make a vault here."
                                    )

                                    is Access.Problem -> StatusCard(
                                        tone = Tone.BAD, title = "The server refused",
                                        line = access.message
                                    )

                                    else -> if (v.viaCopy != null || v.offline) {
                                        // Shown from an offline copy rather than the server.
                                        val sh = CopyText.downRow(v.name, v.viaCopy, v.viaCopyAt,
                                            System.currentTimeMillis())
                                        // The row turns amber when downRow marks the copy as old,
                                        // and cyan otherwise.
                                        StatusRow(if (sh.old) Lp.amber else Lp.cyan,
                                            LpIcons.cloud,
                                            sh.title, sh.line)
                                    } else if (v.backLine != null &&
                                        System.currentTimeMillis() - v.backAt < 60_000) {
                                        // A line about what was just done, shown for one minute.
                                        StatusRow(Lp.green, LpIcons.check, v.backLine!!, null)
                                    } else if (access is Access.Fixed) {
                                        // Fixed carries its own message, shown above "The vault is
                                        // open."
                                        StatusRow(Lp.green, LpIcons.check, access.message,
                                            "The vault is open.")
                                    } else if (v.waiting > 0) {
                                        // While changes are waiting to be sent, the row shows the
                                        // count and a loading dot. This comes before any copy
                                        // status.
                                        StatusRow(Lp.cyan, LpIcons.clock,
                                            "Saving", "${plural(v.waiting, "change")} will go up by themselves.",
                                            true)
                                    } else if (copyGood(v) && v.copyLine!!.health == CopyHealth.CATCHING_UP) {
                                        // copyGood already requires copyLine to be non-null, so
                                        // the not-null assertion holds here and in the next
                                        // branch.
                                        StatusRow(Lp.green, LpIcons.check, "Up to date",
                                            "Refreshed just now · Copying to ${copyName(m, v)}…" +
                                                keptWords(m, v),
                                            true)
                                    } else if (copyGood(v)) {
                                        StatusRow(Lp.green, LpIcons.check, "Up to date",
                                            CopyText.keptLine(copyName(m, v).orEmpty(), System.currentTimeMillis(),
                                                v.copyLine!!.fetchedAt) + keptWords(m, v))
                                    } else if (v.conn.vaultCopy != null && access is Access.Opened) {
                                        // An opened vault with a copy that did not pass copyGood
                                        // gets the detailed copy status.
                                        CopyHeader(m, v)
                                    } else if (v.conn.vaultCopy == null && v.copyOffer == "possible") {
                                        // No copy yet; offer to keep one unless that is already under way.
                                        StatusRow(Lp.green, LpIcons.check,
                                            "Up to date", "No backup copy yet", v.copyBusy,
                                            extra = { mod ->
                                                if (!v.copyBusy) PillButton("Keep a copy", LpIcons.cloud,
                                                    { m.keepCopy(v) }, mod, PillStyle.POSITIVE, false, true)
                                            })
                                    } else {
                                        // The fallback for every remaining case, such as an opened
                                        // vault with no copy and no offer.
                                        StatusRow(Lp.green, LpIcons.check,
                                            "Up to date",
                                            "Refreshed just now${keptWords(m, v)}")
                                    }
                                }
                            }

                            // Drawn after the status in every state, including loading.
                            KeptProblem(m, v)
}

/**
 * Status row describing the state of the vault's backup copy, with a
 * "Set up again" or "Try again" action where one applies.
 */
@Composable
private fun CopyHeader(model: VaultModel, v: ServerView) {
    val copy = v.copyLine
    copyName(model, v)
    // With no chip to show, the copy reports up to date and the function returns before anything
    // else is drawn.
    if (!CopyText.showChip(copy)) {
        // No chip to show: report the copy as up to date.
        StatusRow(
            color = Lp.green, icon = LpIcons.check,
            title = "Up to date", subtitle = "Refreshed just now" + keptWords(model, v),
        )
        return
    }
    val line = copy!!
    // Each tone maps to a color. GREY and any other tone use the muted color.
    val tone = when (line.tone) {
        CopyTone.GREEN -> Lp.green
        CopyTone.AMBER -> Lp.amber
        CopyTone.ORANGE -> Lp.orange
        else -> Lp.muted
    }
    // "Set up again" is offered only for a wrong certificate.
    val needsSetUpAgain = line.health == CopyHealth.WRONG_CERTIFICATE
    StatusRow(
        color = tone,
        icon = if (line.tone == CopyTone.GREEN) LpIcons.check else LpIcons.cloud,
        title = when (line.health) {
            CopyHealth.GOOD, CopyHealth.CATCHING_UP -> "Up to date"
            CopyHealth.BEHIND -> "Backup copy a little behind"
            CopyHealth.STALE -> "Backup copy out of date"
            CopyHealth.FAILING -> "Backup copy isn't updating"
            CopyHealth.OLDER_REFUSED -> "Backup copy kept a newer version"
            // vpnUp is compared with false, so an unknown (null) answer gives the general "Can't
            // check" title.
            CopyHealth.UNREACHABLE ->
                if (model.vpnUp(v) == false) "Turn on LibreVPN for the backup copy"
                else "Can't check the backup copy"
            CopyHealth.WRONG_CERTIFICATE -> "Backup copy needs setting up again"
            CopyHealth.REFUSED -> "Backup copy isn't running"
            else -> "Backup copy not checked"
        },
        subtitle = v.copyMessage,
        extra = {
            when {
                // The wrong-certificate case is tested first, so it offers "Set up again" even
                // when the tone is amber or grey. Both buttons are disabled while copyBusy. Try
                // again clears the stored copyLine before calling checkCopy.
                needsSetUpAgain -> PillButton(
                    "Set up again", LpIcons.refresh,
                    { model.setCopyUpAgain(v) }, it, PillStyle.POSITIVE, !v.copyBusy, true,
                )
                // Retry is offered only for the AMBER and GREY tones.
                line.tone == CopyTone.AMBER || line.tone == CopyTone.GREY ->
                    PillButton(
                        "Try again", LpIcons.refresh,
                        { v.copyLine = null; model.checkCopy(v) },
                        it, PillStyle.PRIMARY, !v.copyBusy, true,
                    )
            }
        },
    )
}

/**
 * Whether the backup copy reports GOOD or CATCHING_UP while the vault is open,
 * loaded, reached directly, online, idle and free of copy messages.
 */
fun copyGood(v: ServerView): Boolean {
    // Each check returns false on the first failure. For example, an opened vault with a GOOD copy
    // line but one waiting change fails at the offline/waiting/message check.
    if (v.access !is Access.Opened) return false
    if (v.conn.vaultCopy == null) return false
    val line = v.copyLine
    // A null line has null health, which is neither GOOD nor CATCHING_UP, so a missing line also
    // returns false.
    if (line?.health != CopyHealth.GOOD && line?.health != CopyHealth.CATCHING_UP) return false
    if (v.loading && v.access == null) return false
    if (v.viaCopy != null) return false
    if (v.offline || v.waiting != 0 || v.copyMessage != null) return false
    return true
}

/** The backup copy's own name when it has a non-blank one, else the model's backup label. */
private fun copyName(model: VaultModel, v: ServerView): String? {
    // A blank name such as "  " becomes null through takeIf, so the model's label is used. The
    // result can still be null when backupLabel is null.
    val name = v.conn.vaultCopy?.backupName?.takeIf { it.isNotBlank() } ?: model.backupLabel
    return name
}

@Composable
fun ServerScreen(m: VaultModel, v: ServerView) {
    // These flags for the menu, dialogs and pickers are owned here and passed to the header, the
    // selection bar and the content, which open and close them.
    val menu = remember { mutableStateOf(false) }
    val confirmStop = remember { mutableStateOf(false) }
    val wipe = remember { mutableStateOf(false) }
    val askDelete = remember { mutableStateOf(false) }
    val moveSel = remember { mutableStateOf(false) }
    val newFolderSel = remember { mutableStateOf(false) }
    // Keyed on the connection id, so switching servers resets it to Preview.devices.
    val showDevices = remember(v.conn.id) { mutableStateOf(Preview.devices) }
    // Runs again when v changes and when the screen leaves composition. The helper supplies the
    // dispose step that ends selection on the server.
    DisposableEffect(v) { EndSelectOnDispose(m, v) }

    // Opened or Fixed decides between the items and the "isn't open" message.
    val usable = v.access is Access.Opened || v.access is Access.Fixed
    val kept = v.conn.vaultCopy
    // Bumped to ask the page to open its search; reset when the server changes.
    val searchAsk = remember(v.conn.id) { mutableStateOf(0) }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Widths under 560 dp count as narrow, the same width used as the page's maximum.
        val narrow = maxWidth < 560.dp
        VaultPage(
            title = v.name,
            subtitle = when {
                // While selecting, the subtitle shows the selection count. Otherwise it shows the
                // model's name tag, or "Your vault" when that is null.
                v.selecting -> "${v.selected.size} selected"
                else -> m.nameTag(v) ?: "Your vault"
            },
            icon = LpIcons.server,
            onBack = { m.go(Screen.Home) },
            actions = { ServerScreenRowContent(usable, v, m, narrow, searchAsk, showDevices, kept, menu, wipe, confirmStop)(this) },
            maxWidth = 560.dp,
            selection = { if (v.selecting) ServerSelectBarContent(m, v, askDelete, moveSel)() },
        ) {
            // The page body is built from the same shared flags and invoked in the page's scope.
            with(ServerScreenContent(v, m, usable, wipe, searchAsk, showDevices, askDelete, moveSel, newFolderSel, confirmStop)) { invoke() }
        }
    }
}
