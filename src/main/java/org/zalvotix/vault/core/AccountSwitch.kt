package org.zalvotix.vault.core

import java.io.IOException

/**
 * Copies the server items of an open vault into another account, skipping
 * those the other account already holds.
 */
object AccountSwitch {

    /**
     * The keys an item is recognised by: its name, its ref and its `was` value,
     * each together with its kind and its account. Account and names are trimmed
     * and lowercased.
     */
    private fun keys(i: VaultItem): Set<String> {
        val account = i.account.trim().lowercase()
        // An empty ref or was adds no key, so two empty values never count as a match.
        return setOfNotNull(
            keyOf(i, account, i.name.trim().lowercase()),
            i.ref.takeIf { it.isNotEmpty() }?.let { keyOf(i, account, "ref:" + it.lowercase()) },
            i.was.takeIf { it.isNotEmpty() }?.let { keyOf(i, account, it.trim().lowercase()) },
        )
    }

    /** Kind code, name and account, joined by a control character. */
    private fun keyOf(item: VaultItem, account: String, name: String) =
        item.kind.code + "\u0001" + name + "\u0001" + account


    sealed class Result {
        class Moved(val saved: Int, val already: Int) : Result()
        class Failed(val why: String) : Result()
        object WrongPassword : Result()
    }

    /**
     * Saves every server item of [old] into the account [email], unless that
     * account already holds one with a matching key. Afterwards each item must be
     * found again in that account.
     */
    fun moveServerItems(old: ServerVault, email: String, password: String): Result {
        if (!old.isOpen) return Result.Failed("LibreVault is locked.")
        // Stops before copying while any change is still waiting to be saved to the server.
        if (old.waiting > 0) return Result.Failed("Some changes are still waiting to be saved to the server")

        val target = old.otherAccount(email.trim())
        // Every outcome except Online ends the move before anything is saved.
        when (val opened = target.open(password)) {
            is Open.Refused -> return Result.Failed(opened.message.ifBlank { "The server refused it." })
            is Open.Offline, Open.Unreachable, is Open.WrongOnCopy -> return Result.Failed("The server can't be reached right now.")
            Open.WrongPassword -> return Result.WrongPassword
            is Open.NeedsCode, Open.WrongCode -> return Result.Failed("That account asks for a two-step code, which isn't supported here yet.")
            Open.NotInvited -> return Result.Failed("The server doesn't know that address.")
            is Open.Online -> Unit
        }

        val servers = old.items().filter { it.kind.isServerItem }
        val folders = old.folders()
        // Mutable so that each item saved in this run is added, and a later duplicate in old
        // counts as already.
        val have = target.items().filter { it.kind.isServerItem }.flatMap { keys(it) }.toMutableSet()

        var saved = 0
        var already = 0
        try {
            for (item in servers) {
                // A match on any one key (name, ref or was) is enough to skip the item.
                if (keys(item).any { it in have }) { already++; continue }
                // The folder is found again by its name in the target account; without one the item goes to the root.
                val folderId = folders[item.folderId]?.let { target.folderId(it) } ?: ""
                val res = target.save(item.copy(id = "", sys = item.sys - "lv-ref", folderId = folderId))
                // Stops at the first item not Done; items saved before it stay in the target.
                if (res !is Saved.Done) return Result.Failed("The server did not take every item.")
                saved++
                have += keys(item)
            }
        } catch (e: IOException) {
            return Result.Failed("The server could not be reached while saving.")
        } catch (refused: ServerRefused) {
            return Result.Failed(refused.message?.ifBlank { null } ?: "The server refused an item.")
        }

        try {
            // The target is synced first, so items() includes what was just saved.
            target.sync()
        } catch (e: IOException) {
            return Result.Failed("The server could not be reached to check the items.")
        }

        // toMap keeps the last item for a key, but only whether the key exists is used.
        val landed = target.items().filter { it.kind.isServerItem }.flatMap { keys(it).map { k -> k to it } }.toMap()
        // Items skipped as already held must also be found, since every item of old is checked.
        val gone = servers.count { keys(it).none { k -> landed.containsKey(k) } }
        if (gone > 0) return Result.Failed("$gone of the items could not be found in your account afterwards.")
        // For example, 5 server items of which 2 were already held give Moved(3, 2).
        return Result.Moved(saved, already)
    }
}
