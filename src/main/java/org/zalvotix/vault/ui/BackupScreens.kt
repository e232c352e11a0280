/*
 * Compose screens for backup files, for opening a saved backup, and for making and using a
 * recovery key. Each screen reads its state from the VaultModel passed in and sends every user
 * action back to it, for example go, back, exportForOtherManager, makeRecoveryKey or
 * recoverWithKey. Short-lived input such as typed passwords, open menus and dialog flags is kept
 * in remembered mutableStateOf holders, so it survives recomposition but not leaving the
 * composable. Cards are drawn inside VaultPage and VCard containers, and the card contents are
 * built by helper objects or functions.
 */
package org.zalvotix.vault.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import org.zalvotix.admin.ui.Btn
import org.zalvotix.admin.ui.ButtonRow
import org.zalvotix.admin.ui.CardTitle
import org.zalvotix.admin.ui.ConfirmDialog
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpField
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.MetaChip
import org.zalvotix.admin.ui.PillButton
import org.zalvotix.admin.ui.PillStyle
import org.zalvotix.admin.ui.StatusCard
import org.zalvotix.admin.ui.Tone
import org.zalvotix.admin.ui.iconBoxFill
import org.zalvotix.vault.core.ItemType
import org.zalvotix.vault.core.Kind
import org.zalvotix.vault.core.LvaultKind
import org.zalvotix.vault.core.Recovery

/**
 * An on/off row whose icon, colour and chip all follow `on`: a green check and "On", or a cyan
 * lock with a muted "Off". Tapping the row calls onToggle, and `disabled` is handed on to Row1
 * unchanged.
 */
@Composable
internal fun Toggle(
    on: Boolean,
    title: String,
    hint: String,
    onToggle: () -> Unit,
    disabled: Boolean = false,
) {
    Row1(
        icon = if (on) LpIcons.check else LpIcons.lock,
        color = if (on) Lp.green else Lp.cyan,
        title = title,
        subtitle = hint,
        disabled = disabled,
        onClick = onToggle,
    ) {
        MetaChip(if (on) "On" else "Off", null, if (on) Lp.green else Lp.muted)
    }
}

/**
 * Backup files: save a locked file, or an unlocked one for moving to another
 * password manager.
 */
@Composable
fun BackupFilesScreen(m: VaultModel) {
    // menu, different and own belong to the save card, while warn only decides whether the
    // unlocked-export confirmation dialog is shown.
    val menu = remember { mutableStateOf(false) }
    val different = remember { mutableStateOf(false) }
    val own = remember { KeyEntry() }
    val warn = remember { mutableStateOf(false) }

    // What can be saved: the Keyring, the contents of one server's vault, or everything.
    val choices = remember(m.servers.size) {
        // The Keyring entry is added first and Everything last, so the list always has at least
        // two entries and choices.first() is always the Keyring. With two servers it holds four
        // choices: Keyring, server A, server B, Everything.
        buildList {
            add(SaveChoice(LvaultKind.KEYRING, null, "Your Keyring", "Each server's vault password"))
            m.servers.forEach {
                add(SaveChoice(LvaultKind.VAULTS, it, "The contents of ${it.name} vault", "Every login, note and card in it"))
            }
            add(SaveChoice(LvaultKind.BOTH, null, "Everything", "Your Keyring and the contents of every vault"))
        }
    }
    // Keyed on choices.size, so the selection goes back to the Keyring entry whenever the number
    // of choices changes. The choices list itself is rebuilt only when the server count changes.
    val picked = remember(choices.size) { mutableStateOf(choices.first()) }
    // Starts at the first server, or null when there are none. It has no key, so it keeps its
    // value for as long as this screen stays composed.
    val target = remember { mutableStateOf(m.servers.firstOrNull()) }
    val bwMenu = remember { mutableStateOf(false) }
    val bwPw = remember { mutableStateOf("") }

    VaultPage("Backup files", "A locked file you keep somewhere safe", LpIcons.file, onBack = { m.go(Screen.Settings) }) {
        // savedMessage wins over copiesMessage, so at most one note is shown.
        val note = m.savedMessage ?: m.copiesMessage
        if (note != null) {
            Note(note, LpIcons.infoCircle, strong = false)
        }

        // BackupFilesSaveCard returns a value that is called with the card's scope, while the
        // later cards are objects whose Content() runs inside `with`.
        VCard { BackupFilesSaveCard(own, m, picked, menu, choices, different)(this) }
        VCard { BackupFilesOpenCard(m)(this) }
        VCard { BackupFilesExportCard(warn)(this) }

        VCard {
            with(BackupBitwardenCard(m, bwMenu, target, bwPw)) { Content() }
        }

        VCard {
            with(BackupSheetCard(m)) { Content() }
        }
    }

    // Confirming clears the flag first and then exports. Dismissing only clears the flag, so
    // nothing is written.
    if (warn.value) {
        ConfirmDialog(
            title = "Save without a lock?",
            body = "The file will not be locked. It shows every password in plain text, so " +
                "anyone who finds it can read them. Use it only to move to another password " +
                "manager, then delete it.",
            confirmLabel = "Save the unlocked file",
            onConfirm = { warn.value = false; m.exportForOtherManager() },
            onDismiss = { warn.value = false },
        )
    }
}

/**
 * Open a backup file: ask for its password, then show what it holds.
 */
@Composable
fun OpenFileScreen(m: VaultModel) {
    val name = m.fileName
    // Keyed on the file name, so opening a different file starts with an empty password field.
    val pass = remember(name) { mutableStateOf("") }
    val c = m.fileContents
    VaultPage(
        title = m.fileName.orEmpty(),
        subtitle = m.fileKind?.words ?: "Backup file",
        icon = LpIcons.file,
        onBack = { m.back() },
    ) {
        // A null fileContents means the file has not been opened yet, so the password card is
        // shown in place of the summary.
        if (c == null) {
            VCard { with(OpenFileCard(m, pass)) { Content() } }
        } else {
            // What is in it.
            val inKeyring = c.keyring?.let { plural(it.servers.size, "server") + " in the Keyring" }
            // takeIf turns an empty server list into null, which drops that part out of
            // listOfNotNull. The item count is a sum over all vaults, so vaults holding 5 and 4
            // items give 9.
            val inServers = c.servers.takeIf { it.isNotEmpty() }?.let {
                plural(it.size, "vault") + " with " + plural(it.sumOf { s -> s.items.size }, "item")
            }
            val found = listOfNotNull(inKeyring, inServers).joinToString(", ")
            // The line is the kind's words, then ", saved …" only if `made` is not empty, then ".
            // " and the found summary only if there is one.
            StatusCard(
                tone = Tone.GOOD,
                title = "It opened",
                line = c.kind.words +
                    (if (c.made.isNotEmpty()) ", saved ${c.made}" else "") +
                    (if (found.isNotEmpty()) ". $found" else ""),
                icon = LpIcons.check,
            )

            c.keyring?.let {
                VCard { ServerCard(it, m) }
            }

            c.servers.forEach { server -> VCard { ServerItemsCard(server, m) } }

            m.fileMessage?.let { Note(it, LpIcons.check, Lp.green) }

            VCard { BringBackCard(m) }

            if (m.fileOld) {
                Note("This is an older kind of file. LibreVault opened it; new files are saved as .lvault.", LpIcons.infoCircle)
            }
        }
    }
}

/** Icon for a vault entry by its kind. */
internal fun ItemIcon(kind: Kind): ImageVector = when (kind.type) {
    // Only login, SSH key and password types get their own icon; every other type falls back to
    // the file icon.
    ItemType.LOGIN -> LpIcons.user
    ItemType.SSH_KEY -> LpIcons.key
    ItemType.PASSWORD -> LpIcons.lock
    else -> LpIcons.file
}

@Composable
internal fun CopyChip(onClick: () -> Unit) {
    PillButton("Copy", LpIcons.copy, onClick, Modifier, PillStyle.PRIMARY, filled = true)
}

/**
 * The recovery key, shown once when it is made.
 */
@Composable
fun RecoveryKeyScreen(m: VaultModel) {
    // Passed to the finish card, which uses it for whether the user has kept the key.
    val kept = remember { mutableStateOf(false) }

    // Automatic recovery: the key is shown on its own page.
    val key = m.recoveryKey
    // With automatic recovery and a key present, the separate page is shown and nothing else here
    // runs. Automatic recovery with a null key falls through to the normal page and its "no key"
    // note.
    if (m.recoveryAuto && key != null) {
        AutoRecoveryKeyPage(m, key)
        return
    }

    VaultPage(
        title = "Recovery key",
        subtitle = "If you forget your Keyring password",
        icon = LpIcons.key,
        onBack = { m.back() },
    ) {
        // return@VaultPage leaves only the page content lambda, so the reveal, save and finish
        // cards are skipped.
        if (key == null) {
            // No key to show: offer a way back.
            Note("This page shows the key only once, when it is made.", LpIcons.infoCircle, strong = true)
            ButtonRow(listOf(Btn("Back", LpIcons.arrowLeft, onClick = { m.finishRecovery() })))
            return@VaultPage
        }

        VCard { RecoveryKeyReveal(key) }

        VCard { RecoveryKeySaveOptions(m) }

        VCard { RecoveryKeyFinish(m, kept) }
    }
}

/**
 * The recovery key on its own page, for automatic recovery.
 */
@Composable
fun AutoRecoveryKeyPage(m: VaultModel, key: String) {
    // An exact match on the platform's osName string decides which action set is offered.
    val android = m.platform.osName == "android"
    VaultPage("Your recovery key", "Keep this safe", LpIcons.key, null) {
        VCard { AutoRecoveryKeyCard(key) }

        VCard { AutoRecoveryKeyActions(android, m) }
    }
}

/**
 * A one-line nudge to make a recovery key. Hidden while there is no Keyring yet,
 * or once a key exists.
 */
@Composable
fun RecoveryStrip(m: VaultModel) {
    // Nothing is drawn until a Keyring exists, and nothing once a recovery key exists.
    if (m.keyring == null || m.hasRecovery) return
    Row(
        modifier = Modifier.fillMaxWidth()
            .iconBoxFill(Lp.orange, RoundedCornerShape(16.dp))
            .clickable { m.makeRecoveryKey() }
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconTile(Lp.orange) { Icon(LpIcons.key, null) }
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text all the width that is left over, which keeps the button at the
        // row's end.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text("Finish setting up", color = Lp.strong, maxLines = 1, style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold))
            Text(
                "Make a recovery key, in case you forget your Keyring password",
                color = Lp.faint,
                maxLines = 2,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Spacer(Modifier.width(8.dp))
        PillButton("Make it", null, { m.makeRecoveryKey() }, Modifier, PillStyle.PRIMARY, filled = true)
    }
}

/**
 * Use a recovery key or code to open the Keyring and set a new Keyring password.
 * Takes the key and the new password in one action.
 */
@Composable
fun RecoverCard(
    m: VaultModel,
    onBack: () -> Unit,
    onRecover: (phrase: String, password: String) -> Unit =
        { phrase, password -> m.recoverWithKey(phrase, password) },
) {
    // Neither holder has a key, so both keep their typed values across recompositions.
    val phrase = remember { mutableStateOf("") }
    val newKey = remember { KeyEntry() }

    VCard {
        CardTitle(
            LpIcons.key,
            "Use your recovery key or code",
            "It opens your Keyring. Then you choose a new Keyring password.",
        )
        // The empty first argument leaves the field with only its placeholder text.
        LpField(
            "",
            phrase.value,
            { phrase.value = it },
            placeholder = "Recovery key or code (like K7QM-4XWD-…)",
        )

        // The new Keyring password, in the same card.
        KeyFields(newKey)

        // Any error from the locked-state model is shown above the buttons.
        m.lockedError?.let { Warn(it) }

        // The unlock button is enabled only when Recovery.parse accepts the phrase and newKey is
        // valid. It passes newKey.a as the new password, and by default onRecover forwards both
        // values to m.recoverWithKey.
        ButtonRow(
            listOf(
                Btn("Back", LpIcons.arrowLeft, onClick = onBack),
                spin(
                    Btn(
                        "Unlock with the key",
                        LpIcons.unlock,
                        PillStyle.POSITIVE,
                        Recovery.parse(phrase.value) != null && newKey.valid,
                        onClick = { onRecover(phrase.value, newKey.a) },
                    ),
                    m,
                    label = "Opening…",
                ),
            ),
        )
    }
}
