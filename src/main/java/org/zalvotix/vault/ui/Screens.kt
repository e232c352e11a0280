/*
 * Compose screens for a vault app, all driven by one VaultModel: the locked screen with PIN,
 * password, recovery and rebuild cards; the home page, which is either a setup flow or the list of
 * servers; the start form and lists of linked servers; status text and chips worked out from each
 * server's access state; the autofill dialogs; the settings pages; and the password-change and
 * join-account pages. Every screen reads model fields while composing and calls model methods on
 * user actions, and navigation goes through model.go with a Screen value. Forwarded turns a getter
 * and setter pair into a MutableState, so shared card content classes can write back into
 * screen-local state or callbacks. Several screens keep LaunchedEffect loops that poll platform
 * settings every one or two seconds while they stay in composition.
 */
package org.zalvotix.vault.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.zalvotix.admin.ui.LoadingChip
import org.zalvotix.admin.ui.Btn
import org.zalvotix.admin.ui.ButtonRow
import org.zalvotix.admin.ui.CardTitle
import org.zalvotix.admin.ui.ConfirmDialog
import org.zalvotix.admin.ui.EntryBox
import org.zalvotix.admin.ui.LibreAdminTheme
import org.zalvotix.admin.ui.LoadingDot
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpDialog
import org.zalvotix.admin.ui.LpField
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.MetaChip
import org.zalvotix.admin.ui.NebulaBackground
import org.zalvotix.admin.ui.StepPalette
import org.zalvotix.admin.ui.PillButton
import org.zalvotix.admin.ui.PillStyle
import org.zalvotix.admin.ui.StatusCard
import org.zalvotix.admin.ui.Tone
import org.zalvotix.admin.ui.StepType
import org.zalvotix.admin.ui.iconBoxFill
import org.zalvotix.admin.vpn.VaultLinkServer
import org.zalvotix.vault.core.Access
import org.zalvotix.vault.core.Kept

const val APP_VERSION = "0.1.78"

@Composable
fun VaultApp(m: VaultModel) {
    // The theme wraps the background, which wraps the content, so both the background and the app
    // content read the theme's values.
    LibreAdminTheme { NebulaBackground { VaultAppContent(m) } }
}

@Composable
fun LockedScreen(m: VaultModel) {
    // Each remember below is scoped to this composable, so all of these values reset once the
    // locked screen leaves composition.
    var main by remember { mutableStateOf("") }
    var rebuilding by remember { mutableStateOf(false) }
    var recovering by remember { mutableStateOf(false) }
    var usePassword by remember { mutableStateOf(false) }
    // The password choice is remembered here, not inside the rebuild card, so what was typed
    // survives recompositions while the card is shown.
    val pw = remember { PwChoice() }
    VaultPage("LibreVault", "Your vault is locked", LpIcons.lock, null, { SettingsButton(m) }) {
        VaultUpdateStrip()
        // Branch order matters: when recovering and rebuilding are both set, recovery wins and the
        // rebuild card is not composed.
        when {
            // Leaving recovery also clears lockedError, so an error from the recovery flow is not
            // shown again on the unlock cards.
            recovering -> RecoverCard(m, {
                recovering = false
                m.lockedError = null
            })
            // The content sees rebuilding as true through a getter that always returns true;
            // writing false through it sets rebuilding back and returns to the unlock cards.
            rebuilding -> VCard { choiceCardContent(pw, m) { rebuilding = it } }
            else -> {
                // The notice is copied into a local so the null check smart-casts; a property read
                // could otherwise change between the check and the use.
                val lockedNotice = m.lockedNotice
                if (lockedNotice != null) Note(lockedNotice, LpIcons.lock, adaptive = true)
                val reason = m.unlockReason
                // The reason note is adaptive only when no locked notice is shown above it, so at
                // most one of the two notes is ever adaptive.
                if (reason != null) Note(reason, LpIcons.infoCircle, adaptive = m.lockedNotice == null)
                // The PIN card is shown unless the user switched to the password.
                val pinOn = m.pinOn
                // When the PIN is on, the PIN card replaces the password card; usePassword only
                // flips back on a new composition of this screen, because nothing here sets it to
                // false.
                if (pinOn && !usePassword) {
                    PinCard(m) {
                        // The PIN error is cleared before switching, so it does not appear under
                        // the password card.
                        m.lockedError = null
                        usePassword = true
                    }
                } else {
                    // Each value typed on the password card is passed up through onNam to the main
                    // state above.
                    VCard { mainCardContent(m, onNam = { main = it }) }
                }
                // The recovery card shows in every non-recovery, non-rebuild case, under whichever
                // unlock card is chosen.
                VCard { recoverCardContent(m, onRecover = { recovering = true }) }
                // The rebuild card is offered only when the connector is damaged.
                if (m.connectorDamaged) VCard { rebuildCardContent { rebuilding = it } }
            }
        }
    }
}

@Composable
fun PinCard(m: VaultModel, usePassword: () -> Unit) {
    // The PIN lives only in this card's state and is not stored on the model.
    var pin by remember { mutableStateOf("") }
    VCard {
        CardTitle(LpIcons.lock, "Unlock with your PIN", null)
        val focus = remember { FocusRequester() }
        // The effect is keyed on m.focusUnlock, so each change of that value restarts it and asks
        // for focus on the PIN field again.
        LaunchedEffect(m.focusUnlock) { focusUnlockEffect(focus) }
        // The key handler reads and writes the same pin state as the field, through a Forwarded
        // state, so a key it handles can change or submit the PIN.
        LpField("", pin, { pin = it },
            Modifier.focusRequester(focus).onPreviewKeyEvent(pinKeyHandler(m, { pin }, { pin = it })),
            secret = true, placeholder = "PIN", leading = LpIcons.key)
        m.lockedError?.let { Warn(it) }
        ButtonRow(listOf(
            spin(Btn("Open my vault", LpIcons.unlock, PillStyle.POSITIVE, enabled = pin.isNotEmpty()) {
                // unlockWithPin receives the PIN before the field is cleared, so the typed value
                // does not stay in composition state after the attempt.
                m.unlockWithPin(pin); pin = ""
            }, m, "Opening…")
        ))
        // The row's click runs the caller's usePassword callback, which switches the locked screen
        // to the password card.
        Row1(LpIcons.key, Lp.Cyan, "Use my Keyring password instead", null, true, usePassword)
    }
}

/** Home: the start page until a Keyring is open, then the servers and what is left to set up. */
@Composable
fun HomeScreen(model: VaultModel) {
    // With no Keyring open, the home page is the setup flow and none of the server content below
    // is composed.
    if (model.keyring == null) return SetUpHome(model)
    VaultPage("LibreVault", "Your vault", LpIcons.lock, null, actions = { SettingsButton(model) }) {
        VaultUpdateStrip()
        RecoveryStrip(model)
        // The password offer sits above the servers and appears only while the model sets
        // passOffer.
        if (model.passOffer) PasswordOffer(model)
        // The offer checkJoin makes for a server still in its placeholder account opens that server's join page.
        model.joinPrompt?.let { p ->
            VCard { Row1(LpIcons.key, Lp.cyan, "Move ${p.serverName} into your own account", p.email, true, { model.go(Screen.JoinAccount(p.serverId)) }) }
        }
        WaitingServers(model)
        // ServersCardContent is built anew on each composition and its Content is run with the
        // card's ColumnScope as receiver.
        VCard { with(ServersCardContent(model)) { Content() } }
    }
}

/** A state whose reads and writes go to [get] and [set]. */
private class Forwarded<T>(private val get: () -> T, private val set: (T) -> Unit) : MutableState<T> {
    /**
     * Forwarded holds no snapshot state of its own, so Compose tracks reads only through whatever
     * state the getter reads, and a getter that returns a constant never triggers recomposition.
     */
    override var value: T
        get() = get()
        set(v) = set(v)
    /**
     * component1 and component2 let the state be split as val (v, set) = state, like other
     * MutableState values.
     */
    override fun component1(): T = value
    /**
     * component2 hands back the setter lambda itself, so calling it is the same as writing value.
     */
    override fun component2(): (T) -> Unit = set
}

/**
 * Reads of the forwarded state always return true, because this content is only composed while
 * rebuilding; writes go straight to setRebuilding.
 */
@Composable
private fun ColumnScope.choiceCardContent(pw: PwChoice, m: VaultModel, setRebuilding: (Boolean) -> Unit) =
    LockedScreenCardContent(pw, m, Forwarded({ true }, setRebuilding))

@Composable
private fun ColumnScope.mainCardContent(m: VaultModel, onNam: (String) -> Unit) {
    // The typed password is held here and mirrored to onNam on each write, so the card content and
    // the caller see the same text.
    val main = remember { mutableStateOf("") }
    with(LockedUnlockContent(m, Forwarded({ main.value }, { main.value = it; onNam(it) }))) { Content() }
}

@Composable
private fun ColumnScope.recoverCardContent(m: VaultModel, onRecover: () -> Unit) =
    with(LockedRecoveryContent(m, Forwarded({ false }, { if (it) onRecover() }))) { Content() }

@Composable
private fun ColumnScope.rebuildCardContent(setRebuilding: (Boolean) -> Unit) =
    with(LockedRebuildContent(Forwarded({ false }, setRebuilding))) { Content() }

/**
 * PinCardFocusTask decides when focus is requested; this suspend function only runs it inside
 * PinCard's effect.
 */
private suspend fun focusUnlockEffect(focus: FocusRequester) = PinCardFocusTask(focus).requestLater()

/**
 * PinKeyHandler is returned directly as the key-event function, so it gets its state as a
 * Forwarded wrapper around PinCard's pin.
 */
private fun pinKeyHandler(m: VaultModel, get: () -> String, set: (String) -> Unit): (KeyEvent) -> Boolean =
    PinKeyHandler(m, Forwarded(get, set))

/** The button turns and shows [label] while the model is busy. */
fun spin(b: Btn, m: VaultModel, label: String): Btn = b.busy(m.busy, label)

/**
 * On the JVM, the extension compiles to spin(Btn, VaultModel, String), the same signature as the
 * top-level spin above, so it needs a different JVM name to compile.
 */
@JvmName("spinBtn")
fun Btn.spin(m: VaultModel, label: String): Btn = spin(this, m, label)

@Composable
internal fun StartForm(model: VaultModel) {
    // Servers already known to ZalvoTix are listed above the address form.
    LaunchedEffect(Unit) { if (model.hasLink) model.loadLinkServers() }
    // The list is filled by loadLinkServers, which the effect above starts once when the form
    // first enters composition, and only when a link exists.
    if (model.linkServers.isNotEmpty()) {
        VCard {
            ProductCardTitle(
                product = "zalvotix",
                title = "Servers found in your ZalvoTix",
            )
            // Only the first server's row is styled as primary, so the top entry reads as the
            // suggested pick.
            model.linkServers.forEachIndexed { i, srv ->
                Row1(LpIcons.server, Lp.cyan,
                    title = model.linkTitle(srv),
                    subtitle = srv.vaultUrl.ifBlank { "No vault address yet: type it below" },
                    primary = i == 0,
                    onClick = { model.pickLinkServer(srv) })
            }
        }
    }
    // The way back to the ready list shows only after the user asked for more options and there is
    // at least one ready server to return to.
    if (model.moreOptions && model.linkReady.isNotEmpty()) {
        Text("Back to your servers",
            modifier = Modifier.fillMaxWidth().clickable { model.moreOptions = false }.padding(vertical = 12.dp),
            color = Lp.faint, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodySmall)
    }
    // The name field is optional; only the address gates the Connect button.
    VCard {
        CardTitle(LpIcons.server, "Server details", null)
        LpField(
            label = "", value = model.formName, onValueChange = { model.formName = it },
            placeholder = "Name (optional)",
        )
        LpField(
            label = "", value = model.formAddress, onValueChange = { model.formAddress = it },
            placeholder = "Address, like http://10.8.0.1:8412",
        )
        // The button shows "Connecting…" and turns while the model is busy, through spin.
        ButtonRow(listOf(
            spin(
                Btn("Connect", LpIcons.arrowRight, PillStyle.POSITIVE,
                    enabled = model.formAddress.isNotBlank(), onClick = { model.connect() }),
                model, "Connecting…",
            ),
        ))
    }
}

/** Status line for a ZalvoTix server; null means the lookup has not finished. */
private fun foundLine(f: Found?): String = when (f) {
    // Null stands for a lookup still running, so a server id missing from linkFound also reads as
    // "looking…". The when needs no else because it covers null and each Found value shown.
    null -> "ZalvoTix · looking…"
    Found.VAULT -> "ZalvoTix · vault found"
    Found.NONE -> "ZalvoTix · no vault here yet: create it"
    Found.NO_ANSWER -> "ZalvoTix · can't reach it yet (is LibreVPN on?)"
}

@Composable
internal fun ReadyServers(model: VaultModel) {
    // Each ready server gets its status line from linkFound by id and is opened with
    // useLinkServer, unlike the start form's rows, which use pickLinkServer.
    VCard {
        ProductCardTitle(
            product = "zalvotix",
            title = "Servers found in your ZalvoTix",
            subtitle = "Pick a server. LibreVault already knows where its vault is.",
        )
        model.linkReady.forEachIndexed { i, srv ->
            Row1(LpIcons.server, Lp.cyan,
                title = model.linkTitle(srv),
                subtitle = foundLine(model.linkFound[srv.id]),
                primary = i == 0,
                onClick = { model.useLinkServer(srv) },
                trailing = { Icon(LpIcons.arrowRight, contentDescription = null) })
        }
    }
    // This button only sets moreOptions; the start form's "Back to your servers" link clears it
    // again.
    ButtonRow(listOf(
        Btn("Enter an address instead", LpIcons.arrowRight, PillStyle.OUTLINED,
            onClick = { model.moreOptions = true }),
    ))
}

/** The vault's start page: checking servers, joining one first, or setting up a Keyring. */
@Composable
private fun SetUpHome(model: VaultModel) {
    // The start state is read from the model on each composition, so the page switches branches as
    // soon as that state changes.
    VaultPage("LibreVault", "Your vault", LpIcons.lock, null, actions = { SettingsButton(model) }) {
        VaultUpdateStrip()
        val state = model.startState()
        // While servers are still being checked, only the progress card shows, with no setup
        // choices.
        if (state == VaultModel.StartState.CHECKING) {
            CheckingServers(model.checkingServers(), model)
        } else {
            val offer = state == VaultModel.StartState.OFFER
            val setUp = state == VaultModel.StartState.SET_UP
            // Because it is remembered inside this branch, showOffer resets to false whenever the
            // state goes back to CHECKING.
            var showOffer by remember { mutableStateOf(false) }
            // Only a state that is neither OFFER nor SET_UP points the user to ZalvoTix.
            // StartOptions still shows below it either way.
            if (!offer && !setUp) JoinFirstCard(model)
            // The Keyring banner appears only in SET_UP; StartOptions is composed in every
            // non-checking state.
            if (setUp) KeyringBanner(model)
            StartOptions(model)
            if (offer || setUp) {
                ButtonRow(
                    listOf(
                        Btn("Enter an address instead", LpIcons.arrowRight, PillStyle.OUTLINED) {
                            // moreOptions and start are set before navigating, so the address form
                            // is already in its form state when AddServer opens.
                            model.moreOptions = true
                            model.start = Start.Form
                            model.go(Screen.AddServer(false))
                        },
                    )
                )
            } else if (showOffer) {
                StatusCard(
                    Tone.WARN,
                    "Set up a new Keyring?",
                    "If you already use LibreVault on another device or server, join that server " +
                        "instead, or you'll have two separate Keyrings.",
                ) {
                    // Setting up opens the Keyring setup page; it waits while anything else runs.
                    ButtonRow(listOf(
                        Btn("Set up new anyway", LpIcons.key, PillStyle.OUTLINED, !model.busy) {
                            // The button is disabled while the model is busy, so setup cannot
                            // start in the middle of another operation.
                            model.go(Screen.SetUpKeyring)
                        },
                    ))
                }
            } else {
                // Tapping this line only reveals the warning card above; it does not navigate.
                Text(
                    "I'm new to LibreVault",
                    color = Lp.faint,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.fillMaxWidth()
                        .clickable { showOffer = true }.padding(vertical = 12.dp),
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}

/** Points to the ZalvoTix app when there is no server to take a Keyring from yet. */
@Composable
private fun JoinFirstCard(model: VaultModel) {
    // The only action opens the link app through the model; the page itself waits for a server to
    // show up.
    VCard {
        CardTitle(LpIcons.server, "Join a server first", "Your Keyring comes from your servers. Join one in the ZalvoTix app and LibreVault picks it up.")
        ButtonRow(
            listOf(
                Btn("Open ZalvoTix", LpIcons.arrowRight, PillStyle.POSITIVE) { model.openZalvoTix() },
            )
        )
    }
}

/** The servers LibreVault is being added to, named one by one. */
@Composable
private fun CheckingServers(servers: List<VaultLinkServer>, model: VaultModel) {
    // With exactly one server the title names it, for example "Adding " followed by that server's
    // title; with two or more it reads "Adding your servers".
    VCard {
        CardTitle(
            LpIcons.key,
            if (servers.size == 1) "Adding ${model.linkTitle(servers.first())}" else "Adding your servers",
            null,
        )
        // Only the first entry box is marked first, so the boxes stack as one group.
        servers.forEachIndexed { i, s ->
            EntryBox(first = i == 0) {
                // The weight lets the text column take the row's free width, which pushes the
                // spinner to the right edge.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Text(model.linkTitle(s), color = Lp.strong, style = MaterialTheme.typography.bodyMedium)
                    Text(
                        foundLine(model.linkFound[s.id]),
                        color = Lp.muted, style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Still looking while the server has no answer yet.
                if (model.linkFound[s.id] == null) {
                    // The spinner shows only while linkFound has no entry for this server; once
                    // any Found value arrives it goes away.
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp),
                        color = Lp.cyan,
                        strokeWidth = 2.dp,
                    )
                }
            }
        }
    }
}

/**
 * The whole strip is clickable only when onAction is given; otherwise it is a plain row.
 */
@Composable
internal fun ServerStrip(
    name: String,
    detail: String,
    dot: Color,
    actionLabel: String?,
    onAction: (() -> Unit)?,
    onDismiss: (() -> Unit)? = null,
) = Row(
    modifier = Modifier.fillMaxWidth().iconBoxFill(dot, RoundedCornerShape(16.dp))
        .then(if (onAction != null) Modifier.clickable(onClick = onAction) else Modifier)
        .padding(horizontal = 12.dp, vertical = 10.dp),
    verticalAlignment = Alignment.CenterVertically,
) {
    // The icon, text column and trailing controls sit in one row, with the text column weighted to
    // fill the width between them.
    ProductIcon("zalvotix", 28.dp)
    Spacer(Modifier.width(12.dp))
    Column(modifier = Modifier.weight(1f)) {
        Text(name, style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold), color = Lp.strong, maxLines = 1)
        Text(detail, style = MaterialTheme.typography.bodySmall, color = Lp.faint, maxLines = 2)
    }
    Spacer(Modifier.width(8.dp))
    // The pill needs both a label and an action; a green dot turns it positive, and any other dot
    // colour makes it primary.
    if (actionLabel != null && onAction != null) {
        PillButton(
            text = actionLabel,
            icon = null,
            onClick = onAction,
            modifier = Modifier,
            style = if (dot == Lp.green) PillStyle.POSITIVE else PillStyle.PRIMARY,
            compact = true,
        )
    } else if (actionLabel == null && onAction == null && dot == Lp.cyan) {
        // With no label, no action and a cyan dot, the strip shows a loading dot; any other mix
        // shows no trailing indicator.
        LoadingDot()
    }
    // The hide button is added after the action, so it always sits at the far right edge.
    if (onDismiss != null) {
        // The 36dp box gives the 18dp icon a larger touch target, and the click label and button
        // role are what accessibility services announce.
        Box(
            modifier = Modifier.size(36.dp).clip(RoundedCornerShape(10.dp))
                .clickable(onClickLabel = "Hide this", role = Role.Button, onClick = onDismiss),
            contentAlignment = Alignment.Center,
        ) { Icon(LpIcons.x, contentDescription = "Hide this", modifier = Modifier.size(18.dp), tint = Lp.faint) }
    }
}

/**
 * The headline is the worst thing anywhere, or the loading state while servers
 * are still loading and none has reported its access yet.
 */
private fun worst(views: List<ServerView>): Triple<Tone, String, String> {
    // Still loading and no server has reported its access yet.
    if (views.any { it.loading } && views.all { it.access == null }) return Triple(
        Tone.PLAIN,
        "Opening your vault…",
        "",
    )
    // Priority runs top to bottom, and the first non-empty group decides the headline. For
    // example, with A needing a password, B needing a code and C with a problem, waiting is [A,
    // B], so the headline is "A needs its password" with "1 more", and C is not mentioned. An
    // empty list passes every check and ends as up to date.
    val waiting = views.filter { it.access is Access.NeedsPassword || it.access is Access.NeedsCode }
    // With one waiting server the second line tells how to fix it; with more it only counts the
    // others.
    if (waiting.isNotEmpty()) return Triple(
        Tone.WARN,
        "${waiting.first().name} needs its password",
        if (waiting.size > 1) "${waiting.size - 1} more" else "Open it and type its vault password",
    )
    // Problem and NotInvited count as the same failure and are only reached when no server is
    // waiting for a password or code.
    val problem = views.filter { it.access is Access.Problem || it.access is Access.NotInvited }
    if (problem.isNotEmpty()) return Triple(
        Tone.WARN,
        "Can't open ${problem.first().name}'s vault",
        if (problem.size > 1) "${problem.size - 1} more" else "Open it to see why",
    )
    // This is a plain tone, not a warning, because the wait resolves without user action according
    // to the text.
    val unlinked = views.filter { it.access is Access.WaitingForAccount }
    if (unlinked.isNotEmpty()) return Triple(
        Tone.PLAIN,
        "Waiting for ${unlinked.first().name} to say which vault account is yours",
        "This happens by itself once the ZalvoTix app has asked it",
    )
    // Offline covers both cached data and an Unreachable access; the subtitle names the backup
    // copy of the first offline server when it has one.
    val offline = views.filter { it.offline || it.access is Access.Unreachable }
    if (offline.isNotEmpty()) return Triple(
        Tone.WARN,
        "Can't reach ${offline.first().name}",
        offline.first().viaCopy?.let { "Showing the copy on $it" } ?: "Showing your offline copy",
    )
    // Pending saves rank lowest among the problems, so they show only when every server is
    // otherwise fine.
    val busy = views.filter { it.waiting > 0 }
    if (busy.isNotEmpty()) return Triple(
        Tone.PLAIN,
        "Saving to ${busy.first().name}…",
        "Your changes go up by themselves",
    )
    // Reached only when every earlier filter is empty, including for an empty list.
    return Triple(Tone.GOOD, "Your vault is up to date", "Every server's vault is saved and was refreshed just now.")
}

// The chip telling which state one server's copy is in.
@Composable
internal fun stateChip(view: ServerView): @Composable () -> Unit = {
    when {
        // A loading server that has synced before falls through to its access state, so its chip
        // does not flicker to loading on each refresh.
        view.loading && !view.synced -> LoadingChip()
        view.access is Access.NeedsPassword ->
            MetaChip("Needs its password", LpIcons.key, Lp.amber)
        view.access is Access.NeedsCode ->
            MetaChip("Needs a code", LpIcons.key, Lp.amber)
        view.access is Access.NoPlace ->
            MetaChip("Not reachable yet", LpIcons.cloud, Lp.amber)
        view.access is Access.WaitingForAccount ->
            MetaChip("Connecting", LpIcons.clock, Lp.muted)
        view.access is Access.Problem ->
            MetaChip("Can't open", LpIcons.warn, Lp.amber)
        view.access is Access.NotInvited ->
            MetaChip("Not invited", LpIcons.warn, Lp.amber)
        // Served by a backup copy.
        view.viaCopy != null -> MetaChip("Backup copy", LpIcons.cloud, Lp.amber)
        // Cached data or an unreachable server: an amber "Offline copy".
        view.offline || view.access is Access.Unreachable ->
            MetaChip("Offline copy", LpIcons.cloud, Lp.amber)
        // Changes are still on their way to the server.
        view.waiting > 0 -> MetaChip("Saving to ${view.name}…", LpIcons.clock, Lp.muted)
        else -> MetaChip("Up to date", LpIcons.check, Lp.green)
    }
}

// The backup-copy chip for one server; nothing is shown without a backup copy
// or when CopyText hides it.
@Composable
internal fun copyChip(model: VaultModel, view: ServerView) {
    // There is no chip without a vault copy, and CopyText can hide it again based on the copy
    // line.
    val copy = view.conn.vaultCopy ?: return
    if (!CopyText.showChip(view.copyLine)) return

    // Tones other than warn, finish and good all show as muted.
    val tone = when (CopyText.chipTone(view.copyLine)) {
        Tone.WARN -> Lp.amber
        Tone.FINISH -> Lp.orange
        Tone.GOOD -> Lp.green
        else -> Lp.muted
    }
    // Falls back to a generic name when the backup has none.
    val name = copy.backupName.ifBlank { "Backup server" }

    // A press opens the server's own screen.
    MetaChip(
        name,
        LpIcons.cloud,
        tone,
        onClick = remember(model, view) { { model.go(Screen.Server(view.conn.id)) } },
    )
}

// Offers to unlock with the password on this device.
@Composable
private fun PasswordOffer(model: VaultModel) {
    // The password is remembered only while this card is composed; it is not kept on the model
    // until usePasswordHere is called.
    var password by remember { mutableStateOf("") }
    // The body names the server whose password is asked for, taken from passwordServerName, and
    // the device word from deviceWord.
    StatusCard(
        Tone.PLAIN,
        "Unlock with your password on this device",
        "The password you use for ${model.passwordServerName()}. LibreVault keeps it " +
            "locked on ${model.deviceWord} and it is not sent anywhere.",
        LpIcons.key,
    ) {
        LpField("", password, { password = it }, secret = true, hint = "Your password")
        model.passError?.let { Warn(it) }
        // Both callbacks are remembered per model; the "Use it" lambda reads password through its
        // state delegate when clicked, so it sends the current text, not the text from when it was
        // remembered.
        val buttons = listOf(
            Btn("Not now", LpIcons.x, PillStyle.PRIMARY,
                onClick = remember(model) { { model.skipPasswordOffer() } }),
            Btn(
                "Use it", LpIcons.check, PillStyle.POSITIVE,
                enabled = password.isNotEmpty(),
                onClick = remember(model) { { model.usePasswordHere(password) } },
            ).spin(model, "Saving…"),
        )
        // "Use it" shows "Saving…" while the model is busy, through the spin extension.
        ButtonRow(buttons)
    }
}

/**
 * Says how many vaults in the Keyring belong to servers this device has not joined.
 * Without a link, it also offers a field to type that server's vault address and look it up.
 */
@Composable
internal fun NotHereNote(model: VaultModel) {
    // Exactly one gets the singular text; any other count, zero included, uses the plural text
    // with the number in front.
    Note(
        if (model.notHere == 1)
            "1 more vault in your Keyring is for a server this device has not joined. It appears here by itself once you join that server in the ZalvoTix app."
        else
            model.notHere.toString() + " more vaults in your Keyring are for servers this device has not joined. They appear here by themselves once you join those servers in the ZalvoTix app.",
        LpIcons.server,
        Lp.faint
    )
    // The address field is offered only without a link; with a link, the hidden vaults are
    // expected to appear once the other servers are joined.
    if (!model.hasLink) {
        // The typed host is local to this note and resets when the note leaves composition.
        val hostName = remember { mutableStateOf("") }
        LpField(
            "",
            hostName.value,
            {
                // Every edit clears addressMessage, so an old lookup error goes away as soon as
                // the user changes the address.
                hostName.value = it
                model.addressMessage = null
            },
            null,
            false,
            "Or type that server's vault address"
        )
        // The message is read into a local so the null check and the Warn call use the same value.
        val msg = model.addressMessage
        if (msg != null) Warn(msg)
        // The lookup is sent with the text as typed; the button stays disabled while that text is
        // blank.
        ButtonRow(
            listOf(
                spin(
                    Btn(
                        "Find its vault",
                        LpIcons.arrowRight,
                        PillStyle.OUTLINED,
                        hostName.value.isNotBlank()
                    ) { model.typeAddressForHidden(hostName.value) },
                    model,
                    "Looking…"
                )
            )
        )
    }
}

/**
 * Row for the system autofill setting, followed by one row per installed browser.
 * Both are re-read every 2s so a change made in Settings shows up here on its own.
 */
@Composable
internal fun AutofillRow(model: VaultModel) {
    // The row is absent when the platform has no autofill switch or reports it unsupported.
    val sw = model.platform.autofill ?: return
    if (!sw.supported) return
    // The first value is read at once during composition, so the row does not start as off and
    // then flip after the first poll.
    var on by remember { mutableStateOf(sw.isOn()) }
    // The loop never ends on its own; it stops only when the row leaves composition and the effect
    // is cancelled during delay.
    androidx.compose.runtime.LaunchedEffect(Unit) {
        while (true) {
            on = sw.isOn()
            delay(2_000)
        }
    }
    Row1(
        LpIcons.key,
        if (on) Lp.green else Lp.muted,
        "Fill logins in other apps",
        if (on) "On. Tap a login box in any app or website" else "Off. Tap to choose LibreVault for autofill",
        false,
        { sw.open() }
    ) {
        MetaChip(
            if (on) "On" else "Off",
            if (on) LpIcons.check else LpIcons.x,
            if (on) Lp.green else Lp.muted
        )
    }

    // Installed browsers and whether each one fills from this app, read off the main thread.
    var browsers by remember { mutableStateOf<List<AutofillPrompt.Installed>>(emptyList()) }
    // The browser list is read on Dispatchers.Default, and only the assignment runs back on the
    // composition's dispatcher.
    androidx.compose.runtime.LaunchedEffect(Unit) {
        while (true) {
            browsers = withContext(Dispatchers.Default) { sw.browsers() }
            delay(2_000)
        }
    }
    // The list starts empty, so no browser rows show until the first read finishes.
    for (b in browsers) {
        // A browser counts as done only in the ThirdParty.ON state; its row then loses its click,
        // since there is nothing left to open.
        val passkeysIn = b.state == AutofillPrompt.ThirdParty.ON
        Row1(
            LpIcons.globe,
            if (passkeysIn) Lp.green else Lp.cyan,
            "Fill in " + b.name,
            if (passkeysIn) "On" else AutofillPrompt.browserLine(b.name),
            false,
            if (passkeysIn) null else ({ sw.openBrowser() })
        ) {
            MetaChip(
                AutofillPrompt.stateWords(b.state),
                if (passkeysIn) LpIcons.check else LpIcons.globe,
                if (passkeysIn) Lp.green else Lp.cyan
            )
        }
    }
}

@Composable
private fun ToggleIllustration(label: String) {
    // This draws a switch in the on position, not a working control; it only shows what to look
    // for in settings.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(StepPalette.surfaceAlt).padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Text(label, style = StepType.body, color = StepPalette.ink, modifier = Modifier.weight(1f))
        // The track is 46 by 26dp, and the 22dp knob plus 2dp of padding on each side fills its
        // 26dp height; CenterEnd puts the knob on the right, the on side.
        Box(
            Modifier.size(width = 46.dp, height = 26.dp).clip(CircleShape).background(StepPalette.primary).padding(2.dp),
            contentAlignment = Alignment.CenterEnd,
        ) {
            Box(Modifier.size(22.dp).clip(CircleShape).background(StepPalette.onPrimary))
        }
    }
}

/**
 * The post-unlock autofill dialogs. While step == ASK the switch is polled
 * every second and the model is told once it is on.
 */
@Composable
fun AutofillAsk(model: VaultModel) {
    // With no autofill switch on the platform, none of these dialogs or polls exist.
    val autofill = model.platform.autofill ?: return
    val unlocked = model.keyring != null
    // Re-check once the vault is unlocked, and poll for the switch turning on.
    LaunchedEffect(unlocked) { if (unlocked) model.checkAutofillAsk() }
    // Because the effect is keyed on the step, it restarts each time the step changes, and the
    // loop only runs while the step is ASK.
    LaunchedEffect(model.autofillStep) {
        while (model.autofillStep == AutofillStep.ASK) {
            delay(1000)
            // The check happens after the delay, so the first look at the switch comes one second
            // after ASK begins.
            if (autofill.isOn()) model.autofillIsNowOn()
        }
    }
    // Both effects above are set up before this return, so the ASK poll runs even while the vault
    // is locked; only the dialogs need it unlocked.
    if (!unlocked) return

    when (model.autofillStep) {
        // Dismissing the dialog and pressing "Not now" call the same model method.
        AutofillStep.ASK -> LpDialog(
            title = "Fill passwords with LibreVault",
            onDismiss = { model.autofillNotNow() },
            confirm = {
                Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    PillButton("Turn it on", LpIcons.Check, { autofill.open() }, Modifier.fillMaxWidth(), style = PillStyle.POSITIVE)
                    PillButton("Not now", LpIcons.X, { model.autofillNotNow() }, Modifier.fillMaxWidth(), style = PillStyle.OUTLINED)
                }
            },
            false,
            illustration = LpIcons.Key,
        ) {
            Column {
                androidx.compose.material3.Text(
                    "LibreVault can fill logins into apps and websites. Turn it on: one switch in your settings.",
                    style = StepType.body, color = StepPalette.inkSoft,
                )
                Spacer(Modifier.height(12.dp))
                ToggleIllustration("LibreVault autofill")
            }
        }

        AutofillStep.BROWSER -> {
            // Without a detected browser name, the title and button read "your browser".
            val browser = autofill.browserName
            val b = browser ?: "your browser"
            // Some browsers cannot be detected reliably and need a manual "Done".
            val manual = AutofillPrompt.needsDoneButton(model.browserState())
            // Poll the browser's setting until it reports on.
            LaunchedEffect(Unit) {
                // The effect is keyed on Unit inside this branch, so it starts when the BROWSER
                // step appears and is cancelled when the step changes.
                delay(1000) // wait a second before the first check
                while (true) {
                    // The browser state is read on Dispatchers.Default each second; the loop only
                    // ends when it reports ON.
                    if (withContext(Dispatchers.Default) { model.browserState() } == AutofillPrompt.ThirdParty.ON) break
                    delay(1000)
                }
                // autofillBrowserIsOn runs only after the loop breaks on ON; a cancelled effect
                // never reaches it.
                model.autofillBrowserIsOn()
            }
            LpDialog(
                title = "One switch in $b",
                onDismiss = { model.autofillBrowserLater() },
                confirm = {
                    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        PillButton("Open $b settings", LpIcons.Globe, { autofill.openBrowser() }, Modifier.fillMaxWidth(), style = PillStyle.POSITIVE)
                        // The Done button appears only for browsers the prompt helper marks as
                        // needing one; for the others the poll above moves the step forward.
                        if (manual) {
                            PillButton("Done", LpIcons.Check, { model.autofillBrowserDone() }, Modifier.fillMaxWidth(), style = PillStyle.OUTLINED)
                        }
                    }
                },
                false,
                illustration = LpIcons.Globe,
            ) {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    androidx.compose.material3.Text(AutofillPrompt.browserLine(b), color = Lp.ink)
                    ToggleIllustration("Autofill using another service")
                }
            }
        }

        AutofillStep.ALL_SET -> {
            // The dialog closes by itself after three seconds unless it is closed earlier and the
            // step changes, which cancels this effect.
            LaunchedEffect(Unit) { delay(3000); model.autofillAllSetClose() }
            LpDialog(
                title = "All set",
                onDismiss = { model.autofillAllSetClose() },
                confirm = {
                    PillButton("Close", LpIcons.Check, { model.autofillAllSetClose() }, Modifier.fillMaxWidth(), style = PillStyle.OUTLINED)
                },
                false,
                illustration = LpIcons.Check,
            ) {
                androidx.compose.material3.Text(
                    "LibreVault now fills your logins in ${autofill.browserName ?: "your browser"}.",
                    color = Lp.ink,
                )
            }
        }

        // NONE shows nothing, and the ASK poll above stays idle.
        AutofillStep.NONE -> Unit
    }
}

/**
 * Settings for the LibreVault Keyring and this device. With no Keyring open
 * only the closed settings are shown.
 */
@Composable
fun SettingsScreen(m: VaultModel) {
    // Without an open Keyring, only the closed settings are shown, and the reload effect below
    // never runs.
    if (m.keyring == null) {
        ClosedSettings(m)
        return
    }
    // These run once each time the screen enters composition; browserDoor is only rechecked on
    // platforms that have one.
    LaunchedEffect(Unit) {
        m.reloadNever()
        m.platform.browserDoor?.recheck()
    }
    VaultPage(
        "Settings",
        "LibreVault Keyring and this device",
        LpIcons.gear,
        back = { m.closeSettings() },
    ) {
        // The update card goes first while an update is on offer, and last otherwise
        val hasOffer = VaultUpdates.watcher?.offer != null
        // The two calls to UpdateSettingsCard use opposite conditions on hasOffer, so the card
        // appears exactly once, either first or last.
        if (hasOffer) UpdateSettingsCard()
        VCard { with(SettingsColumnContent(m)) { Content() } }
        m.platform.autoType?.let { FillOnPcCard(it) }
        m.platform.browserDoor?.let { BrowserDoorCard(it) }
        VCard { with(SettingsBackupsSection(m)) { Content() } }
        VCard {
            with(SettingsKeyringSection(m)) { Content() }
            with(SettingsChangePasswordSection(m)) { Content() }
        }
        // Keeping the Keyring on your servers is on, but its password is too short
        if (m.keepKeyring && m.keepWeak) {
            // This warning shows when keeping the Keyring is on but the password is too weak for
            // it, so the user learns why nothing is kept yet.
            StatusCard(
                Tone.WARN,
                "Your Keyring password is too short to keep the Keyring on your servers",
                null,
                LpIcons.key,
            ) {
                Small("It is not kept there until you are. Make it longer, or seal the Vault with a passkey instead.")
            }
        }
        m.keepMessage?.let { Note(it, LpIcons.check, Lp.green) }
        m.notice?.let { Note(it, LpIcons.check, Lp.green) }
        // Without an update on offer, the update card moves to the end, just above About.
        if (!hasOffer) UpdateSettingsCard()
        AboutCard()
    }
}

/** What the Keyring keep-status reads as, in one plain line. */
internal fun keepLine(m: VaultModel): String {
    // Example: keep on, two linked servers that keep this Keyring and have server ids, keepWeak
    // false, and one keptStatus entry PLACED gives kept 2 and placed 1, so the line is "Locked
    // copy on " plus plural(1, "server").
    if (!m.keepKeyring) return "Off. Nothing is kept on your servers"
    // Linked servers without a server id are not counted, since kept status is tracked by server
    // id.
    val kept = m.linkServers.count { m.keepsMine(it) && !it.serverId.isNullOrBlank() }
    // Placed counts keptStatus entries, not linked servers, so it can differ from kept.
    val placed = m.keptStatus.values.count { it.state == Kept.PLACED }
    // Order matters: no eligible server is reported before a weak password, and a weak password
    // before "not kept yet".
    return when {
        kept == 0 -> "On. Waits for a server of yours"
        m.keepWeak -> "On. Waiting for a longer Keyring password"
        placed == 0 -> "On. Not kept on a server yet"
        else -> "Locked copy on ${plural(placed, "server")}"
    }
}

/** The sites where the browser list stays hidden. */
@Composable
fun NeverSitesScreen(m: VaultModel) {
    // The list is reloaded each time the page opens, so changes made elsewhere show up; Back goes
    // to Settings.
    LaunchedEffect(Unit) { m.reloadNever() }
    VaultPage("Sites you said never to", "Where the browser list stays hidden", LpIcons.shield, { m.go(Screen.Settings) }) {
        VCard { NeverSitesCardContent(m) }
    }
}

/** The apps allowed to use LibreVault. */
@Composable
fun AllowedAppsScreen(m: VaultModel) {
    // The allowed apps are reloaded on entry and Back returns to Settings.
    LaunchedEffect(Unit) { m.reloadAllowedApps() }
    VaultPage("Allowed apps", "Apps allowed to use LibreVault", LpIcons.shield, { m.go(Screen.Settings) }) {
        // AllowedAppsContent(m) returns a function that takes a ColumnScope, and it is called here
        // with the card's scope.
        VCard { AllowedAppsContent(m)(this) }
    }
}

/**
 * The result is a suffix that starts with " · ", meant to be appended to a server line; each early
 * exit gives the empty string, which adds nothing.
 */
internal fun keptWords(m: VaultModel, v: ServerView): String {
    // A view with no server id cannot have a kept status, so it gets no suffix.
    val id = m.serverIdOf(v) ?: return ""
    if (!m.keepKeyring || m.keepWeak) return ""
    // Only servers that keep this device's Keyring count; other linked servers with the same id
    // add no suffix.
    val mine = m.linkServers.any { it.serverId == id && m.keepsMine(it) }
    if (!mine) return ""
    // A server with no keptStatus entry gives a null state and falls to the empty case.
    return when (m.keptStatus[id]?.state) {
        Kept.PLACED -> " · Keyring kept here"
        // Later and failed look the same to the user; DIFFERENT and the other states add nothing
        // here.
        Kept.LATER, Kept.FAILED -> " · Keyring not kept here yet"
        else -> ""
    }
}

@Composable
internal fun KeptProblem(m: VaultModel, v: ServerView) {
    // The check runs on each composition, so the warning shows or hides as soon as keptStatus
    // changes.
    val id = m.serverIdOf(v) ?: return
    val state = m.keptStatus[id]?.state
    // Keyed on the server id, so an open confirmation does not carry over to a different server's
    // view.
    val confirming = remember(id) { mutableStateOf(false) }
    // The replace offer needs keeping switched on and a DIFFERENT state; it shows "Replacing…"
    // while the model is busy.
    if (m.keepKeyring && state == Kept.DIFFERENT) {
        StatusRow(Lp.amber, LpIcons.key,
            "The Keyring kept on ${v.name} is a different one", null) { mod ->
            PillButton("Replace it", LpIcons.refresh, { confirming.value = true },
                mod, PillStyle.PRIMARY, enabled = true, busy = m.busy, busyLabel = "Replacing…")
        }
    }
    // The dialog depends only on confirming, so it stays open even if the kept state changes while
    // it is shown.
    if (confirming.value) {
        // Confirming closes the dialog before replaceKept starts, so it does not stay open during
        // the replacement.
        ConfirmDialog(
            title = "Replace the Keyring kept on ${v.name}?",
            body = "The one there is locked with another password. This device's Keyring takes its place. Nothing on your devices changes.",
            confirm = "Replace",
            onConfirm = { confirming.value = false; m.replaceKept(id) },
            onDismiss = { confirming.value = false },
        )
    }
}


/**
 * A server this vault has, but with no address on this device yet.
 * Lets the user type its address.
 */
@Composable
internal fun NoPlaceCard(m: VaultModel, v: ServerView) {
    // Both states are keyed on the connection id, so the field and its text reset when the card
    // shows another server.
    val typing = remember(v.conn.id) { mutableStateOf(false) }
    val text = remember(v.conn.id) { mutableStateOf("") }
    StatusCard(
        tone = Tone.WARN,
        title = "This vault's server isn't known on this device yet",
        line = null,
        icon = LpIcons.server,
    ) {
        // Until the user taps the row, only the prompt row shows; after that, the field and the
        // save button replace it.
        if (!typing.value) {
            Row1(LpIcons.edit, Lp.cyan, "Type its address", null, true, { typing.value = true })
        } else {
            LpField("", text.value, { text.value = it },
                placeholder = "Address, like http://10.8.0.1:8412")
            // typeAddress receives the view and the text as typed; the button shows "Saving…"
            // while the model is busy.
            ButtonRow(listOf(spin(Btn("Use this address", LpIcons.check, PillStyle.POSITIVE,
                text.value.isNotBlank()) { m.typeAddress(v, text.value) }, m, "Saving…")))
        }
    }
}

// ---- Change server --------------------------------------------------------------------------

@Composable
fun ChangeServerScreen(m: VaultModel, v: ServerView) {
    // The password choice is remembered on this screen so the confirm dialog can pass choice.value
    // after the card content has edited it.
    val choice = remember { PwChoice() }
    val confirm = remember { mutableStateOf(false) }
    // Back returns to this server's own screen, not to Settings.
    VaultPage("Change password", v.name, LpIcons.Key, { m.go(Screen.Server(v.conn.id)) }) {
        VCard { with(ChangeServerCardContent(choice, m, confirm)) { Content() } }
    }
    // The dialog is composed after the page, outside it, so it draws over the page.
    if (confirm.value) {
        // The body states an order of steps that this screen only describes; the work is done by
        // changeServerPassword.
        ConfirmDialog(
            title = "Change ${v.name}'s password?",
            body = "The server's vault is changed first, checked, and only then the LibreVault Keyring.",
            confirm = "Change",
            onConfirm = { confirm.value = false; m.changeServerPassword(v, choice.value) },
            onDismiss = { confirm.value = false },
        )
    }
}

@Composable
fun ChangeMainScreen(m: VaultModel) {
    // KeyEntry is remembered here so the typed passwords survive recomposition of the card
    // content.
    val keyEntry = remember { KeyEntry() }
    VaultPage("Change Keyring password", "LibreVault Keyring", LpIcons.Key, { m.go(Screen.Settings) }) {
        VCard { with(ChangeMainCardContent(keyEntry, m)) { Content() } }
    }
}

// ---- Change all -----------------------------------------------------------------------------

@Composable
fun ChangeAllScreen(m: VaultModel) {
    // strong starts true, and together with own it is passed to changeAll when the user confirms.
    val strong = remember { mutableStateOf(true) }
    val confirm = remember { mutableStateOf(false) }
    // own maps a server key to a password the user typed for it; it is a snapshot map, so editing
    // it recomposes readers.
    val own = remember { mutableStateMapOf<String, String>() }
    // With no Keyring open, the page is not shown.
    val keyring = m.keyring ?: return
    // The servers changeAll changes: placed, not separate, with a stored password.
    val list = keyring.servers.filter { !it.unplaced && !it.separate && it.password != null }
    // While a change-all run is RUNNING, onBack is null, so leaving the page is not offered during
    // the run.
    VaultPage("Change all passwords", "LibreVault Keyring", LpIcons.Refresh,
        onBack = if (m.changeView == ChangeView.RUNNING) null else { { m.go(Screen.Settings) } },
    ) {
        with(ChangeAllScreenContent(m, list, strong, own, confirm, keyring)) { Content() }
    }
    // Confirming hands changeAll a copy made by toMap, so later edits to own do not change the map
    // the run received.
    if (confirm.value) {
        ConfirmDialog(
            title = "Change all passwords?",
            body = "Each server's vault is changed and checked before the LibreVault Keyring is updated. " +
                "A server that can't be reached finishes by itself later.",
            confirm = "Change all",
            onConfirm = { confirm.value = false; m.changeAll(strong.value, own.toMap()) },
            onDismiss = { confirm.value = false },
        )
    }
}

// ---- Join account ---------------------------------------------------------------------------

@Composable
fun JoinAccountScreen(m: VaultModel, id: String) {
    // The prompt is read once into a local so the checks below and the page use the same value.
    val prompt = m.joinPrompt
    // Without a prompt for this server there is nothing to ask; go back home.
    if (prompt == null || prompt.serverId != id) {
        // go is called during composition here, and the page is not composed for a missing or
        // different prompt.
        m.go(Screen.Home)
        return
    }
    // The email starts from the prompt's email and both fields are keyed on the server id, so they
    // reset for another server's prompt.
    val email = remember(prompt.serverId) { mutableStateOf(prompt.email) }
    val pw = remember(prompt.serverId) { mutableStateOf("") }
    // Back calls joinNotNow instead of navigating directly.
    VaultPage("Your own account", prompt.serverName, LpIcons.Key, { m.joinNotNow() }) {
        VCard { with(JoinAccountSignInContent(email, pw, m)) { Content() } }
    }
}

// Small helpers that write a value into a Compose state holder, used as event callbacks on the screens.

private fun setAutofillInstalled(state: MutableState<List<AutofillPrompt.Installed>>, list: List<AutofillPrompt.Installed>) {
    state.value = list
}

private fun setServerStatusText(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setServerStatusNote(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setNoPlaceText(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun setJoinAccountId(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun setJoinAccountName(state: MutableState<String>, s: String) {
    state.value = s
}
