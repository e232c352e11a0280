/*
 * Builds the Compose screens for managing the people on one server: the People section lists the
 * people, their open invites, their devices and the server's logins, and opens sheets and dialogs
 * to add, invite, reset or remove. ServerPeopleSection owns the screen state as MutableState
 * values remembered per server id, and passes them to content builders and confirm dialogs. Each
 * confirm's yes goes through an internal on… function that first clears the dialog's state and
 * then launches the suspend work on a coroutine scope. Any message from that work is written back
 * into a shared error state. Data comes from the controller's PeopleHub and user list, which are
 * loaded in a LaunchedEffect keyed on the server id.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.vpn.VpnDevice
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.health.KeyAge
import org.zalvotix.admin.health.People
import org.zalvotix.admin.model.plural
import org.zalvotix.admin.qr.Qr
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import org.zalvotix.admin.app.Screen
import org.zalvotix.admin.oneapp.DeviceRow
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.RadioButton
import kotlinx.coroutines.CoroutineScope
import org.zalvotix.admin.app.PeopleHub
import org.zalvotix.admin.app.ServerUser
import androidx.compose.runtime.LaunchedEffect
import org.zalvotix.admin.app.ServerSection
import org.zalvotix.admin.oneapp.AppPerson

/**
 * Offers two ways to replace a device's key. When a kept VpnDevice exists and the "make it itself"
 * choice stays selected, controller.keyRefresh either refreshes the key here, if the kept device
 * is this one, or asks the device's app to refresh it. Otherwise controller.reissue resets the key
 * directly. onConfig receives a suspend block that returns a String. The ask-the-app path calls
 * request directly and does not go through onConfig.
 */
@Composable
private fun ResetKeyDialog(
    controller: Controller, server: Server, name: String,
    platform: String, connected: Boolean, kept: VpnDevice?,
    onClose: () -> Unit, onConfig: (suspend () -> String) -> Unit,
) {
    // a kept config means its app can be asked to refresh; if it is this very device, it is refreshed here
    val canAsk = kept != null
    // Only true when a kept config exists and keyRefresh reports it as this device. It picks
    // refreshHere over request, and the "Refresh key" label over "Ask to refresh".
    val mine = kept != null && controller.keyRefresh.isThisDevice(kept)
    // Starts true, so the refresh-by-app path is the default whenever it is offered. With no kept
    // device the value is ignored, because viaApp needs canAsk as well.
    var auto by remember { mutableStateOf(true) }
    // Example: kept is non-null and the user picks the second choice, so auto is false. viaApp is
    // then false, the button reads "Reset key" in DANGER style, and reissue runs.
    val viaApp = canAsk && auto
    LpDialog(
        "Reset $name's key?", onClose = onClose,
        actions = {
            PillButton(
                if (viaApp) (if (mine) "Refresh key" else "Ask to refresh") else "Reset key",
                if (viaApp) LpIcons.refresh else LpIcons.key, {
                    // The dialog is closed before the work is handed off. The kept!! calls below
                    // cannot throw, because viaApp is only true when kept is non-null.
                    onClose()
                    if (viaApp) {
                        if (mine) onConfig { controller.keyRefresh.refreshHere(kept!!) }
                        else controller.keyRefresh.request(kept!!)
                    } else {
                        // kept may be null in this branch, either because nothing was kept or
                        // because the user chose the direct reset. reissue receives it as it is.
                        onConfig { controller.reissue(server, name, platform, kept) }
                    }
                },
                style = if (viaApp) PillStyle.FILLED else PillStyle.DANGER,
            )
        },
    ) {
        // The body follows the same viaApp split as the button, so the facts shown always describe
        // the action the button will take.
        Column(
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The choice between the two paths is only offered when a kept device exists. Without
            // one, a note explains that only the direct reset is possible.
            if (canAsk) {
                EntryBox(padded = false) {
                    EntryColumn {
                        EntryItem(
                            selected = auto, onClick = { auto = true },
                            text = "Let it make the new key itself",
                            secondaryText = "Every app does this now, and the next time it connects to your network you are told it is done. If it never does, the old key is put back, so nothing is cut off meanwhile",
                        )
                        EntryItem(
                            selected = !auto, onClick = { auto = false },
                            text = "Reset the key from here instead",
                            secondaryText = "Use this if you think someone is using a copy of it who shouldn't be. The old key is cut off as soon as you press",
                        )
                    }
                }
            } else {
                NoteLine(
                    "$name wasn't made by this app, so it can't be asked to refresh itself. The key is reset directly instead.",
                    Lp.muted, LpIcons.infoCircle,
                )
            }
            // The facts follow viaApp, not auto. With no kept device, the direct-reset facts are
            // shown even though auto is still true.
            if (viaApp) {
                Fact(
                    if (mine) "A new key is made here and ${server.name} switches to it now"
                    else "$name makes the new key itself, the next time its app runs, and you are told when it is done",
                    LpIcons.key,
                )
                Fact(
                    "Nothing breaks: if it never connects with the new key, the old key is put back",
                    LpIcons.check, Lp.green,
                )
            } else {
                // connected only adds a parenthetical warning; the key is cut off either way.
                Fact(
                    "The old key is cut off at once" + (if (connected) " (it is connected right now)" else ""),
                    LpIcons.warn, Lp.amber,
                )
                Fact(
                    "$name must be set up again with the new config, which is kept on this device",
                    LpIcons.shield,
                )
                Fact("Use this if you suspect someone is using it who shouldn't", LpIcons.help)
            }
        }
    }
}

// — reset-key dialog state —
private fun resetKeyValue(state: MutableState<Boolean>): Boolean = state.value

private fun setResetKey(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// — add someone: type a username, check the apps, done —

@Composable
private fun AddPersonCard(controller: Controller, server: Server, say: (String) -> Unit, done: () -> Unit) {
    // This scope belongs to the card's composition, so the add-person coroutine is cancelled if
    // the card leaves the screen while it runs.
    val scope = rememberCoroutineScope()
    // The typed username. It is passed through setUsername unchanged; any limit on its characters
    // comes from the keyboard option on the field.
    val user = remember { mutableStateOf("") }
    val name = remember { mutableStateOf("") }
    // Whether the new person gets every installed app. It is checked by default.
    val all = remember { mutableStateOf(true) }
    // True while the add request is running. It drives both the button's caption and its loading
    // mark.
    val busy = remember { mutableStateOf(false) }

    LpCard {
        // PeopleUiAddPersonCardInfo(server) returns a composable, and the trailing () calls it
        // inside the title's action slot.
        CardTitle(LpIcons.plus, "Add a person", "One identity, signed in everywhere") { PeopleUiAddPersonCardInfo(server)() }
        VSpace(10)
        LpField("Username", userValue(user), { setUsername(user, it) }, placeholder = "lena", keyboard = Typing.lowerNoSpaces(32))
        VSpace(8)
        // The display name is cut to 40 characters on every change. For example, a 45-character
        // paste keeps only its first 40.
        LpField("Name shown (optional)", nameValue(name), { setDisplayName(name, it.take(40)) }, placeholder = "Lena")
        VSpace(8)
        CheckRow(allValue(all), "Give them every app", "They can open all the apps now installed.", { setAll(all, it) })
        VSpace(8)
        val caption = if (busyValue(busy)) "Adding…" else "Add person"
        // busy is set before the coroutine starts, so the button switches to "Adding…" at once.
        // sendPerson receives every state so the submit can read the fields and update them.
        PillButton(caption, LpIcons.plus, {
            setBusy(busy, true)
            scope.launch { sendPerson(controller, server, say, done, user, name, all, busy) }
        }, Modifier.fillMaxWidth(), PillStyle.FILLED, enabled = userValue(user).isNotBlank(), loading = busyValue(busy))
    }
}

private fun userValue(state: MutableState<String>): String = state.value

private fun nameValue(state: MutableState<String>): String = state.value

private fun allValue(state: MutableState<Boolean>): Boolean = state.value

private fun setAll(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun busyValue(state: MutableState<Boolean>): Boolean = state.value

private fun setBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/** The invite shown full-size, to be scanned into the ZalvoTix app. */
@Composable
private fun InviteCodeSheet(controller: Controller, server: Server, invite: People.Invite) {
    // Captured during composition because the copy button's onClick runs outside any composable
    // context.
    val clipboard = LocalClipboardManager.current
    val scope = rememberCoroutineScope()
    // The invite link as a QR code at correction level L; null when it can't be encoded.
    val qr = remember(invite.link) {
        // Remembered per link, so the QR is only encoded again when the link changes. runCatching
        // turns any failure into null, and the sheet then shows without a QR.
        runCatching { Qr.encode(invite.link.encodeToByteArray(), Qr.Ecc.L) }.getOrNull()
    }
    // Whether the "cancel this invite?" question is open.
    var askCancel by remember { mutableStateOf(false) }
    // The cancel confirmation closes itself first, then launches the cancel on this sheet's scope.
    // Dismissing only closes it.
    if (askCancel) {
        ConfirmDialog(
            title = "Cancel this invite?",
            message =
                "The code and the link stop working at once. ${invite.person} can't use them, " +
                    "and you would have to make a new invite.",
            confirmLabel = "Cancel the invite",
            onConfirm = {
                askCancel = false
                scope.launch { cancelInvite(controller, server, invite) }
            },
            onDismiss = { askCancel = false },
        )
    }
    // Admin invites are worded as adding a device with full access; other invites are worded as
    // inviting the person.
    val person = invite.person
    // The heading names whose device the invite is for; the line under it says it works once.
    LpSheet(
        title = if (invite.isAdmin) "Add a device for $person" else "Invite $person",
        subtitle = if (invite.isAdmin) "A one-time code with full access" else "A one-time code for their own device",
        onClose = { controller.peopleHub.setInvite(null) },
        icon = LpIcons.qr,
    ) {
        if (invite.isAdmin) {
            NoteLine(
                "This phone gets full access to ${server.name}, like this PC. " +
                    "It works once and is shown only now. Scan it in the ${Brand.name} " +
                    "app (Add a server I already have), or type the code with the server's " +
                    "address. Keep it private until it is used.",
                tint = Lp.muted,
                icon = LpIcons.infoCircle,
            )
        } else {
            NoteLine(
                "It works once and is shown only now. They scan it in the ${Brand.name} " +
                    "app (I have an invite): it signs the app in as $person and puts their " +
                    "phone on the private network, with only what they were given. No SSH, " +
                    "no admin.",
                tint = Lp.muted,
                icon = LpIcons.infoCircle,
            )
        }
        // The QR box is skipped when encoding failed. The code and the link below still let the
        // invite be used.
        if (qr != null) {
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                QrView(qr, size = 240.dp)
            }
        }
        EntryBox(highlight = false) {
            // The code itself, bracketed and selectable.
            SelectionContainer {
                // The code is shown in brackets and is selectable for copying. It is limited to
                // four lines and ends in an ellipsis beyond that.
                Text(
                    "[${invite.code}]",
                    style = Type.value,
                    maxLines = 4,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // The expiry line only appears when the invite has an expiry time.
        invite.expiresAtMs?.let { expiry ->
            val ago = KeyAge.ago(expiry, controller.p.now())
            Fact(
                text = "Runs out " + if (expiry > controller.p.now()) {
                    // Whole hours left, rounded down, with a minimum of one. Example: 90 minutes
                    // left gives 5,400,000 / 3,600,000 = 1, so "in 1 hour". Twenty minutes left
                    // gives 0, which is raised to 1. A past expiry uses KeyAge's "ago" text
                    // instead.
                    val hours = ((expiry - controller.p.now()) / 3_600_000L).toInt().coerceAtLeast(1)
                    "in " + plural(hours, "hour")
                } else ago,
                icon = LpIcons.clock,
            )
        }
        // The copied-link message differs by kind. An admin link grants full server access once,
        // while a person link joins as that person once.
        PillButton(
            label = "Copy the link",
            icon = LpIcons.copy,
            onClick = {
                clipboard.setText(AnnotatedString(invite.link))
                controller.say(
                    if (invite.isAdmin) {
                        "Copied. Anyone with it gets full access to ${server.name} once. " +
                            "Send it only to yourself."
                    } else {
                        "Copied. Anyone with it can join as ${invite.person} once."
                    },
                )
            },
            style = PillStyle.TONAL,
            modifier = Modifier.fillMaxWidth(),
        )
        // share returns false when the platform could not share. In that case the user is told to
        // copy and send the link themselves.
        PillButton(
            label = "Share the link",
            icon = LpIcons.external,
            onClick = {
                if (!controller.p.launcher.share(
                        "Your ZalvoTix invite", invite.link,
                    )
                ) {
                    controller.say("Copy the link and send it.")
                }
            },
            style = PillStyle.OUTLINED,
            modifier = Modifier.fillMaxWidth(),
        )
        // This button only opens the confirmation above; nothing is cancelled until the user
        // confirms.
        PillButton(
            label = "Cancel this invite",
            icon = LpIcons.x,
            onClick = { askCancel = true },
            style = PillStyle.DANGER,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/**
 * Edits a device's note. The text starts from start and is remembered per device name, so opening
 * the dialog for another device starts fresh. Save closes first and then runs on the controller's
 * scope, so the save can outlive the dialog. said receives any message the save produces.
 */
@Composable
fun DeviceNoteDialog(
    c: Controller,
    s: Server,
    name: String,
    start: String,
    close: () -> Unit,
    said: (String) -> Unit
) {
    val text = remember(name) { mutableStateOf(start) }
    LpDialog(
        title = "Note for $name",
        onClose = close,
        actions = {
            PillButton("Save", LpIcons.Check, onClick = {
                close()
                c.scope.launch {
                    saveDeviceNote(say = said, c = c, s = s, name = name, text = text.value)
                }
            }, style = PillStyle.FILLED)
        }
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(Spacing.rowGap)) {
            Fact("A few words about this device, like where it is or what it's for", LpIcons.Notes)
            // The field has no label, and input is cut to 200 characters on each change.
            LpField("", text.value, onChange = { text.value = it.take(200) },
                placeholder = "Note, e.g. main laptop, kept at home")
            // Clearing is only offered when the device already has a note. It saves an empty note
            // through clearDeviceNote.
            if (start.isNotBlank()) {
                PillButton("Clear the note", LpIcons.Trash, onClick = {
                    close()
                    c.scope.launch { clearDeviceNote(say = said, c = c, s = s, name = name) }
                }, modifier = Modifier.fillMaxWidth(), style = PillStyle.OUTLINED)
            }
        }
    }
}

@Composable
fun NoteLineButton(note: String?, onEdit: () -> Unit) {
    // The whole row is one button that calls onEdit. A null note shows the "Add a note" prompt in
    // the faint colour.
    Row(
        modifier = Modifier
            .padding(top = 4.dp)
            .clickable(role = Role.Button, onClick = onEdit),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(LpIcons.Notes, null, Modifier.size(15.dp),
            tint = if (note != null) Lp.cyan else Lp.faint)
        Spacer(Modifier.width(6.dp))
        Text(
            text = note ?: "Add a note",
            color = if (note != null) Lp.muted else Lp.faint,
            style = MaterialTheme.typography.bodySmall
        )
    }
}

// Prompt to put this device on the server's private network.
@Composable
private fun SecureDeviceRow(
    controller: Controller,
    server: Server,
) {
    val onPhone = controller.p.device.kind == "android"
    // A prompt that sends the user to set up this device on the server's private network.
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                // Dashed rounded outline around the whole row.
                .drawBehind {
                    // Drawn behind the content before padding is applied, so the dashed outline
                    // spans the row's full bounds. The dash pattern is 8 px drawn and 8 px
                    // skipped.
                    drawRoundRect(
                        color = Color.White.copy(alpha = 0.35f),
                        cornerRadius = CornerRadius(14.dp.toPx()),
                        style =
                            Stroke(
                                width = 1.5.dp.toPx(),
                                pathEffect = PathEffect.dashPathEffect(floatArrayOf(8f, 8f)),
                            ),
                    )
                }
                .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconBadge(LpIcons.Lock, Lp.cyan, 36.dp)
            Spacer(Modifier.width(10.dp))
            Text(
                "This device isn't on the network yet",
                Modifier.weight(1f),
                style =
                    MaterialTheme.typography.bodyLarge.copy(
                        color = Lp.strong,
                        fontWeight = FontWeight.SemiBold,
                    ),
            )
            InfoButton(
                "Secure this device",
                "Puts this device on ${server.name}'s private network through LibreVPN, so private apps open from here. It installs LibreVPN if it is missing and does every step itself; the only tap is Android's own Allow.",
            )
        }
        // The server's auto-secure flag is set first, then the screen switches to that server's
        // network screen. The flag is therefore already in place when that screen appears.
        PillButton(
            label = "Secure this device",
            icon = LpIcons.Bolt,
            onClick = {
                controller.networks.setAutoSecure(server.id)
                controller.screen = Screen.ServerNetwork(server.id)
            },
            modifier = Modifier.fillMaxWidth(),
            style = PillStyle.POSITIVE,
        )
    }
}

// This device's older sign-ins on the server, with a confirmed way to remove them.
@Composable
fun OldCopiesCard(
    c: Controller,
    s: Server,
    old: List<DeviceRow>,
) {
    // asking opens the confirmation, busy drives the button's loading state, and said holds the
    // last error, which is null when there is none.
    val asking = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val said = remember { mutableStateOf<String?>(null) }
    // "phone" on Android, "computer" everywhere else. This word is used in the title, the info
    // text and the confirmation.
    val device = if (c.p.device.kind == "android") "phone" else "computer"
    LpCard {
        CardTitle(
            LpIcons.Phone,
            "Old copies of this $device",
            old.size.plural("copy", "copies"),
        ) {
            InfoButton(
                "Old copies",
                "Older sign-ins of this $device on ${s.name}.",
            )
        }
        // Each old copy is shown by its label, and only the first box is highlighted.
        old.forEachIndexed { index, row ->
            EntryBox(index == 0) {
                Text(row.label, style = MaterialTheme.typography.bodyMedium, color = Lp.strong)
            }
        }
        VSpace(10)
        // The button only opens the confirmation; removal starts when the user confirms there.
        PillButton(
            label = "Remove these copies",
            icon = LpIcons.Trash,
            onClick = { asking.value = true },
            modifier = Modifier.fillMaxWidth(),
            style = PillStyle.OUTLINED,
            loading = busy.value,
            loadingLabel = "Removing…",
        )
        said.value?.let { text ->
            VSpace(8)
            NoteLine(text, Lp.amber, LpIcons.Warn)
        }
    }

    if (asking.value) {
        // On confirm, the dialog closes, the button shows loading and the old error is cleared,
        // all before the request starts. The callback clears busy and stores the error it
        // receives. A null error leaves no note on the card.
        ConfirmDialog(
            title = "Remove old copies?",
            body = "${old.size.plural("older copy", "older copies")} of this " +
                "$device will be signed out of ${s.name}. The one in use stays.",
            confirmLabel = "Remove",
            onConfirm = {
                asking.value = false
                busy.value = true
                said.value = null
                c.removeOldCopies(s) { error ->
                    busy.value = false
                    said.value = error
                }
            },
            onDismiss = { asking.value = false },
        )
    }
}

private fun readOldCopiesResult(state: MutableState<String?>): String? = state.value

/** Remove the old copies on the server. Gives feedback either way: how many copies
 *  were removed, or the error. */
private fun removeOldCopiesClick(
    controller: org.zalvotix.admin.app.Controller,
    server: Server,
    open: androidx.compose.runtime.MutableState<Boolean>,
    running: androidx.compose.runtime.MutableState<Boolean>,
    result: androidx.compose.runtime.MutableState<String?>,
) {
    // The confirmation is closed and the running flag raised before the request, so the button
    // shows progress at once.
    setOldCopiesOpen(open, false)
    setOldCopiesRunning(running, true)
    controller.pair.removeOldCopies(server) { copies, err ->
        setOldCopiesRunning(running, false)
        // The result slot takes the error, or null on success, which clears any earlier note.
        setOldCopiesResult(result, err)
        if (err == null) {
            // Success is also announced with the count the callback reports.
            controller.say("Removed ${plural(copies, "old copy", "old copies")}.")
        }
    }
}


/** A foldable list of devices for one person. The whole header row (title, line and
 *  chevron) toggles the fold; the add button is its own tap target. When expanded it
 *  shows the devices section and, if `more` is set, one quiet line to their apps, root
 *  login and Remove. The add pill shows a clock while the invite is being made. */
@Composable
fun PersonFold(
    selected: Boolean,
    title: String,
    line: String,
    tint: Color,
    open: Boolean,
    toggle: () -> Unit,
    add: (() -> Unit)?,
    more: (() -> Unit)?,
    adding: Boolean = false,
    addEnabled: Boolean = true,
    addLabel: String = "Add device",
    devices: @Composable ColumnScope.() -> Unit,
) {
    // The box is highlighted when selected. Everything below draws inside it, so the devices
    // appear as part of the same card.
    EntryBox(selected) {
        // whole header row toggles; the add button (if any) is its own tap target
        Row(Modifier.fillMaxWidth()
                .clickable(role = Role.Button, onClickLabel = if (open) "Hide devices" else "Show devices", onClick = toggle),
            verticalAlignment = Alignment.CenterVertically) {
            Icon(LpIcons.user, null, tint = tint, modifier = Modifier.size(20.dp))
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                OneLine(title, MaterialTheme.typography.bodyLarge)
                Text(line, color = Lp.faint, maxLines = 2, style = MaterialTheme.typography.bodySmall)
            }
            if (add != null) {
                Spacer(Modifier.width(8.dp))
                // The add pill has its own click handler, so tapping it does not toggle the fold.
                // While adding is true its label and icon change to show the invite is being made.
                PillButton(
                    if (adding) "Making invite…" else addLabel,
                    if (adding) LpIcons.clock else LpIcons.plus,
                    add,
                    Modifier,
                    PillStyle.PRIMARY,
                    addEnabled,
                    true,
                )
            }
            Spacer(Modifier.width(4.dp))
            // The chevron's description matches the row's click label.
            Icon(if (open) LpIcons.chevronUp else LpIcons.chevronDown,
                 if (open) "Hide devices" else "Show devices",
                 tint = Lp.muted, modifier = Modifier.size(22.dp))
        }
        if (open) {
            VSpace(10)
            // The 32 dp start padding equals the 20 dp icon plus the 12 dp spacer, so the devices
            // line up under the title.
            Column(Modifier.fillMaxWidth().padding(start = 32.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                devices()
                // The link to the person's apps, root login and Remove only appears when a more
                // handler is given.
                if (more != null) {
                    Text("Their apps, root login and Remove", color = Lp.cyan,
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.padding(top = 6.dp).clickable(role = Role.Button, onClick = more))
                }
            }
        }
    }
}

@Composable
private fun ServerLoginsCard(c: Controller, server: Server) {
    val users = c.users
    // Keyed on the server id. The user list is only fetched when none is held yet for this server.
    LaunchedEffect(server.id) { if (users.users(server) == null) users.load(server) }
    // A null list means the logins are still loading, so the subtitle reads "Looking…" instead of
    // a count.
    val list = users.users(server)
    // The app's own login, handed to each row's details.
    val applogin = users.appLogin(server)
    LpCard {
        CardTitle(
            LpIcons.key, "Server logins",
            list?.let { plural(it.size, "login") } ?: "Looking\u2026",
            action = {})
        // A load error for this server is shown above the rows.
        users.errors[server.id]?.let { m ->
            VSpace(8)
            NoteLine(m, Lp.amber, LpIcons.warn)
        }
        // Tapping a row records this server and that user as open. The line at the end then shows
        // the users sheet. The click lambda is remembered per users, server and user, so it is not
        // rebuilt on every recomposition.
        if (list != null) list.forEachIndexed { i, u ->
            Column(
                modifier = Modifier.fillMaxWidth().clickable(
                    onClick = remember(users, server, u) { { users.open = server.id; users.openUser = u.name } }
                ),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start) {
            // uid 0 gets the shield icon and locked logins are muted. Only the first row gets the
            // first-row treatment.
            ListRowItem(
                if (u.uid == 0) LpIcons.shield else LpIcons.user,
                if (u.locked) Lp.muted else Lp.cyan,
                i == 0, {},
                details = serverUserDetails(u, applogin))
            }
        }
    }
    // The users sheet belongs to whichever server id is recorded as open, so it only appears under
    // that server's card.
    if (users.open == server.id) UsersSheet(c, server)
}

/**
 * Asks whose device is being added: each enabled person on the server gets an
 * invite row, and a last row adds a device without a person.
 */
@Composable
fun AddDeviceChooser(c: Controller, s: Server, close: () -> Unit) {
    val people = c.peopleHub
    // Disabled people are left out. Until the people are loaded this list is empty.
    val roster = (people.people[s.id].orEmpty()).filterNot { it.disabled }
    // Shows the loading note only while the people list is still on its way.
    val reading = c.hasSsh(s) && people.people[s.id] == null &&
        people.errors[s.id] == null && people.noSignIn[s.id] != true
    // Loads the people once per server, unless they are already held or a load is already running.
    LaunchedEffect(s.id) {
        if (people.people[s.id] == null && people.busy[s.id] != true) people.load(s)
    }
    // Each person's row makes an invite. Admins get a full-access device code and others get their
    // own invite. The rows are enabled by canInvite, and a final row adds a device without a
    // person.
    val entries = roster.map { p ->
        MenuItem(
            icon = if (p.owner) LpIcons.crown else LpIcons.user,
            text = if (p.owner) "${p.name} (Owner)" else p.name,
            line = if (p.admin) "A one-time code: this device gets full access to ${s.name}, like this PC"
                       else "A one-time invite: it signs in as ${p.name} and joins ${s.name}'s private network",
            enabled = people.canInvite(s)
        ) {
            // The sheet closes and the People section opens before the invite is made. The work
            // runs on the controller's scope, so it keeps running after this sheet is gone.
            close(); c.openSection(s, ServerSection.PEOPLE)
            c.say("Making an invite for ${p.name}\u2026")
            c.scope.launch { makeInvite(people, s, p, c) }
        }
    } + MenuItem(
        icon = LpIcons.monitor,
        text = "A device without a person",
        line = "A TV or an old laptop without the app",
        enabled = c.hasSsh(s)
    ) { close(); people.addDeviceNext = true; c.openSection(s, ServerSection.PEOPLE) }
    OptionsSheet(
        title = "Add a device",
        subtitle = "Whose device is it?",
        items = entries,
        loading = if (reading) "Loading people\u2026" else null,
        close = close)
}

/**
 * The People section: the people on the server and their open invites, with a menu to resend or
 * cancel an invite, the add-a-person card, and the server's own logins.
 */
@Composable
fun ServerPeopleSection(c: Controller, s: Server) {
    // Lists the server's people with their invites, devices and sheets, plus the add cards and the
    // server's logins. Every piece of UI state is remembered per server id.
    val hub = c.peopleHub
    // People are loaded only if missing and not busy. Invites and devices are read again every
    // time the section opens for a server.
    LaunchedEffect(s.id) {
        if (hub.people[s.id] == null && hub.busy[s.id] != true) hub.load(s)
        hub.loadInvites(s)
        hub.loadDevices(s)
    }
    val scope = rememberCoroutineScope()
    // Every state below is keyed on s.id, so switching to another server resets all open sheets,
    // dialogs and errors.
    val adding = remember(s.id) { mutableStateOf(false) }
    val menu = remember(s.id) { mutableStateOf<People.OpenInvite?>(null) }
    // The person whose sheet is open, by username; what a person's or a device's action says goes to error.
    val openPerson = remember(s.id) { mutableStateOf<String?>(null) }
    // One shared message slot. Person, vault and device actions all write their problems here, and
    // the card shows the slot when it is not empty.
    val error = remember(s.id) { mutableStateOf("") }
    val resetting = remember(s.id) { mutableStateOf<AppPerson?>(null) }
    val removing = remember(s.id) { mutableStateOf<People.Person?>(null) }
    // The device name whose removal is in progress, or null when none is.
    val busyDevice = remember(s.id) { mutableStateOf<String?>(null) }
    val openDevice = remember(s.id) { mutableStateOf<String?>(null) }
    val removingDevice = remember(s.id) { mutableStateOf<DevRow?>(null) }
    val noteFor = remember(s.id) { mutableStateOf<DevRow?>(null) }
    // "A device without a person" in the Add a device sheet opens this section on the add card.
    val addingDevice = remember(s.id) { mutableStateOf(hub.addDeviceNext.also { hub.addDeviceNext = false }) }
    val people = hub.people[s.id].orEmpty()
    // Read once per composition, and the same instant is given to every row's age text.
    val now = c.p.now()
    // A person's devices from their status, then the server's devices that belong to no listed person.
    val devsOf = people.associate { p ->
        p.username to p.devices.orEmpty().map { DevRow(it.name, it.address, it.platform, it.connected, it.lastHandshakeMs, it.note, it.app, if (it.app) it.deviceId else null) }
    }
    // Server devices whose person matches neither the username nor the display name of any listed
    // person. For example, a device for "lena" is dropped when someone has the username "lena".
    // These rows are always marked as not from the app.
    val others = hub.serverDevices[s.id].orEmpty().filter { d -> people.none { d.person in setOf(it.username, it.name) } }
        .mapTo(ArrayList()) { DevRow(it.name, it.address, it.platform, it.connected, it.lastHandshakeMs, it.note, false) }
    // The person and invite list is built as a content object and drawn inside the card. Invites
    // are never marked as waiting.
    val content = ServerPeopleCardContent(
        ssh = hub.canInvite(s), hub = hub, server = s,
        people = people, open = hub.openInvites[s.id].orEmpty(),
        onInvite = { adding.value = true }, signIn = hub.noSignIn[s.id] != true,
        menu = menu, now = now, waiting = emptySet(), onOpen = { openPerson.value = it },
    )
    LpCard {
        with(content) { Content() }
        // The content builders return ColumnScope functions, which are called with the card's
        // scope as this.
        OthersDevicesContent(others, c, s, now, busyDevice, openDevice)(this)
        error.value.takeIf { it.isNotEmpty() }?.let { NoteLine(it, Lp.amber, LpIcons.warn) }
    }
    // The person sheet is found by username. If that person is no longer in the list, no sheet
    // shows even though openPerson still holds the name.
    people.firstOrNull { it.username == openPerson.value }?.let { p ->
        val devs = devsOf[p.username].orEmpty()
        LpSheet(p.name, s.name, onClose = { openPerson.value = null }, icon = LpIcons.user) {
            personSheetContent(c, s, p, scope, hub, devs, error, openPerson, resetting, removing)(this)
            // Only the open invites whose person equals this person's username appear in their
            // sheet.
            PersonFoldContent(devs, hub.openInvites[s.id].orEmpty().filter { it.person == p.username }, c, s, p, now, busyDevice, openDevice, menu)(this)
        }
    }
    (devsOf.values.flatten() + others).firstOrNull { it.name == openDevice.value }?.let { d ->
        LpSheet(d.name, s.name, onClose = { openDevice.value = null }, icon = LpIcons.monitor) {
            NoteLineButton(d.note) { noteFor.value = d }
            PillButton("Remove this device", LpIcons.trash, { removingDevice.value = d }, Modifier.fillMaxWidth(), PillStyle.DANGER)
        }
    }
    // The note dialog's messages go to the shared error slot. Closing it clears noteFor.
    noteFor.value?.let { d -> DeviceNoteDialog(c, s, d.name, d.note.orEmpty(), close = { noteFor.value = null }) { error.value = it } }
    // Each confirm is driven by its own state. Yes is handled by the action object, and dismiss
    // just clears the state.
    removing.value?.let { p ->
        ConfirmDialog("Remove ${p.name}?", "${p.name} and all their devices are signed out of ${s.name} at once.", "Remove",
            PeopleUiPersonAction(scope, removing, hub, s, p, error)) { removing.value = null }
    }
    resetting.value?.let { ap ->
        ConfirmDialog("Reset ${ap.name ?: ap.username}'s vault?", "Their passwords on ${s.name} are gone for good.", "Reset",
            PeopleUiAppPerson(scope, resetting, c, s, ap, error)) { resetting.value = null }
    }
    removingDevice.value?.let { d ->
        ConfirmDialog("Remove ${d.name}?", "It is signed out of ${s.name} at once.", "Remove",
            PeopleUiDevRow(d, scope, removingDevice, busyDevice, hub, s, error)) { removingDevice.value = null }
    }
    // The add-person card appears below the list while adding is true, and its done callback hides
    // it again.
    if (adding.value) AddPersonCard(c, s, say = { c.say(it) }, done = { adding.value = false })
    if (addingDevice.value) AddDeviceCard(c, s.id) { addingDevice.value = false }
    for (d in c.devices.devicesOf(s)) VpnDeviceCard(c, d)
    ServerLoginsCard(c, s)
    // The invite menu shows for the invite stored in menu. Both choices close the menu before
    // launching their work.
    menu.value?.let { invite ->
        OptionsSheet(invite.person, "Open invite", listOf(
            MenuItem(LpIcons.refresh, "Resend") { menu.value = null; scope.launch { c.resendInvite(s, invite) } },
            MenuItem(LpIcons.trash, "Cancel the invite", danger = true) {
                menu.value = null; scope.launch { cancelInviteAndSay(hub, s, invite, c) }
            },
        ), close = { menu.value = null })
    }
}

/** The remove confirm's yes ([PeopleUiPersonAction]): it closes, and the person is removed; what went wrong lands in [error]. */
@Suppress("UNCHECKED_CAST")
internal fun onPersonAction(scope: CoroutineScope, asking: MutableState<*>, hub: PeopleHub, server: Server, person: People.Person, error: MutableState<*>) {
    (asking as MutableState<People.Person?>).value = null
    // The confirm state is cleared first, so the dialog closes before the removal runs.
    scope.launch { removePerson(hub, server, person, error as MutableState<String>) }
}

/** The vault reset's yes ([PeopleUiAppPerson]): it closes, and the vault is reset; what went wrong lands in [error]. */
@Suppress("UNCHECKED_CAST")
internal fun onAppPerson(scope: CoroutineScope, asking: MutableState<*>, controller: Controller, server: Server, person: AppPerson, error: MutableState<*>) {
    (asking as MutableState<AppPerson?>).value = null
    // The dialog state is cleared, then the vault reset runs. Its problem, if any, is written into
    // error.
    scope.launch { resetVaultError(controller, server, person, error as MutableState<String?>) }
}

/** A device's remove yes ([PeopleUiDevRow]): it closes, the row is busy until the devices are read again. */
@Suppress("UNCHECKED_CAST")
internal fun onDevRow(row: DevRow, scope: CoroutineScope, asking: MutableState<*>, busyDevice: MutableState<*>, hub: PeopleHub, server: Server, error: MutableState<*>) {
    (asking as MutableState<DevRow?>).value = null
    // The row's name is marked busy before the launch, so the row shows progress at once.
    val busy = (busyDevice as MutableState<String?>).apply { value = row.name }
    val said = error as MutableState<String?>
    // App devices and other devices are removed by different calls. Both reload the devices and
    // receive the busy and message states.
    scope.launch { if (row.app) removeAppDeviceAndReload(hub, server, row, said, busy) else removeDeviceAndReload(hub, server, row.name, said, busy) }
}

private fun setUsername(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setDisplayName(state: MutableState<String>, value: String) {
    state.value = value
}

/** Adds the person typed into the card; see [PeopleUiAddPersonCardSubmit]. */
private suspend fun CoroutineScope.sendPerson(
    controller: Controller, server: Server, say: (String) -> Unit, done: () -> Unit,
    user: MutableState<String>, name: MutableState<String>, all: MutableState<Boolean>, busy: MutableState<Boolean>,
) = PeopleUiAddPersonCardSubmit(controller, server, say, done, user, name, all, busy).invoke(this)

/** Cancels [invite] on [server]; a problem is said. */
private suspend fun cancelInvite(controller: Controller, server: Server, invite: People.Invite) {
    // cancelInvite returns a message or null, and only a message is shown to the user.
    controller.peopleHub.cancelInvite(server, invite.id)?.let { controller.say(it) }
}

/** Saves the note of device [name]; see [PeopleUiDeviceNoteDialog]. */
private suspend fun CoroutineScope.saveDeviceNote(say: (String) -> Unit, c: Controller, s: Server, name: String, text: String) =
    PeopleUiDeviceNoteDialog(say, c, s, name, mutableStateOf(text)).invoke(this)

/**
 * Clearing a note is the same as saving an empty one.
 */
private suspend fun CoroutineScope.clearDeviceNote(say: (String) -> Unit, c: Controller, s: Server, name: String) =
    saveDeviceNote(say, c, s, name, "")

private fun setOldCopiesOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setOldCopiesRunning(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setOldCopiesResult(state: MutableState<String?>, value: String?) {
    state.value = value
}

/** A server login's row: its name, and what it is. */
private fun serverUserDetails(u: ServerUser, applogin: String?): @Composable ColumnScope.() -> Unit = {
    Text(u.name, style = MaterialTheme.typography.bodyMedium, color = if (u.locked) Lp.muted else Lp.strong)
    val what = listOfNotNull(
        "root".takeIf { u.uid == 0 },
        "admin".takeIf { u.admin && u.uid != 0 },
        "the app's login".takeIf { u.name == applogin },
        "locked".takeIf { u.locked },
        u.lastLogin?.let { "last in $it" },
    )
    if (what.isNotEmpty()) Text(what.joinToString(" \u00b7 "), style = MaterialTheme.typography.bodySmall, color = Lp.faint)
}

/** Makes an invite for [p]; the invite sheet opens when it is made, else the problem is said. */
private suspend fun makeInvite(people: PeopleHub, s: Server, p: People.Person, c: Controller) {
    // The admin flag comes from the person, which picks between a full-access code and a normal
    // invite. A returned message means the invite failed.
    people.invite(s, p.username, admin = p.admin)?.let { c.say(it) }
}

/** A column of choices in an entry box. */
@Composable
private fun EntryColumn(content: @Composable ColumnScope.() -> Unit) {
    // A full-width column with 2 dp between choices.
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(2.dp), content = content)
}

/** One choice: a radio mark, [text] and the [secondaryText] under it. */
@Composable
private fun EntryItem(selected: Boolean, onClick: () -> Unit, text: String, secondaryText: String) {
    // The whole row carries the radio role and the same onClick as the RadioButton, so a tap on
    // either the text or the mark selects the choice.
    Row(
        Modifier.fillMaxWidth().clickable(role = Role.RadioButton, onClick = onClick).padding(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        RadioButton(selected = selected, onClick = onClick)
        Spacer(Modifier.width(8.dp))
        Column(Modifier.weight(1f)) {
            Text(text, style = MaterialTheme.typography.bodyMedium, color = Lp.strong)
            Text(secondaryText, style = MaterialTheme.typography.bodySmall, color = Lp.faint)
        }
    }
}
