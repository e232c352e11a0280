package org.zalvotix.vault.core

import java.io.IOException
import java.net.URLDecoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

/**
 * Sharing secrets with other people, through shares and the folders inside them.
 */
class Sharing(
    private val vault: ServerVault,
    private val directory: Directory = Directory.NONE,
    private val book: NameBook = NameBook(),
) {

    private val copy: DeviceCopy get() = vault.copyOrNull() ?: error("no copy")
    private val userKey: UserKey get() = vault.userKeyOrNull() ?: error("vault is locked")

    // Fields of a server answer, also found under their capitalized names.
    private fun JsonObject.textOf(n: String): String =
        ((this[n] ?: this[n.replaceFirstChar { it.uppercase() }]) as? JsonPrimitive)?.contentOrNull ?: ""
    private fun JsonObject.intOf(n: String, d: Int): Int =
        ((this[n] ?: this[n.replaceFirstChar { it.uppercase() }]) as? JsonPrimitive)?.intOrNull ?: d
    private fun JsonObject.flagOf(n: String): Boolean =
        ((this[n] ?: this[n.replaceFirstChar { it.uppercase() }]) as? JsonPrimitive)?.booleanOrNull ?: false

    // Is sharing even possible with this account.
    val available: Boolean get() = vault.canShare

    // Runs a server call, and marks sharing as failed when the call breaks off.
    private fun <T> online(block: () -> T): T {
        if (!vault.canShare) throw IOException("offline")
        try {
            return block()
        } catch (e: IOException) {
            vault.sharingFailed()
            throw e
        }
    }

    // ---- Reading, which is all local ----

    /** Your shares, from what the last sync fetched. */
    fun shares(): List<Share> = copy.orgInfo.mapNotNull { o ->
        val id = o.textOf("")
        if (id.isEmpty()) return@mapNotNull null
        val status = o.intOf("status", 2)
        if (status < 0) return@mapNotNull null
        Share(
            id = id, runnerName = o.textOf("name"),
            runByMe = (o.intOf("type", 2)).let { it == 0 || it == 1 },
            status = status,
        )
    }.sortedBy { it.runnerName.lowercase() }

    /**
     * The folders inside one share, with their names decrypted by the share's
     * key. A share whose key is not open has no folders here, and a folder
     * whose name does not decrypt is left out.
     */
    fun folders(shareId: String): List<SharedFolder> {
        val key = vault.orgKeyMap()[shareId] ?: return emptyList()
        return copy.collections.filter { it.textOf("organizationId") == shareId }.mapNotNull { o ->
            runCatching { BwCrypto.decryptText(o.textOf("name"), key) }.getOrNull()
                ?.let { SharedFolder(o.textOf(""), shareId, it, o.flagOf("readOnly")) }
        }.sortedBy { it.name.lowercase() }
    }

    /** Every secret in one share, or only those in one of its folders. */
    fun items(shareId: String, folderId: String? = null): List<VaultItem> =
        vault.items().filter {
            it.orgId == shareId && (folderId == null || vault.foldersOfItem(it.id).contains(folderId))
        }

    /**
     * Each shared folder with the items in it, read from your copy. An item
     * in several folders shows in each of their rows.
     */
    fun sharedRows(): List<SharedRow> {
        if (vault.copyOrNull() == null) return emptyList()
        val itemsOf: HashMap<String, MutableSet<String>> = HashMap()
        for ((itemId, folderIds) in vault.sharedFoldersOfItems()) {
            for (folderId in folderIds) itemsOf.getOrPut(folderId) { HashSet() }.add(itemId)
        }
        val rows = mutableListOf<SharedRow>()
        for (sh in shares()) for (folder in folders(sh.id)) {
            rows += SharedRow(sh, folder, itemsOf[folder.id].orEmpty())
        }
        return rows.sortedBy { it.folder.name.lowercase() }
    }

    // ---- Finding people and knowing their names ----

    /** Ask the directory about a name or emails, and keep every name that came back. */
    private fun lookUp(find: String, emails: List<String>): DirectoryAnswer {
        val answer = try {
            directory.ask(find, emails)
        } catch (e: Exception) {
            DirectoryAnswer(false)
        }
        for (who in listOfNotNull(answer.me, answer.found) + answer.people) {
            if (who.email.isNotBlank() && who.name.isNotBlank()) book.put(who.email, who.name)
        }
        return answer
    }

    /** The name of an address, from the name book or else made from the address. */
    fun nameOf(email: String): String = book.get(email) ?: People.nameOf(email)

    /** This account's own name, asked with no address. */
    fun myName(): String? {
        val me = lookUp("", emptyList()).me
        if (me?.name != null) { book.put(vault.config.email, me.name); return me.name }
        return book.get(vault.config.email)
    }

    /**
     * Who is in a share, each under the name this device knows for them.
     */
    fun people(shareId: String): List<Person> {
        if (!vault.canShare) throw IOException("offline")
        val raw = try {
            vault.bw.members(shareId).map { o ->
                val own = (o["collections"] ?: o["Collections"]) as? JsonArray
                val ids = own?.filterIsInstance<kotlinx.serialization.json.JsonObject>()
                    ?.map { it.textOf("") }?.filter { it.isNotEmpty() } ?: emptyList()
                Person(o.textOf(""), o.textOf("userId"),
                    o.textOf("email"), o.intOf("status", 0), o.intOf("type", 2), ids)
            }
        } catch (e: IOException) {
            vault.sharingFailed(); throw e
        }
        // Look up the names of the members' addresses, at most a hundred of them.
        raw.map { it.email }.filter(People::isMember).distinct().take(100)
            .takeIf { it.isNotEmpty() }?.let { lookUp("", it) }
        return raw.map { it.copy(name = nameOf(it.email)) }
    }

    /**
     * Your own name for a share you run that has no runner name.
     */
    fun betterName(share: Share): String? =
        if (share.runByMe && People.isMember(vault.config.email) && share.runnerName == "")
            myName()
         else null

    // ---- Your own code, so others can get to know you ----

    /** Your own key words, from the copy. */
    fun myKeyWords(): List<String>? {
        val c = copy
        if (c.privateKey.isEmpty() || c.accountId.isEmpty()) return null
        val publicKey = BwCrypto.publicKeyOf(BwCrypto.decrypt(c.privateKey, userKey))
        return KeyPhrase.of(c.accountId, publicKey)
    }

    // ---- Ownership ----

    /** Make your own share, and take ownership of it. */
    fun create(runnerName: String, firstFolder: String): String {
        if (!vault.canShare) throw IOException("offline")
        try {
        val c = copy
        val key = userKey
        if (c.privateKey.isEmpty()) {
            throw IllegalArgumentException("This account has no sharing keys.")
        }
        val publicKey = BwCrypto.publicKeyOf(BwCrypto.decrypt(c.privateKey, key))
        val shareKey = BwCrypto.newUserKey()
        val (publicShare, privateShare) = BwCrypto.newRsaKeys(shareKey)
        val made = vault.bw.createOrganization(
            runnerName.trim(),
            vault.config.email,
            BwCrypto.encrypt(firstFolder.trim(), shareKey),
            BwCrypto.rsaEncrypt(shareKey.bytes, publicKey),
            publicShare,
            privateShare,
        )
        vault.refreshAfterSharing()
        return made.textOf("")
        } catch (e: IOException) {
            vault.sharingFailed()
            throw e
        }
    }

    fun rename(shareId: String, runnerName: String) {
        if (!vault.canShare) throw IOException("offline")
        try {
            vault.bw.renameOrganization(shareId, runnerName.trim(), vault.config.email)
            vault.refreshAfterSharing()
        } catch (e: IOException) {
            vault.sharingFailed()
            throw e
        }
    }

    // ---- People ----

    /**
     * Whether an address has an account here, judged by the server's prelogin
     * answer. A refusal counts as no account.
     */
    private fun hasAccount(email: String): Boolean {
        val answer = try { vault.bw.prelogin(email) } catch (gone: ServerRefused) { return false }
        return answer != null && answer.type == 0 && answer.iterations == 600100
    }

    /**
     * Invite someone to a share by address or by name, into the chosen folders.
     */
    fun invite(
        shareId: String, who: String, folderIds: List<String>, anyway: Boolean = false,
    ): Invited {
        if (!vault.canShare) throw IOException("offline")
        try {
        val typed = who.trim()
        val asked = typed.contains('@')
        val answer = if (asked) lookUp("", listOf(typed.lowercase())) else lookUp(typed, emptyList())
        val together = if (asked) null else answer.found
        val addresses = buildList {
            together?.let { add(it.email.lowercase()) }
            if (asked || typed.none { it.isWhitespace() }) add(People.addressOf(typed))
        }.distinct()
        val history = people(shareId)
        val already = history.firstOrNull { h -> addresses.any { it.equals(h.email, true) } }
        if (already != null) return Invited.AlreadyIn(already.email, already.name)
        val then = addresses.firstOrNull { anyway || hasAccount(it) }
        if (then == null) {
            val why = when {
                asked -> Invited.Why.NO_SUCH_ADDRESS
                together != null -> Invited.Why.NOT_MADE
                answer.reached -> Invited.Why.NOBODY
                else -> Invited.Why.NOT_ASKED
            }
            val email = addresses.firstOrNull().orEmpty()
            return Invited.NoAccount(email, nameFor(together, asked, typed, email), why,
                if (why == Invited.Why.NOT_ASKED) answer.why else "")
        }
        vault.bw.invite(shareId, then, folderIds)
        val now = people(shareId).firstOrNull { it.email.equals(then, true) }
        val name = now?.name
            ?: nameFor(together, asked, typed, then)
        if (now != null && now.status >= 1) return Invited.ToCheck(then, name)
        if (People.canGetMail(then)) return Invited.LinkSent(then, name)
        if (now != null) vault.bw.removeMember(shareId, now.memberId)
        vault.refreshAfterSharing()
        return Invited.NoMail(then, name)
        } catch (e: IOException) {
            vault.sharingFailed()
            throw e
        }
    }

    /** A name to show for an invited address. */
    private fun nameFor(together: Who?, asked: Boolean, typed: String, email: String): String =
        book.get(email) ?: together?.name ?: if (asked) People.nameOf(email)
            else typed.replaceFirstChar { it.titlecase() }

    /**
     * Their key words, together with the public key they are made from.
     */
    fun keyWordsOf(person: Person): Pair<List<String>, String> {
        if (!vault.canShare) throw IOException("offline")
        try {
        val publicKey = vault.bw.publicKey(person.userId)
        if (publicKey.isEmpty()) {
            throw IllegalArgumentException("${person.name} has no key yet.")
        }
        return KeyPhrase.of(person.userId, publicKey) to publicKey
        } catch (e: IOException) {
            vault.sharingFailed()
            throw e
        }
    }

    /**
     * Confirm them into a share, handing them the share's key encrypted to
     * their checked public key.
     */
    fun confirm(shareId: String, person: Person, checkedKey: String) {
        if (!vault.canShare) throw IOException("offline")
        try {
            val shareKey = vault.orgKeyMap()[shareId]
                ?: error("The share's key isn't open.")
            vault.bw.confirm(shareId, person.memberId,
                BwCrypto.rsaEncrypt(shareKey.bytes, checkedKey))
            vault.refreshAfterSharing()
        } catch (e: IOException) {
            vault.sharingFailed()
            throw e
        }
    }

    /** Take them out of a share, and tell which secrets their folders held. */
    fun remove(shareId: String, person: Person): Removed {
        if (!vault.canShare) throw IOException("offline")
        try {
            val sharedToThem = items(shareId).filter { item ->
                vault.foldersOfItem(item.id).any { it in person.folders }
            }
            vault.bw.removeMember(shareId, person.memberId)
            vault.refreshAfterSharing()
            return Removed(person.name, sharedToThem)
        } catch (e: IOException) {
            vault.sharingFailed()
            throw e
        }
    }

    // ---- Folders as a membership list ----

    fun makeFolder(shareId: String, name: String, memberIds: List<String>): String {
        if (!vault.canShare) throw IOException("offline")
        try {
            val shareKey = vault.orgKeyMap()[shareId]
                ?: error("The share's key isn't open.")
            val made = vault.bw.createCollection(
                shareId, BwCrypto.encrypt(name.trim(), shareKey), memberIds)
            vault.refreshAfterSharing()
            return made.textOf("")
        } catch (e: IOException) {
            vault.sharingFailed()
            throw e
        }
    }

    fun setFolder(
        shareId: String, folderId: String, name: String, memberIds: List<String>,
    ) {
        if (!vault.canShare) throw IOException("offline")
        try {
            val shareKey = vault.orgKeyMap()[shareId]
                ?: error("The share's key isn't open.")
            vault.bw.updateCollection(
                shareId, folderId, BwCrypto.encrypt(name.trim(), shareKey), memberIds)
            vault.refreshAfterSharing()
        } catch (e: IOException) {
            vault.sharingFailed()
            throw e
        }
    }

    fun deleteFolder(shareId: String, folderId: String) {
        if (!vault.canShare) throw IOException("offline")
        try {
            vault.bw.deleteCollection(shareId, folderId)
            vault.refreshAfterSharing()
        } catch (e: IOException) {
            vault.sharingFailed()
            throw e
        }
    }

    // ---- Copying secrets in and out ----

    /**
     * Why this secret cannot join a share, or null if it can.
     */
    fun cannotShare(item: VaultItem): String? = when {
        item.orgId.isNotEmpty() -> "It is already shared."
        item.isLocal -> "It is still waiting to be saved."
        item.isSystem -> "It belongs to a server, so it stays in your own vault."
        vault.hasFilesOrPasskeys(item.id) ->
            "It has files or a passkey attached, which can't be shared yet."
        else -> null
    }

    /** A secret as a share row, made with the share's key and in no folder. */
    private fun sharedCipher(item: VaultItem, shareId: String): JsonObject {
        val shareKey = vault.orgKeyMap()[shareId]
            ?: error("The share's key isn't open.")
        val base = CipherJson.toJson(item.copy(folderId = "", revision = ""), shareKey)
        return JsonObject(base + ("organizationId" to JsonPrimitive(shareId))
            + ("folderId" to JsonNull))
    }

    /**
     * Move a secret into a share, out of your own vault. Its revision goes
     * along when it has one.
     */
    fun moveIn(item: VaultItem, shareId: String, folderIds: List<String>) {
        if (!vault.canShare) throw IOException("offline")
        try {
        cannotShare(item)?.let { error(it) }
        require(folderIds.isNotEmpty()) { "Pick a shared folder." }
        val empty = sharedCipher(item, shareId)
        val cipher = if (item.revision.isEmpty()) empty
            else JsonObject(empty + ("lastKnownRevisionDate" to JsonPrimitive(item.revision)))
        vault.bw.shareCipher(item.id, cipher, folderIds)
        vault.refreshAfterSharing()
        } catch (e: IOException) {
            vault.sharingFailed()
            throw e
        }
    }

    /**
     * Put a secret into a share as a new copy, and leave the original where it
     * is. The copy is encrypted again with the share's key.
     */
    fun copyIn(item: VaultItem, shareId: String, folderIds: List<String>) {
        if (!vault.canShare) throw IOException("offline")
        try {
            cannotShare(item)?.let { error(it) }
            require(folderIds.isNotEmpty()) { "Pick a shared folder." }
            vault.bw.createShared(sharedCipher(item, shareId), folderIds)
            vault.refreshAfterSharing()
        } catch (e: IOException) {
            vault.sharingFailed()
            throw e
        }
    }

    // ---- Sharing a whole folder ----

    /** The secrets that live in one of your folders. */
    fun inOwnFolder(ownFolderId: String): List<VaultItem> =
        vault.items().filter { it.folderId == ownFolderId }

    /**
     * The reason a secret in your folder would not come along to a share, or
     * null if it would.
     */
    fun staysBehind(item: VaultItem, shareId: String): String? = when {
        shareId.isNotEmpty() && item.orgId == shareId -> null
        item.orgId.isNotEmpty() -> "It is already in another share."
        else -> cannotShare(item)
    }

    /**
     * Put an entire folder of your own into a share you run. Each secret
     * travels on its own, so the secrets that can cross do, and the ones that
     * cannot are left out with their reason kept. The folder is deleted only
     * once it is certain nothing is left behind in it.
     */
    fun shareFolder(
        shareId: String,
        ownFolderId: String,
        memberIds: List<String>,
        progress: (Int, Int) -> Unit = { _, _ -> },
    ): FolderShared {
        if (!vault.canShare) throw IOException("offline")
        try {
        vault.sync()
        val folderName = vault.folders()[ownFolderId] ?: error("That folder is gone.")
        if (shares().none { it.id == shareId && it.runByMe }) {
            error("Only whoever runs a share can put a folder into it.")
        }

        val secrets = inOwnFolder(ownFolderId)
        val left = LinkedHashMap<String, Pair<VaultItem, String>>()
        for (secret in secrets) staysBehind(secret, shareId)?.let { left[secret.id] = secret to it }
        val movable = secrets.filter { it.id !in left }
        if (movable.isEmpty()) return FolderShared(shareId, folderName, 0, 0, left.values.toList(), false)

        // A shared folder of the same name, trimmed and in any case, is used
        // if the share has one; else it is made.
        val folderId = folders(shareId).firstOrNull {
            it.name.trim().equals(folderName.trim(), ignoreCase = true)
        }?.id ?: makeFolder(shareId, folderName, memberIds)
        val into = HashSet<String>()
        var stopped = false

        movable.forEachIndexed { done, secret ->
            progress(done + 1, movable.size)
            if (stopped) { left[secret.id] = secret to NOT_ANSWERING; return@forEachIndexed }
            try {
                if (secret.orgId == shareId) {
                    // Already in the share: it keeps its folders, and this one is added.
                    val folders = vault.foldersOfItem(secret.id)
                    if (folderId !in folders) vault.bw.setCollections(secret.id, folders + folderId)
                    into += secret.id
                } else {
                    vault.bw.shareCipher(secret.id, sharedCipher(secret, shareId)
                        .let { if (secret.revision.isEmpty()) it else JsonObject(it
                            + ("lastKnownRevisionDate" to JsonPrimitive(secret.revision))) },
                        listOf(folderId))
                    into += secret.id
                }
            } catch (refused: ServerRefused) {
                left[secret.id] = secret to "The server said no to it."
            } catch (gone: IOException) {
                left[secret.id] = secret to NOT_ANSWERING
                stopped = true
            }
        }
        // A fresh copy from the server shows which secrets really arrived in the folder.
        val proven = try { vault.refreshAfterSharing(); true } catch (e: IOException) { false }
        if (proven) movable.forEach { secret ->
            if (folderId in vault.foldersOfItem(secret.id)) { left.remove(secret.id); into += secret.id }
        }

        val removed = proven && left.isEmpty() && inOwnFolder(ownFolderId).all { it.orgId.isNotEmpty() } &&
            try {
                vault.deleteFolder(ownFolderId)
                true
            } catch (e: IOException) {
                false
            } catch (e: ServerRefused) {
                false
            }

        return FolderShared(shareId, folderName,
            movable.count { it.id in into && it.orgId.isEmpty() },
            movable.count { it.id in into && it.orgId.isNotEmpty() },
            left.values.toList(), removed)
        } catch (e: IOException) {
            vault.sharingFailed()
            throw e
        }
    }

    /**
     * Put a secret into exactly these shared folders, and out of every other.
     */
    fun setItemFolders(itemId: String, folderIds: List<String>) {
        if (!vault.canShare) throw IOException("offline")
        try {
            vault.bw.setCollections(itemId, folderIds)
            vault.refreshAfterSharing()
        } catch (e: IOException) {
            vault.sharingFailed()
            throw e
        }
    }

    // ---- Members' side ----

    /** Leave a share. */
    fun leave(shareId: String) {
        if (!vault.canShare) throw IOException("offline")
        try {
            vault.bw.leave(shareId)
            vault.refreshAfterSharing()
        } catch (e: IOException) {
            vault.sharingFailed()
            throw e
        }
    }

    /**
     * End a share. Its secrets are first copied back into your own vault, and
     * only then is the share deleted. Returns how many came back.
     */
    fun stop(shareId: String): Int {
        if (!vault.canShare) throw IOException("offline")
        try {
            val mine = items(shareId)
            // A new cipher of your own, without the share's ids.
            mine.forEach { item ->
                vault.bw.create(CipherJson.toJson(
                    item.copy(id = "", orgId = "", folderId = "", revision = ""),
                    userKey))
            }
            vault.bw.deleteOrganization(shareId, vault.loginHash() ?: error("vault is locked"))
            vault.refreshAfterSharing()
            return mine.size
        } catch (e: IOException) {
            vault.sharingFailed()
            throw e
        }
    }

    /**
     * Join a share by its invite link. False when the link is not an invite.
     */
    fun acceptLink(link: String): Boolean {
        val invite = Invite.parse(link) ?: return false
        if (!vault.canShare) throw IOException("offline")
        try {
        vault.bw.acceptInvite(invite.shareId, invite.memberId, invite.token)
        vault.refreshAfterSharing()
        return true
        } catch (e: IOException) {
            vault.sharingFailed()
            throw e
        }
    }

    class Invite(
        val shareId: String,
        val memberId: String,
        val token: String,
        val name: String,
    ) {
        companion object {
            fun parse(link: String): Invite? {
                val query = link.trim().substringAfter('?', "")
                if (query.isEmpty()) return null
                val values = query.split(*charArrayOf()).mapNotNull { pair ->
                    val parts = pair.split(*charArrayOf(), limit = 2)
                    if (parts.size == 2) parts[0] to URLDecoder.decode(parts[1], "UTF-8") else null
                }.toMap()
                val shareId = values["organizationId"].orEmpty()
                val member = values["organizationUserId"].orEmpty()
                val token = values["token"].orEmpty()
                if (shareId.isEmpty() || member.isEmpty() || token.isEmpty()) return null
                return Invite(shareId, member, token, values["organizationName"].orEmpty())
            }
        }
    }

    companion object {
        // The reason given for every secret not tried once the server stopped answering.
        const val NOT_ANSWERING = "The server stopped answering."
    }
}
