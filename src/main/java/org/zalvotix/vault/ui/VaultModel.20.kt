package org.zalvotix.vault.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.time.LocalDate
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import org.zalvotix.vault.core.BitwardenExport
import org.zalvotix.vault.core.BitwardenImport
import org.zalvotix.vault.core.ConnectorData
import org.zalvotix.vault.core.ImportResult
import org.zalvotix.vault.core.Lvault
import org.zalvotix.vault.core.LvaultContents
import org.zalvotix.vault.core.LvaultKdf
import org.zalvotix.vault.core.LvaultKind
import org.zalvotix.vault.core.LvaultOpen
import org.zalvotix.vault.core.SavedCopy
import org.zalvotix.vault.core.SavedServer

/**
 * The app's model: what is decided here is the same on every platform. What differs
 * between them is only what each platform can do, such as a file dialog: that is the
 * [VaultPlatform].
 */
class VaultModel(
    private val platform: VaultPlatform,
    /** Rounds of key stretching for the copies and backup files this writes. */
    private val iterations: Int,
    /** Whether a fresh Keyring is offered a Recovery key. */
    private val autoRecoveryKey: Boolean,
) {
    /** The main password: in memory only. */
    private var mainPw: String? = null

    /** Whether the vault was opened at a caller's request: then no Recovery key is offered. */
    @Volatile
    private var openedByCaller = false

    /** Writes the Recovery key offered by [offerRecoveryKey] once the person is done with it. */
    private var recoveryCommit: (() -> Unit)? = null

    /** Set once a Recovery key has been offered, so it is offered only once. */
    private var recoveryOffered = false

    /** One entry per own server: its card and its open vault. */
    val servers: SnapshotStateList<ServerView> = mutableStateListOf()

    var savedMessage: String? by mutableStateOf(null)

    var lvaultKdf: LvaultKdf

    /**
     * The raw text is kept so unlockBackupFile can read it after peeking.
     */
    var fileText: String? by mutableStateOf(null)
        private set

    var fileName: String? by mutableStateOf(null)
        private set

    /** What kind of backup file is open, read before asking for its password. */
    var fileKind by androidx.compose.runtime.mutableStateOf<LvaultKind?>(null)
        private set

    /**
     * Null until the right password has opened the file.
     */
    var fileContents: LvaultContents? by mutableStateOf(null)
        private set

    /** Whether the opened backup file is in the old format. */
    var fileOld: Boolean by mutableStateOf(false)
        private set

    var fileError: String? by mutableStateOf(null)

    var fileMessage: String? by mutableStateOf(null)

    var recoveryKey: String? by mutableStateOf(null)
        private set

    var recoveryMessage: String? by mutableStateOf(null)

    /** Whether the Recovery key on screen was offered rather than asked for. */
    var recoveryAuto: Boolean by mutableStateOf(false)
        private set

    /**
     * False while the Keyring is locked.
     */
    val hasRecovery: Boolean
        get() = keyring?.hasRecovery == true

    /** Every server with its password from the Keyring and its vault's items and folders. */
    private fun savedServers(): List<SavedServer> = servers.map { v ->
        SavedServer(v.name, v.conn.addresses, v.conn.email,
            password = keyring?.server(v.conn.id)?.password,
            items = v.vault.items(), folders = v.vault.folders())
    }

    /** Save every server's vault as a copies file that opens with [password]. */
    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
    )
    fun saveCopy(password: String) {
        // Cleared first, so an old result doesn't show while the save dialog is open.
        copiesMessage = null
        // The date is in ISO form, yyyy-MM-dd, so saved copies sort by date.
        platform.saveText("LibreVault-${java.time.LocalDate.now()}.lvault",
            SavedCopy(iterations).write(savedServers(), password),
        ) { copiesMessage = if (it) "Saved a copy." else "Not saved." }
    }

    /** Save the Server passwords sheet. */
    fun saveSheet() {
        copiesMessage = null
        platform.saveText("LibreVault-server-passwords.txt", SavedCopy(iterations).sheet(savedServers())) {
            copiesMessage = if (it) "Saved the Server passwords sheet." else "Not saved."
        }
    }

    /** Read a copies file into the vaults of the matching servers here. */
    fun bringIn(password: String) {
        platform.openText { text ->
            if (text == null) return@openText
            io {
                // Null covers both a wrong password and text that isn't a copies file.
                val list = SavedCopy(iterations).read(text, password)
                if (list == null) {
                    copiesMessage = "That file didn't open: check its password."
                    return@io
                }
                var added = 0
                var already = 0
                for (server in list) {
                    // The same server: by its connection name, any shared address, or its shown name.
                    val view = servers.firstOrNull { v ->
                        v.conn.name == server.name ||
                            v.conn.addresses.any { it in server.addresses } ||
                            v.name == server.name
                    } ?: continue
                    // A copies file reports nothing skipped, so the skipped list is always empty
                    // here. Folder names come from the saved server.
                    val outcome = importInto(view.vault,
                        ImportResult(server.items, emptyList(), server.folderNames()))
                    already += outcome.already
                    added += outcome.added
                    view.items = view.vault.items()
                    // Bumped so that anything reading folderTick sees a change after folder names
                    // may have been added.
                    view.folderTick++
                    view.waiting = view.vault.waiting
                }
                // Counts are summed over every matched server. Servers with no match are passed
                // over without being counted.
                copiesMessage = "Brought in ${plural(added, "item")}, $already already here."
            }
        }
    }

    /** Import a Bitwarden export into [target], with its folders. */
    fun importBitwarden(target: ServerView, password: String?) {
        platform.openText { text ->
            text ?: return@openText
            io {
                // Null means the text isn't a Bitwarden export or the password doesn't open it. A
                // null password is passed through for unlocked exports.
                val r = BitwardenImport.parse(text, password)
                    ?: run {
                        copiesMessage = "That file isn't a Bitwarden export, or its password is wrong."
                        return@io
                    }
                val vault = target.vault
                val outcome = importInto(vault, r)
                target.items = vault.items()
                target.waiting = vault.waiting
                copiesMessage = buildString {
                    append("Imported ")
                    append(plural(outcome.added, "item"))
                    append(", ")
                    append(outcome.already)
                    append(" already here")
                    // Example: 2 refiled and 1 with no folder appends ", 2 items put back in their
                    // folders. 1 item could not be put in a folder…".
                    if (outcome.refiled > 0) append(", ${plural(outcome.refiled, "item")} put back in " +
                        "${if (outcome.refiled == 1) "its folder" else "their folders"}")
                    if (outcome.noFolder > 0) append(". ${plural(outcome.noFolder, "item")} could not be put in a folder " +
                        "because the server didn't answer: import the file again later")
                    // Skipped entries are joined with ", " and end the message without a full
                    // stop.
                    if (r.skipped.isNotEmpty()) append(". Not imported: ${r.skipped.joinToString()}")
                    else append(".")
                }
            }
        }
    }

    private fun lvault(): Lvault = Lvault(lvaultKdf, iterations)

    /** What a backup file of [kind] holds: every server, or [only] that one. */
    private fun contentsFor(kind: LvaultKind, only: ServerView?): LvaultContents {
        val list: List<SavedServer> = when {
            // A KEYRING file holds no vaults, even when a server is given.
            kind == LvaultKind.KEYRING -> emptyList()
            only != null -> listOf(SavedServer(only.name, only.conn.addresses, only.conn.email,
                password = keyring?.server(only.conn.id)?.password,
                items = only.vault.items(), folders = only.vault.folders()))
            else -> savedServers()
        }
        val date = LocalDate.now().toString()
        // KEYRING and whole-Keyring files carry the Keyring data; a VAULTS file never does. While
        // the Keyring is locked, data is null.
        val data: ConnectorData? = if (kind != LvaultKind.VAULTS) keyring?.data else null
        return LvaultContents(kind, date, data, list)
    }

    /** Write a backup file, locked with [password] or else the main password. */
    fun saveBackupFile(kind: LvaultKind, only: ServerView?, password: String?) {
        io {
            // A typed password wins over the main password. With neither, nothing is written.
            val pw = password ?: mainPw ?: run {
                savedMessage = "Not saved: the Keyring is locked."
                return@io
            }
            val text = lvault().write(contentsFor(kind, only), pw)
            val serverName = only?.name
            // Only a VAULTS file names its server in the file name.
            platform.saveText(Lvault.fileName(kind, if (kind == LvaultKind.VAULTS) serverName else null), text) {
                savedMessage = if (it) "Saved. Keep it somewhere safe." else "Not saved."
            }
        }
    }

    /** Save every item, unlocked, as a file another password manager can import. */
    fun exportForOtherManager() {
        io {
            val items = servers.flatMap { it.vault.items() }
            val name = "LibreVault export for another password manager ${LocalDate.now()}.json"
            // Folder maps are merged in server order, so when two servers share a folder key, the
            // later server's name wins.
            val folders = servers.fold(emptyMap<String, String>()) { acc, v -> acc + v.vault.folders() }
            platform.saveText(name, BitwardenExport.json(items, folders)) {
                savedMessage = if (it) "Saved. This file is not locked: delete it once you have used it."
                else "Not saved."
            }
        }
    }

    fun chooseBackupFile() {
        platform.openText { text ->
            if (text != null) openBackupText(text, null)
        }
    }

    /** Look into a backup file before asking for its password. */
    fun openBackupText(text: String, name: String?) {
        // The kind is read without the password. An unknown kind still opens the screen, showing
        // the error.
        val kind = lvault().peek(text)
        fileText = text
        fileKind = kind
        fileContents = null
        fileError = if (kind == null) "This isn't a LibreVault backup file." else null
        fileMessage = null
        // Reset until a password opens the file.
        fileOld = false
        // An explicit name wins. After that comes the usual name for the kind, then a plain
        // fallback.
        fileName = name ?: kind?.let { Lvault.fileName(it) } ?: "Backup file"
        go(Screen.OpenFile)
    }

    /** Read the open backup file with the typed password. */
    fun unlockBackupFile(password: String) {
        io {
            // With no file open this does nothing.
            val text = fileText ?: return@io
            when (val open = lvault().open(text, password)) {
                is LvaultOpen.Ok -> {
                    fileContents = open.contents
                    fileOld = open.oldFormat
                    fileError = null
                }
                LvaultOpen.WrongPassword -> fileError = "That isn't the password for this file."
                LvaultOpen.Damaged -> fileError = "This file can't be read. It may be damaged."
            }
        }
    }

    /**
     * fileName and fileOld are left as they are; openBackupText sets both again.
     */
    fun closeBackupFile() {
        fileText = null
        fileContents = null
        fileError = null
        fileMessage = null
        fileKind = null
    }

    /** Merge the open backup file into the Keyring and the matching servers' vaults. */
    fun bringBackFile() {
        io {
            val contents = fileContents ?: return@io
            val kr = keyring
            if (kr == null) {
                fileMessage = "Unlock your Keyring first: bringing a file back needs it open."
                return@io
            }
            val fileKeyring = contents.keyring
            val serversAdded = if (fileKeyring != null) {
                val before = kr.servers.size
                kr.mergeIn(fileKeyring)
                // The servers list is rebuilt before the loop below, so vaults in the file can
                // match servers the merge just added.
                loadServers(kr)
                // Counts only servers the merge added. Servers already in the Keyring add nothing,
                // so a file merged twice reports 0 the second time.
                kr.servers.size - before
            } else {
                0
            }
            var added = 0
            var already = 0
            var skipped = 0
            for (server in contents.servers) {
                // The same server: by its connection name, any shared address, or its shown name.
                val view = servers.firstOrNull { v ->
                    v.conn.name == server.name ||
                        v.conn.addresses.any { it in server.addresses } ||
                        v.name == server.name
                }
                // Unlike bringIn, an unmatched vault is counted so the message can say it was
                // skipped.
                if (view == null) {
                    skipped++
                    continue
                }
                val outcome = importInto(view.vault,
                    ImportResult(server.items, emptyList(), server.folderNames()))
                already += outcome.already
                added += outcome.added
                view.items = view.vault.items()
                view.folderTick++
                view.waiting = view.vault.waiting
            }
            val parts = buildList {
                if (contents.keyring != null) {
                    add(if (serversAdded > 0) "${plural(serversAdded, "server")} added to your Keyring"
                        else "Your Keyring already had everything")
                }
                if (contents.servers.isNotEmpty()) {
                    add("${plural(added, "item")} brought in, $already already here" +
                        (if (skipped > 0) ", ${plural(skipped, "vault")} skipped because that server isn't here"
                        else ""))
                }
            }
            fileMessage = parts.joinToString(". ") + "."
        }
    }

    fun makeRecoveryKey() = io {
        // Without an open Keyring nothing happens and the screen stays.
        val kr = keyring ?: return@io
        recoveryKey = kr.makeRecoveryKey()
        recoveryMessage = null
        screen = Screen.RecoveryKey
    }

    /**
     * Offer a Recovery key, once, when one is worth offering:
     *
     *   - only where [autoRecoveryKey] allows it;
     *   - only to a Keyring that has none yet;
     *   - only once;
     *   - never when the vault was opened at a caller's request (openedByCaller);
     *   - never over a Recovery key already on screen.
     *
     * The key is written only when the person closes its screen: see [finishRecovery].
     */
    fun offerRecoveryKey() {
        val live = keyring ?: return
        if (!autoRecoveryKey) return            // the platform decides: see the property
        if (live.hasRecovery || recoveryOffered) return
        if (openedByCaller) return
        if (recoveryKey != null) return         // already up: don't mint a second one over it
        // Set before the key is prepared, so it counts as offered for the rest of this model's
        // life even if preparing fails.
        recoveryOffered = true

        // The key is only prepared here; commit writes it later, in finishRecovery, once the
        // person closes the screen. Until then the Keyring keeps no Recovery key.
        val (generated, commit) = live.prepareRecoveryKey()
        recoveryKey = generated
        recoveryCommit = commit
        recoveryAuto = true
        recoveryMessage = null
        screen = Screen.RecoveryKey
    }

    /** Close the Recovery-key screen, writing an offered key first. */
    fun finishRecovery() {
        // Only an offered key has a commit waiting. A key asked for from Settings gets none here.
        if (recoveryAuto) {
            // Cleared right after it runs, so a second close can't write the same key again.
            recoveryCommit?.invoke()
            recoveryCommit = null
            recoveryAuto = false
            recoveryKey = null
            recoveryMessage = null
            go(Screen.Home)
        } else {
            // Asked for from Settings: back there, or Home once the Keyring is locked.
            recoveryKey = null
            recoveryMessage = null
            go(if (keyring != null) Screen.Settings else Screen.Home)
        }
    }
}
