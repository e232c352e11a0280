package org.zalvotix.vault.ui

import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.io.IOException
import org.zalvotix.vault.core.ServerRefused
import org.zalvotix.vault.core.ServerVault
import org.zalvotix.vault.core.Saved
import org.zalvotix.vault.core.onSamePrivateNetwork

/** The vaults the app holds the keys for, and where they are. */
class VaultModel(
    /** This device's name, sent when allowing its key on the server link. */
    private val deviceName: String,
    /** Link used to allow this device's key; null when there is none. */
    private val link: ZalvoTixLink?,
    private val wall: () -> Long,
    private val servers: SnapshotStateList<ServerView>,
    private val deviceMessage: SnapshotStateMap<String, String>,
    val deviceManual: SnapshotStateMap<String, Boolean>,
) {
    /** Mark the browser step done and move on to the all-set step. */
    fun autofillBrowserIsOn() {
        // This only moves on from the browser step; in any other step it does nothing.
        if (autofillStep != AutofillStep.BROWSER) return
        putSetting("autofillbrowser", "done")
        autofillStep = AutofillStep.ALL_SET
    }

    /** Mark the browser step done outright. */
    fun autofillBrowserDone() {
        putSetting("autofillbrowser", "done")
        autofillStep = AutofillStep.NONE
    }

    /** Close the browser step, remembering when it was closed. */
    fun autofillBrowserLater() {
        putSetting("autofillbrowserclosed", wall().toString())
        autofillStep = AutofillStep.NONE
    }

    /** Close the all-set step. */
    fun autofillAllSetClose() {
        autofillStep = AutofillStep.NONE
    }

    fun checkAllCopies() {
        // The list is copied first, so cards replaced during the loop don't disturb the iteration.
        for (v in servers.toList()) if (v.conn.copies.isNotEmpty()) checkCopy(v)
    }

    /** Summary of the servers' copies; null when there are no copies and no backup to pick. */
    fun backupSummary(): BackupSummary? {
        val backed = servers.filter { it.conn.copies.isNotEmpty() }
        // Null only when there is no backup name and no server has copies.
        if (backupName == null && backed.isEmpty()) return null
        // Each standby line gives one row. A server with copies but no standby lines gives one row
        // from its vault copy, which must then be non-null or this throws.
        val rows = backed.flatMap { v ->
            if (v.standbyLines.isEmpty()) listOf(Triple(v.name, v.conn.vaultCopy!!.backupName, v.copyLine))
            else v.standbyLines.map { (b, l) -> Triple(v.name, b.backupName, l) }
        }
        // A pending backup only counts when a backup name is set.
        return CopyText.summary(rows, backupName != null && backupPending, backupLabel)
    }

    /** Whether the vault copy's address is on the same private network; null without a vault copy. */
    fun vpnUp(v: ServerView): Boolean? {
        val copy = v.conn.vaultCopy ?: return null
        return copy.address.onSamePrivateNetwork()
    }

    /** Approve this device on the server link, then connect. */
    fun allowThisDevice(v: ServerView) = io {
        deviceKey()
        val root = v.linkId
        val l = link
        // Clear the last message before asking again.
        deviceMessage.remove(v.conn.id)
        // "no-link" marks a missing link or link id. It still makes the device manual, but no
        // message is shown for it.
        val err = if (l != null && root != null) l.allowDeviceKey(root, ownPublic, deviceName)
        else "no-link"
        if (err == null) {
            deviceManual.remove(v.conn.id)
            connectDevices(v, "root")
        } else {
            deviceManual[v.conn.id] = true
            if (err != "no-link") deviceMessage[v.conn.id] = err
        }
    }

    /** Run a folder change, then show the folder list as the server now has it. */
    private fun folderChange(v: ServerView, work: () -> Unit) = io {
        try {
            work()
            v.items = v.vault.items()
            v.folderTick++
            v.offline = v.vault.offline
        } catch (e: IOException) {
            // On failure the folder list is left as it was, and only the offline state is
            // refreshed.
            v.offline = v.vault.offline
            setNotice("Can't reach ${v.name} right now. Folders are changed on the server, so try again when it answers.")
        }
    }

    /** Create a folder, then call [then] with what the vault returned for it. */
    fun createFolder(v: ServerView, name: String, then: (String) -> Unit = {}) =
        folderChange(v) { then(v.vault.createFolder(name)) }

    fun renameFolder(v: ServerView, id: String, name: String) =
        folderChange(v) { v.vault.renameFolder(id, name) }

    fun deleteFolder(v: ServerView, id: String) =
        folderChange(v) { v.vault.deleteFolder(id) }

    /** Delete the server's entries, and its folders when asked. What was deleted
     *  before a failure stays deleted. */
    fun deleteEverything(v: ServerView, serverItems: Boolean, folders: Boolean) {
        // Both checks happen before any work starts, so nothing is deleted while offline or while
        // reading via a copy.
        if (v.offline || v.viaCopy != null) {
            v.wipeResult = "Can't reach ${v.name} right now. Everything is deleted on the server, so try again when it answers."
            return
        }
        v.wipeResult = null
        io {
            val plan = v.vault.wipePlan(serverItems, folders)
            // For example, 3 entries and 2 folders start the line at "Deleting 0 of 5…".
            val total = plan.items.size + plan.folders.size
            try {
                v.wipeLine = "Deleting 0 of $total…"
                v.vault.deleteEverything(plan) { n, m -> v.wipeLine = "Deleting $n of $m…" }
                // For example, 1 entry and 2 folders with folders asked gives "Deleted 1 entry and
                // 2 folders."
                v.wipeResult = "Deleted ${plan.items.size} " +
                    (if (plan.items.size == 1) "entry" else "entries") +
                    (if (folders) " and ${plan.folders.size} " +
                        if (plan.folders.size == 1) "folder" else "folders" else "") + "."
            } catch (e: IOException) {
                v.wipeResult = "Stopped: ${v.name} stopped answering. What was deleted stays deleted. Try again when it answers."
            } catch (e: ServerRefused) {
                // The server's message is cut to 80 characters.
                v.wipeResult = "Stopped: ${v.name} refused (${e.message?.take(80)}). What was deleted stays deleted."
            }
            // This runs after success or a handled failure, so entries deleted before a stop show
            // as gone.
            v.wipeLine = null
            v.items = v.vault.items()
            v.folderTick++
            v.waiting = v.vault.waiting
            v.offline = v.vault.offline
            v.viaCopy = v.vault.viaCopy
            v.viaCopyAt = v.vault.viaCopyAt
        }
    }

    /** Start selecting, with the given entry already selected. */
    fun startSelect(v: ServerView, id: String? = null) {
        v.selecting = true
        if (id != null && id !in v.selected) v.selected.add(id)
    }

    fun endSelect(v: ServerView) {
        v.selecting = false
        v.selected.clear()
    }

    fun toggleSelected(v: ServerView, id: String) {
        // remove returns false when the id was absent, so the id is added instead.
        if (!v.selected.remove(id)) v.selected.add(id)
    }

    /** Add or remove the given ids from the selection. */
    fun setSelected(v: ServerView, ids: Collection<String>, on: Boolean) {
        // Removing first keeps ids from appearing twice when on is true.
        v.selected.removeAll(ids.toSet())
        if (on) v.selected.addAll(ids)
    }

    /** Delete the selected entries. Shared entries are skipped, and so are entries
     *  made by ZalvoTix unless [serverItems]. Nothing is tried while the server
     *  can't be reached. */
    fun deleteSelected(v: ServerView, serverItems: Boolean) {
        if (v.offline || v.viaCopy != null) {
            v.note = "Can't reach ${v.name} right now. Entries are deleted on the server, so try again when it answers."
            return
        }
        val apps = v.items.filter { it.id in v.selected && it.kind.isServerItem() }.map { it.id }.toSet()
        val shares = v.items.filter { it.id in v.selected && it.orgId.isNotEmpty() }.map { it.id }.toSet()
        // The ids are fixed from the selection at call time. Shared entries are always left out,
        // and server items are left out unless serverItems is set.
        val ids = v.selected.filter { it !in shares && (serverItems || it !in apps) }
        io {
            try {
                // Show progress while the entries are deleted.
                v.wipeLine = "Deleting 0 of ${ids.size}…"
                v.vault.deleteEverything(ServerVault.Wipe(ids, emptyList())) { n, m -> v.wipeLine = "Deleting $n of $m…" }
                v.note = "Deleted ${ids.size} " + (if (ids.size == 1) "entry" else "entries") +
                    "." + (if (!serverItems && apps.isNotEmpty()) " ${apps.size} made by ZalvoTix " +
                        (if (apps.size == 1) "is" else "are") + " kept." else "")
            } catch (e: IOException) {
                v.note = "Stopped: ${v.name} stopped answering. What was deleted stays deleted."
            } catch (e: ServerRefused) {
                v.note = "Stopped: ${v.name} refused (${e.message?.take(80)}). What was deleted stays deleted."
            }
            v.wipeLine = null
            v.selecting = false
            v.selected.clear()
            v.items = v.vault.items()
            v.waiting = v.vault.waiting
            v.offline = v.vault.offline
            v.viaCopy = v.vault.viaCopy
            v.viaCopyAt = v.vault.viaCopyAt
        }
    }

    /** Move the ids that are selected to one folder. */
    fun moveSelected(v: ServerView, folderId: String) {
        // The selection is copied before the background work, so later changes don't alter what
        // moves.
        val ids = v.selected.toList()
        io {
            val byId = v.items.associateBy { it.id }
            for (id in ids) {
                val it = byId[id] ?: continue
                // Ids missing from the items are skipped, and entries already in that folder are
                // not saved again.
                if (it.folderId != folderId) v.vault.save(it.copy(folderId = folderId))
            }
            v.items = v.vault.items()
            v.waiting = v.vault.waiting
            v.offline = v.vault.offline
            v.viaCopy = v.vault.viaCopy
            v.viaCopyAt = v.vault.viaCopyAt
            v.folderTick++
            v.note = "Moved ${ids.size} " + (if (ids.size == 1) "entry" else "entries") + "."
            v.selecting = false
            v.selected.clear()
        }
    }

    /** Delete one entry. A shared entry the user can't delete only gets a note. */
    fun delete(v: ServerView, id: String) = io {
        val s = v.vault.delete(id)
        if (s is Saved.ReadOnly) v.note = "${s.name} is shared with you, so only whoever runs the share can delete it."
        v.items = v.vault.items()
        v.waiting = v.vault.waiting
        v.offline = v.vault.offline
            v.viaCopy = v.vault.viaCopy
            v.viaCopyAt = v.vault.viaCopyAt
    }

    /** Keep this server separate in the keyring, then rebuild its card. */
    fun keepSeparate(v: ServerView) = io {
        keyring?.keepSeparate(v.conn.id)
        reloadConn(v)
    }

    /** Rebuild one card from the keyring, carrying over its current state. */
    private fun reloadConn(v: ServerView, vault: ServerVault = v.vault) {
        val i = servers.indexOf(v)
        val ring = keyring
        val conn = ring?.server(v.conn.id)
        // Nothing is rebuilt when the card has left the list or the keyring no longer has this
        // server.
        if (conn == null || i < 0) return
        // A non-null conn means the keyring was non-null when it was read just above, which is
        // what the `!!` relies on.
        val fresh = viewOf(keyring!!, conn, vault)
        fresh.access = v.access
        fresh.items = v.items
        fresh.waiting = v.waiting
        fresh.offline = v.offline
        fresh.viaCopy = v.viaCopy
        fresh.viaCopyAt = v.viaCopyAt
        fresh.backLine = v.backLine
        fresh.backAt = v.backAt
        fresh.copyLine = v.copyLine
        // The fresh card starts with its own map and list, so the old entries are added to them
        // rather than assigned.
        fresh.copyBadSince.putAll(v.copyBadSince)
        fresh.standbyLines.addAll(v.standbyLines)
        fresh.copyOffer = v.copyOffer
        fresh.linkId = v.linkId
        fresh.loading = false
        // Replacing by index keeps the card in the same place in the list.
        servers[i] = fresh
    }

    fun checkCopy(v: ServerView) = io { checkCopyNow(v) }
}
