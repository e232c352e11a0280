/*
 * Compose screens and cards for the vault: which device keys can reach one server, the LibreBackup
 * settings page, the other-devices page with its join requests, the ways to bring a Keyring to
 * this device, and the restore and join steps that follow from them. All lasting state is read
 * from and written to the VaultModel passed in. The composables keep only dialog flags, form
 * visibility and typed passwords in remember. StartOptions sets the model's start step and moves
 * to the AddServer screen, and RestoreSteps then draws the card for that step. Two places poll the
 * model from LaunchedEffect loops while they are on screen.
 */
package org.zalvotix.vault.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import org.zalvotix.admin.ui.Btn
import org.zalvotix.admin.ui.ButtonRow
import org.zalvotix.admin.ui.CardTitle
import org.zalvotix.admin.ui.ConfirmDialog
import org.zalvotix.admin.ui.EntryBox
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpField
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.PillStyle
import org.zalvotix.admin.ui.StatusCard
import org.zalvotix.admin.ui.Tone
import org.zalvotix.vault.core.DeviceRow
import org.zalvotix.vault.core.SyncProof

/**
 * Splits the rows for the server in v into named keys and unnamed strangers. Until the model
 * reports deviceLogin true for this server id, only the flow for allowing this device is shown.
 * After that come the known list and a second card for the strangers, where each one can be named
 * or removed.
 */
@Composable
internal fun DevicesCards(m: VaultModel, v: ServerView) {
    val id = v.conn.id
    // Keyed on the id, so it runs once per server and runs again only when the view moves to
    // another server, not on every recomposition.
    LaunchedEffect(id) { m.prepareDevices(v) }
    // Null until the model has rows for this id; orEmpty below turns that into empty lists, so
    // login true with no rows yet shows "No devices found".
    val rows = m.deviceRows[id]
    // Keyed on the server id, so switching servers resets the login name to "root". The states
    // below are keyed the same way and reset too.
    var user by remember(id) { mutableStateOf("root") }
    // These are kept as State objects as well as the delegated vars below, because the State
    // itself is passed to RemoveDeviceButton and DeviceCardContent, which set it from inside child
    // composables. The delegates on the next lines read and write the same states.
    val removingState = remember(id) { mutableStateOf<DeviceRow?>(null) }
    val namingState = remember(id) { mutableStateOf<DeviceRow?>(null) }
    val nameTextState = remember(id) { mutableStateOf("") }
    var removing by removingState
    var naming by namingState
    var nameText by nameTextState
    // A non-null name marks a key as one of the user's devices. For example, rows [phone, unnamed,
    // laptop] give known = [phone, laptop] and strangers = [the unnamed row].
    val known = rows.orEmpty().filter { it.name != null }
    val strangers = rows.orEmpty().filter { it.name == null }

    VCard {
        CardTitle(LpIcons.user, "Devices with access", "Phones and PCs that can reach this server.")
        // != true also catches null, so a server with no answer yet shows the allow flow, not the
        // list.
        if (m.deviceLogin[id] != true) {
            // AllowDeviceButton(m, v) returns a function, which the trailing lambda calls with its
            // own argument.
            StatusRow(
                Lp.amber,
                LpIcons.key,
                "This device can't list them yet",
                "${v.name} has to allow this device's key once.",
                m.busy,
                true,
            ) { AllowDeviceButton(m, v)(it) }
            m.deviceMessage[id]?.let { Warn(it) }
            // Shown only when the model marks this server as needing the key added by hand. The
            // user copies the key across, types the login name, and Check access retries through
            // connectDevices with that name.
            if (m.deviceManual[id] == true) {
                Note(
                    "The ZalvoTix app can't allow it by itself yet. " +
                        "Add this line to ${v.name}'s authorized keys, then check again.",
                    LpIcons.key,
                )
                KeyBox("This device's key", m.ownPublic, m.platform::copy)
                LpField(
                    "",
                    user,
                    { user = it },
                    placeholder = "Login name",
                )
                // Check access stays disabled while the login name is blank.
                ButtonRow(
                    listOf(
                        Btn(
                            "Check access",
                            LpIcons.check,
                            PillStyle.POSITIVE,
                            user.isNotBlank(),
                        ) { m.connectDevices(v, user) }.spin(m, "Checking…"),
                    ),
                )
            }
        } else {
            if (known.isEmpty()) {
                Note("No devices found", LpIcons.infoCircle, muted = true)
            }
            // The !! cannot throw here, since known holds only rows with a non-null name; first is
            // true only for index 0.
            known.forEachIndexed { i, d ->
                Row1(
                    LpIcons.phone,
                    Lp.cyan,
                    d.name!! + (if (d.own) " · this device" else ""),
                    "Key ${d.shortId}",
                    first = i == 0,
                    onClick = null,
                ) { RemoveDeviceButton(d, removingState)() }
            }
            // On this side a deviceMessage shows as a green note, while the same map entry shows
            // as a Warn on the allow side above.
            m.deviceMessage[id]?.let { Note(it, LpIcons.check, Lp.green) }
        }
    }

    // Strangers appear only after login, so old rows are never listed while the allow flow is
    // showing.
    if (m.deviceLogin[id] == true && strangers.isNotEmpty()) {
        VCard {
            CardTitle(
                LpIcons.alert,
                "Not recognised",
                "Keys on ${v.name} that belong to none of your devices.",
            )
            strangers.forEachIndexed { i, d ->
                EntryBox(first = i == 0) {
                    DeviceCardContent(d, namingState, nameTextState, removingState)
                }
            }
            // One naming form sits under all the stranger entries and edits the row held in
            // namingState. Save passes the typed text to nameDevice and then clears naming. This
            // block leaves nameText as it was.
            naming?.let { target ->
                LpField(
                    "",
                    nameText,
                    { nameText = it },
                    placeholder = "Device name",
                )
                ButtonRow(
                    listOf(
                        Btn("Cancel", LpIcons.x) { naming = null },
                        Btn(
                            "Save name",
                            LpIcons.check,
                            PillStyle.POSITIVE,
                            nameText.isNotBlank(),
                        ) {
                            m.nameDevice(v, target, nameText)
                            naming = null
                        },
                    ),
                )
            }
        }
    }

    // A single confirm dialog for whichever row removingState holds. Both buttons clear removing,
    // and confirm does so before calling removeDevice. A row with a null name is called "this key"
    // in the title and "key" on the button.
    removing?.let { d ->
        val consequence =
            if (d.own) {
                "This is the device you are using. It will no longer reach ${v.name}."
            } else {
                "It will no longer reach ${v.name}. If anything goes wrong, nothing is removed."
            }
        ConfirmDialog(
            title = "Remove ${d.name ?: "this key"}?",
            message = consequence,
            confirm = "Remove ${d.name ?: "key"}",
            onConfirm = {
                removing = null
                m.removeDevice(v, d)
            },
            onDismiss = { removing = null },
        )
    }
}

/**
 * With no backupName, shows the add form; its note includes autoBackupProblem when the model has
 * one. With a name, the status card is WARN while backupPending and GOOD otherwise. A pending save
 * reads "Waiting to save. Last saved …", with the age from ago(now, backupAt).
 */
@Composable
internal fun BackupServerScreen(m: VaultModel) {
    // Passed to BackupServerStatusContent, which can set it to open the remove dialog at the
    // bottom of this screen.
    val removingState = remember { mutableStateOf(false) }
    var removing by removingState
    VaultPage("LibreBackup", "A locked copy of the Keyring", LpIcons.cloud, onBack = {
        m.go(Screen.Settings)
    }) {
        val name = m.backupName
        if (name == null) {
            val note =
                m.autoBackupProblem?.let { "The ZalvoTix app couldn't add it by itself: $it" }
                    ?: "Add one to bring the Keyring back on a new device."
            StatusCard(Tone.PLAIN, "No LibreBackup yet", note, LpIcons.cloud)
            BackupLinkCard(
                m,
                "Add your LibreBackup",
                "Paste the link from its Connect the app page.",
                "Add LibreBackup",
            ) { m.addBackupServer() }
        } else {
            StatusCard(
                if (m.backupPending) Tone.WARN else Tone.GOOD,
                name,
                (if (m.backupPending) "Waiting to save. " else "") +
                    "Last saved ${ago(System.currentTimeMillis(), m.backupAt)}. It can't open the copy.",
                LpIcons.cloud,
            ) { BackupServerStatusContent(m, removingState)(this) }
            VCard { WeeklyCardContent(m)(this) }
            // The replace card shows only while replacingBackup is set, and like the add card it
            // calls addBackupServer.
            if (m.replacingBackup) {
                BackupLinkCard(
                    m,
                    "Replace your LibreBackup",
                    "Paste the link of the new one. The copy goes there from now on.",
                    "Replace LibreBackup",
                ) { m.addBackupServer() }
            }
        }
    }
    // The title reads backupName when the dialog is drawn and falls back to "LibreBackup".
    if (removing) {
        ConfirmDialog(
            title = "Remove ${m.backupName ?: "LibreBackup"}?",
            message = "LibreVault stops saving there. The copy already on it stays.",
            confirm = "Remove",
            onConfirm = {
                removing = false
                m.removeBackupServer()
            },
            onDismiss = { removing = false },
        )
    }
}

/**
 * The link and source fields are bound to formLink and formSource on the model, so their text
 * carries over between every card that uses them. StartOptions clears formLink before it switches
 * to a restore or join step.
 */
@Composable
internal fun BackupLinkCard(
    m: VaultModel,
    title: String,
    line: String,
    action: String,
    go: () -> Unit,
) {
    VCard {
        CardTitle(LpIcons.cloud, title, line)
        LpField(
            "",
            m.formLink,
            { m.formLink = it },
            placeholder = "zalvotix://backup?…",
            trailing = { BackupLinkCardContent(m)() },
        )
        // Starts open only if formSource already has text; tapping the hint opens it. The remember
        // has no key, so clearing formSource later does not hide the field again.
        var showSource by remember { mutableStateOf(m.formSource.isNotBlank()) }
        if (showSource) {
            LpField(
                "",
                m.formSource,
                { m.formSource = it },
                placeholder = "This device's private address",
            )
        } else {
            Text(
                "This device has more than one private network?",
                color = Lp.faint,
                style = MaterialTheme.typography.bodySmall,
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .clickable { showSource = true }
                        .padding(vertical = 4.dp),
            )
        }
        // The colour depends on the prefix: a message that starts with "LibreBackup has" is shown
        // green, and any other message amber.
        m.backupMessage?.let {
            Warn(
                it,
                if (it.startsWith("LibreBackup has")) {
                    Lp.green
                } else {
                    Lp.amber
                },
            )
        }
        // The action is enabled only while the link is non-blank; pressing it calls go.
        ButtonRow(
            listOf(
                Btn(action, LpIcons.arrowRight, PillStyle.POSITIVE, m.formLink.isNotBlank(), go).spin(m, "Adding…"),
            ),
        )
    }
}

@Composable
internal fun OtherDevicesScreen(m: VaultModel) {
    // LaunchedEffect(Unit) starts once when the screen is shown. The first refreshPeers runs at
    // once and then every 3 s, until leaving the screen cancels the coroutine and ends the loop.
    LaunchedEffect(Unit) {
        while (true) {
            m.refreshPeers()
            delay(3_000)
        }
    }
    VaultPage("Other devices", "Kept in step with this one", LpIcons.phone, onBack = {
        m.go(Screen.Settings)
    }) {
        StatusCard(
            if (m.peers.isEmpty()) Tone.PLAIN else Tone.GOOD,
            if (m.peers.isEmpty()) "No other devices yet" else "${plural(m.peers.size, "other device")} in step",
            "Only the locked Keyring travels, over LibreVPN.",
            LpIcons.phone,
        )
        // Pending join requests appear above the peers card, between the status card and the list.
        JoinRequests(m)
        if (m.peers.isNotEmpty()) {
            VCard { OtherDevicesCardContent(m) }
        }
        VCard { otherDevicesHelp() }
    }
}

@Composable
internal fun JoinRequests(m: VaultModel) {
    // One warning card per pending request, with its code formatted by SyncProof.spaced. Allow and
    // deny pass that request to the model.
    for (req in m.joinRequests) {
        StatusCard(
            Tone.WARN,
            "${req.name} wants to join",
            "Code ${SyncProof.spaced(req.code)}. " +
                "Allow it only if the other screen shows the same code.",
            LpIcons.phone,
        ) {
            ButtonRow(
                listOf(
                    Btn("Don't allow", LpIcons.x, onClick = { m.deny(req) }),
                    Btn("Allow", LpIcons.check, PillStyle.POSITIVE) { m.allow(req) },
                ),
            )
        }
    }
}

/**
 * The keyringOffer row appears only when an offer exists, and without one the first flag moves to
 * the restore row. Each choice calls go(Screen.AddServer(false)) only when the screen is not
 * already an AddServer, so a tap there just changes start.
 */
@Composable
internal fun StartOptions(
    m: VaultModel,
    title: String = "Already use LibreVault?",
    line: String? = "Bring your Keyring to this device.",
) {
    VCard {
        CardTitle(LpIcons.refresh, title, line)
        val offer = m.keyringOffer
        if (offer != null) {
            Row1(
                LpIcons.key,
                Lp.cyan,
                "Get it from ${offer.name}",
                "Kept there, locked. Your Keyring password opens it.",
                first = true,
                onClick = {
                    m.getFromServer()
                    if (m.screen !is Screen.AddServer) m.go(Screen.AddServer(false))
                },
            )
        }
        m.fetchMessage?.let { Warn(it) }
        // Restore and join each clear formLink and their own message before setting start, so the
        // next form opens empty.
        Row1(
            LpIcons.cloud,
            Lp.cyan,
            "Restore from my LibreBackup",
            "Its link and your Keyring password",
            first = offer == null,
            onClick = {
                m.formLink = ""
                m.backupMessage = null
                m.start = Start.RestoreLink
                if (m.screen !is Screen.AddServer) m.go(Screen.AddServer(false))
            },
            badge = { FwdIcon() },
        )
        Row1(
            LpIcons.phone,
            Lp.cyan,
            "Get it from my other device",
            "Over LibreVPN, allowed on that device",
            first = false,
            onClick = {
                m.formLink = ""
                m.joinMessage = null
                m.start = Start.JoinForm
                if (m.screen !is Screen.AddServer) m.go(Screen.AddServer(false))
            },
        )
    }
}

@Composable
internal fun RestoreSteps(m: VaultModel) {
    // Draws one card for the current start step. Any other step draws nothing here. The Back
    // buttons return to Start.Form.
    when (m.start) {
        Start.RestoreLink -> {
            BackupLinkCard(
                m,
                "Your LibreBackup",
                "Paste the link from its Connect the app page.",
                "Continue",
            ) { m.restorePair() }
            // This Back button sits outside BackupLinkCard, under the card.
            ButtonRow(listOf(Btn("Back", LpIcons.arrowLeft) { m.start = Start.Form }))
        }
        Start.RestoreMain -> {
            MainPasswordCard(
                m,
                "Open your Keyring",
                "It opens the locked copy on your LibreBackup.",
            ) { m.restoreMain(it) }
        }
        Start.JoinForm -> {
            VCard {
                CardTitle(
                    LpIcons.phone,
                    "Your other device",
                    "Its address on your private network, like 10.8.0.2.",
                )
                LpField(
                    "",
                    m.formLink,
                    { m.formLink = it },
                    placeholder = "Address of the other device",
                )
                LpField(
                    "",
                    m.formSource,
                    { m.formSource = it },
                    placeholder = "This device's private address (optional)",
                )
                m.joinMessage?.let { Warn(it) }
                ButtonRow(
                    listOf(
                        Btn("Back", LpIcons.arrowLeft) { m.start = Start.Form },
                        Btn("Ask to join", LpIcons.arrowRight, PillStyle.POSITIVE, m.formLink.isNotBlank()) {
                            m.joinAsk()
                        }.spin(m, "Asking…"),
                    ),
                )
            }
        }
        Start.JoinWaiting -> {
            // The delay comes first, so the first joinPoll runs 2.5 s after entering this step.
            // The loop stops when start changes and this branch leaves composition.
            LaunchedEffect(Unit) {
                while (true) {
                    delay(2_500)
                    m.joinPoll()
                }
            }
            StatusCard(
                Tone.WARN,
                "Code ${m.joinCode}",
                "Say yes on your other device when it shows the same code.",
                LpIcons.phone,
            ) { m.joinMessage?.let { Warn(it) } }
        }
        Start.JoinMain -> {
            MainPasswordCard(
                m,
                "Open your Keyring",
                "It opens the Keyring from your other device.",
            ) { m.joinMain(it) }
        }
        Start.ServerMain -> {
            // Switching in either direction clears lockedError, so a wrong-password message does
            // not carry over between the password card and the recovery card.
            if (m.fetchRecovery) {
                RecoverCard(
                    m,
                    onBack = {
                        m.fetchRecovery = false
                        m.lockedError = null
                    },
                    onRecover = { code, pw -> m.keyringFromServerWithRecovery(code, pw) },
                )
            } else {
                MainPasswordCard(
                    m,
                    "Open your Keyring",
                    "It opens the Keyring kept on ${m.fetchedName}.",
                ) { m.keyringFromServer(it) }
                // Remembered inside this branch, so the flag is dropped whenever fetchRecovery
                // switches to the recovery card.
                var forgot by remember { mutableStateOf(false) }
                VCard {
                    Row1(
                        LpIcons.key,
                        Lp.cyan,
                        "Use my recovery key or code",
                        "The recovery code you were shown when you chose your password works here",
                        first = true,
                        onClick = {
                            m.lockedError = null
                            m.fetchRecovery = true
                        },
                    )
                    if (m.fetchedIsMembers) {
                        Row1(
                            LpIcons.refresh,
                            Lp.cyan,
                            "I forgot it",
                            "Start a new Keyring on this device",
                            first = false,
                            onClick = { forgot = true },
                        )
                    }
                }
                if (forgot) {
                    ConfirmDialog(
                        title = "Start a new Keyring?",
                        message =
                            "Your old Keyring, and everything in your vault on ${m.fetchedName}, " +
                                "can't be opened again. The owner of ${m.fetchedName} is asked to reset " +
                                "your vault, and it starts fresh here once they do. They can't read it either way.",
                        confirm = "Start new",
                        onConfirm = {
                            forgot = false
                            m.startNewInstead()
                        },
                        onDismiss = { forgot = false },
                    )
                }
            }
        }
        else -> {}
    }
}

/**
 * The password lives only in this card's remember, not in the model, and each call site has its
 * own. Open checks isNotEmpty, not isNotBlank, so a password made only of spaces is still passed
 * to go. lockedError from the model shows beneath the field.
 */
@Composable
private fun MainPasswordCard(
    m: VaultModel,
    title: String,
    line: String,
    go: (String) -> Unit,
) {
    var pw by remember { mutableStateOf("") }
    VCard {
        CardTitle(LpIcons.key, title, line)
        LpField("", pw, { pw = it }, secret = true, placeholder = "Keyring password")
        m.lockedError?.let { Warn(it) }
        ButtonRow(
            listOf(
                Btn("Open", LpIcons.unlock, PillStyle.POSITIVE, pw.isNotEmpty()) { go(pw) }.spin(m, "Opening…"),
            ),
        )
    }
}

/** How another device joins: what to do on it, and where its request shows up here. */
@Composable
internal fun otherDevicesHelp() {
    // Draws straight into the caller's layout with no card of its own; OtherDevicesScreen wraps it
    // in a VCard.
    CardTitle(LpIcons.phone, "Add a device", null)
    Note(
        "Open LibreVault on the new device and choose to bring your Keyring from another device. " +
            "Its request shows up on this page, to be allowed here.",
        LpIcons.infoCircle,
    )
}

/** A public key under its [label], in full, with a button that hands it to [copy]. */
@Composable
internal fun KeyBox(label: String, key: String, copy: (String) -> Unit) {
    EntryBox {
        Text(label, color = Lp.faint, style = MaterialTheme.typography.bodySmall)
        // The key is shown in full in a monospace font, and the copy button's description repeats
        // the label.
        Text(key, color = Lp.strong, style = MaterialTheme.typography.bodySmall, fontFamily = FontFamily.Monospace)
        SmallIconButton(LpIcons.copy, "Copy $label") { copy(key) }
    }
}
