package org.zalvotix.vault.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.IOException
import org.zalvotix.vault.core.FolderShared
import org.zalvotix.vault.core.Invited
import org.zalvotix.vault.core.NameBook
import org.zalvotix.vault.core.People
import org.zalvotix.vault.core.Person
import org.zalvotix.vault.core.Removed
import org.zalvotix.vault.core.ServerRefused
import org.zalvotix.vault.core.Share
import org.zalvotix.vault.core.SharedRow
import org.zalvotix.vault.core.Sharing
import org.zalvotix.vault.core.VaultItem

/**
 * Everything about sharing that is not about showing it: making the calls
 * off the main thread, keeping the people lists whole, and saying how a
 * thing went wrong.
 */
class SharingModel(private val m: VaultModel) {
    val people = mutableStateMapOf<String, List<Person>>()
    var tick by mutableStateOf(0)
    var note by mutableStateOf<String?>(null)
    var removed by mutableStateOf<Removed?>(null)
    var checking by mutableStateOf<Triple<Person, List<String>, String>?>(null)
    var checkingShare by mutableStateOf("")
    val mine = mutableStateMapOf<String, String>()
    var folderAsk by mutableStateOf<Pair<String, String>?>(null)
    var folderMoving by mutableStateOf<String?>(null)
    var folderDone by mutableStateOf<Pair<String, FolderShared>?>(null)
    var folderFailed by mutableStateOf<String?>(null)

    /**
     * A fresh Sharing is built on each call from the current vault, directory and name book.
     */
    fun of(v: ServerView) =
        Sharing(v.vault, m.directoryOf(v), m.nameBook(v) as NameBook)

    /** Every sharing call is a visit to a server; none of them run on the UI thread. */
    private fun work(v: ServerView, what: String, block: (Sharing) -> Unit) {
        m.io {
            // Cleared first, so a message from an earlier call never outlives a new attempt.
            note = null
            try {
                block(of(v))
            } catch (_: IOException) {
                note = "Can't reach ${v.name} right now. Sharing changes are made on the server, " +
                    "so try again when it answers."
            } catch (e: ServerRefused) {
                note = "${v.name} said no to $what. ${refusal(e)}"
            } catch (e: IllegalStateException) {
                note = e.message
            } catch (e: IllegalArgumentException) {
                note = e.message
            } finally {
                // Refresh from the vault on every path, whether the call worked or not.
                v.items = v.vault.items()
                v.offline = v.vault.offline
                tick++
            }
        }
    }

    private fun refusal(e: ServerRefused): String {
        // The server usually says why it refused, in its own words.
        val said = Regex("\"message\"\\s*:\\s*\"([^\"]+)\"").find(e.message ?: "")
            ?.groupValues?.get(1)
        return if (said != null) "It said: $said" else "Try again in a moment."
    }

    /**
     * Something changed elsewhere. If a sharing screen for this server is
     * open, fetch the people again, only for shares this user runs.
     */
    fun changedElsewhere(v: ServerView) {
        tick++
        val onIt = (m.screen as? SharingScreen)?.id == v.conn.id ||
            (m.screen as? ShareScreen)?.id == v.conn.id
        if (!onIt) return
        val s = of(v)
        if (!s.available) return
        // A failure for one share keeps its old entry in people and moves on to the next.
        for (sh in s.shares()) if (sh.runByMe) try {
            people[sh.id] = s.people(sh.id)
        } catch (_: Exception) { /* says who is in later, then */ }
    }

    /**
     * Off the main thread: remember this user's name on the server, give
     * shares a better name where there is one, and fetch the people of the
     * shares this user runs.
     */
    fun loadPeople(v: ServerView) {
        m.io {
            val s = of(v)
            if (!s.available) return@io
            try {
                s.myName()?.let { mine[v.conn.id] = it }
                for (sh in s.shares()) {
                    val better = s.betterName(sh)
                    if (better != null) {
                        s.rename(sh.id, better)
                        v.items = v.vault.items()
                        tick++
                    }
                }
            } catch (_: Exception) { /* nothing to fix right now */ }
            // This loop sits outside the try above, so a failed rename or myName does not stop the
            // people from loading. shares() is read again so renamed shares are the ones iterated.
            for (sh in s.shares()) if (sh.runByMe) try {
                people[sh.id] = s.people(sh.id)
            } catch (_: Exception) { /* says who is in later, then */ }
        }
    }

    fun create(v: ServerView, runner: String, folder: String, then: (String) -> Unit) = work(v,
        "making the share",
    ) { s ->
        val id = s.create(runner, folder)
        // People are stored before then(id), so the screen it opens already has the list.
        people[id] = s.people(id)
        then(id)
    }

    fun invite(v: ServerView, shareId: String, who: String, folders: List<String>) = work(v,
        "the invitation",
    ) { s ->
        when (val r = s.invite(shareId, who, folders)) {
            is Invited.NoAccount -> note = noAccount(r, v.name)
            is Invited.AlreadyIn -> note = "${r.name} is already in this share."
            is Invited.NoMail -> {
                // NoMail and LinkSent refresh people because the share may have changed. NoAccount
                // and AlreadyIn leave it as is.
                people[shareId] = s.people(shareId)
                note = "${r.name} wasn't added. ${v.name} sends invitations by email, and " +
                    "${r.name}'s vault has no email address that can get one."
            }
            is Invited.LinkSent -> {
                note = "${r.name} gets an email with a link. Once they open it, check their key words here."
                people[shareId] = s.people(shareId)
            }
            is Invited.ToCheck -> {
                val p = s.people(shareId)
                people[shareId] = p
                // Emails match ignoring case. Only the first person who still needs a check opens
                // the dialog. With none, no dialog opens.
                val fresh = p.firstOrNull { it.email.equals(r.email, true) && it.needsCheck }
                if (fresh != null) {
                    val (words, code) = s.keyWordsOf(fresh)
                    checkingShare = shareId
                    checking = Triple(fresh, words, code)
                }
            }
        }
    }

    private fun noAccount(r: Invited.NoAccount, server: String) = when (r.why) {
        Invited.Why.NOT_MADE -> "${r.name} has no LibreVault on $server yet. " +
            "Ask them to open LibreVault once, then try again."
        Invited.Why.NO_SUCH_ADDRESS -> "There is no LibreVault account for ${r.email} on $server."
        Invited.Why.NOT_ASKED -> "Couldn't ask $server who ${r.name} is. " +
            (r.detail.ifBlank { "Open the ZalvoTix app on this device and try again." }) +
            " You can also type their vault address."
        Invited.Why.NOBODY -> "There is no one called ${r.name} on $server. " +
            "Type their name as the ZalvoTix app shows it."
    }

    fun startCheck(v: ServerView, shareId: String, p: Person) = work(v,
        "the key check",
    ) { s ->
        val (words, code) = s.keyWordsOf(p)
        checkingShare = shareId
        checking = Triple(p, words, code)
    }

    fun confirm(v: ServerView) {
        // Reading and clearing checking before the call means a second tap finds it null and
        // returns, and the dialog closes at once. shareId is captured first because a later check
        // may overwrite checkingShare.
        val (p, _, code) = checking ?: return
        val shareId = checkingShare
        checking = null
        work(v, "letting ${p.name} in") { s ->
            s.confirm(shareId, p, code)
            people[shareId] = s.people(shareId)
            note = "${p.name} is in. They see the shared folders you gave them."
        }
    }

    fun remove(v: ServerView, shareId: String, p: Person) = work(v,
        "taking ${p.name} out",
    ) { s ->
        removed = s.remove(shareId, p)
        people[shareId] = s.people(shareId)
    }

    fun makeFolder(v: ServerView, shareId: String, name: String, memberIds: List<String>) = work(v,
        "the shared folder",
    ) { s ->
        s.makeFolder(shareId, name, memberIds)
        people[shareId] = s.people(shareId)
    }

    fun setFolder(v: ServerView, shareId: String, folderId: String, name: String, memberIds: List<String>) = work(v,
        "the shared folder",
    ) { s ->
        s.setFolder(shareId, folderId, name, memberIds)
        people[shareId] = s.people(shareId)
    }

    fun deleteFolder(v: ServerView, shareId: String, folderId: String) = work(v,
        "deleting the shared folder",
    ) { s -> s.deleteFolder(shareId, folderId) }

    fun rename(v: ServerView, shareId: String, runner: String) = work(v,
        "the new name",
    ) { s -> s.rename(shareId, runner) }

    fun leave(v: ServerView, shareId: String) = work(v,
        "leaving",
    ) { s ->
        s.leave(shareId)
        // Navigation happens only after the call succeeds, because the share this screen showed is
        // gone.
        m.go(SharingScreen(v.conn.id))
    }

    fun stop(v: ServerView, shareId: String) = work(v,
        "stopping the share",
    ) { s ->
        val back = s.stop(shareId)
        // Dropping the entry makes title() fall back to "Shared by you" if this share is still
        // listed.
        people.remove(shareId)
        note = "Sharing stopped. ${back.plural("item")} came back into your own passwords."
        m.go(SharingScreen(v.conn.id))
    }

    /** Open a sharing invitation from a link. */
    fun acceptLink(v: ServerView, link: String) = work(v,
        "the invitation",
    ) { s ->
        if (!s.acceptLink(link))
            note = "That isn't an invitation link. Copy the whole link from the email."
    }

    /** Take an item out of your vault and into a share (move), or add it (copy). */
    fun share(v: ServerView, item: VaultItem, shareId: String, folders: List<String>, move: Boolean) = work(v,
        "sharing ${item.name}",
    ) { s ->
        if (move) s.moveIn(item, shareId, folders) else s.copyIn(item, shareId, folders)
        note = if (move) "${item.name} is now shared."
        else "A copy of ${item.name} is now shared. Yours stays as it is."
    }

    /** Change which shared folders an item is in. */
    fun setItemFolders(v: ServerView, itemId: String, folders: List<String>) = work(v,
        "the shared folders",
    ) { s -> s.setItemFolders(itemId, folders) }

    // --- Moving a folder of your own into a share --------------------------

    fun askShareFolder(v: ServerView, folderId: String) {
        folderFailed = null
        folderDone = null
        // Stores which server and folder the question is about. Earlier outcomes are cleared first
        // so the new dialog starts empty.
        folderAsk = v.conn.id to folderId
        loadPeople(v)
    }

    /**
     * Move a folder of your own into a share, making a new share when none is
     * given. Progress goes to folderMoving, the outcome to folderDone or
     * folderFailed.
     */
    fun shareFolder(v: ServerView, folderId: String, shareId: String?, runner: String, memberIds: List<String>) {
        folderAsk = null
        folderFailed = null
        folderMoving = "Moving…"
        work(v, "sharing the folder") { s ->
            try {
                // The folder's name is read before any server call. A missing folder fails before
                // anything moves or any share is made.
                val folder = v.vault.folders()[folderId]
                    ?: throw IllegalStateException("That folder is gone.")
                val target = shareId ?: run {
                    // Check before making a share: one with nothing in it is never wanted.
                    val items = s.inOwnFolder(folderId)
                    // An empty folder also fails here, since any() on an empty list is false, so
                    // no share is made for it.
                    if (!items.any { s.staysBehind(it, "") == null })
                        throw IllegalStateException("Nothing in $folder can be shared.")
                    s.create(runner, folder)
                }
                // The callback updates folderMoving as items land, for example "Moving 3 of 10…".
                val done = s.shareFolder(target, folderId, memberIds) { placed, total ->
                    folderMoving = "Moving $placed of $total…"
                }
                // The move has already happened; failing to read people()
                // must not mark it as failed.
                runCatching { people[target] = s.people(target) }
                folderDone = v.conn.id to done
            } catch (e: Exception) {
                folderFailed = when (e) {
                    is IOException -> "Can't reach ${v.name} right now. " +
                        "What already moved is in the share. Share the folder again to move the rest."
                    is ServerRefused -> "${v.name} said no. ${refusal(e)}"
                    else -> e.message ?: "It didn't work. Try again."
                }
            } finally {
                // Cleared on every path, so progress never stays on screen after success or
                // failure.
                folderMoving = null
                // Let the folders screen look again, even if the move was partial.
                v.folderTick++
            }
        }
    }

    /** What a share is called in lists: who it is shared with. */
    fun title(sh: Share): String {
        if (!sh.runByMe) return "Shared with ${sh.runnerName}"
        // No entry yet gives "Shared by you", while an empty list after filtering gives "Not
        // shared with anyone yet". Only people with status 0 or more who are not the runner are
        // named.
        val names = (people[sh.id] ?: return "Shared by you")
            .filter { !it.isRunner && it.status >= 0 }
            .map { it.name }
        return if (names.isEmpty()) "Not shared with anyone yet"
        else "Shared with ${People.join(names)}"
    }

    /**
     * Whether a name says more than the row's folder does: not blank and not
     * the folder's own name, ignoring case and surrounding spaces.
     */
    private fun differsFromFolder(row: SharedRow, name: String?) =
        !name.isNullOrBlank() && !name.trim().equals(row.folder.name.trim(), ignoreCase = true)

    /** Who stands behind this row, for a line of its own. None when there is no one worth naming. */
    fun who(r: SharedRow): String? {
        if (!r.share.runByMe) {
            val from = r.share.runnerName.takeIf { differsFromFolder(r, it) }
            return from?.let { "from $it" }
        }
        // Only people given this row's folder count, and names equal to the folder's own name are
        // dropped. If nobody is left, no line is shown.
        val people = (people[r.share.id] ?: emptyList())
            .filter { !it.isRunner && it.status >= 0 && r.folder.id in it.folders }
            .map { it.name }
            .filter { differsFromFolder(r, it) }
            .ifEmpty { null } ?: return null
        return "with ${People.join(people)}"
    }

    /** Who runs a share, for a label. */
    fun runBy(sh: Share) = if (sh.runByMe) "Run by you" else "Run by ${sh.runnerName}"
}
