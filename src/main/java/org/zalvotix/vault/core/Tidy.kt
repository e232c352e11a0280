/*
 * Gives each unscoped, non-local server item a distinct name derived from its SystemNames naming
 * and stamps it with tidy level ROUND. plan only computes Change records; run fetches the vault's
 * items, plans them, and saves each change in kind order. Items at level 1 whose name has left the
 * round-one form keep their name and only get their metadata raised to ROUND. run stops at the
 * first failed, refused or waiting save and reports the renames saved so far.
 */
package org.zalvotix.vault.core

import java.io.IOException

object Tidy {
    /** Tidy level at which an item counts as done. */
    const val ROUND = 2

    /** The items that still need tidying. */
    fun pending(items: List<VaultItem>): List<VaultItem> =
        items.filter { it.orgId.isEmpty() && it.kind.isServerItem && it.tidyLevel < ROUND && !it.isLocal }

    /**
     * rename false means the name is kept and only metadata is stamped; retired marks the item
     * retired when saved.
     */
    class Change(val item: VaultItem, val name: String, val retired: Boolean, val rename: Boolean)

    /**
     * tidied counts only saved renames; stopped is true when run ended before finishing the plan.
     */
    class Result(val tidied: Int, val stopped: Boolean)

    private class Info(val item: VaultItem, val n: Naming, val ref: String, val desired: String)

    /** The base name itself, or the base name followed by a number. */
    private fun round1(name: String, base: String): Boolean =
        name.equals(base, true) ||
            Regex("^" + Regex.escape(base) + " \\d+$", RegexOption.IGNORE_CASE).matches(name)

    /** Works out the renames that give each item a distinct name derived from its naming. */
    fun plan(items: List<VaultItem>, ctx: TidyContext = TidyContext.NONE): List<Change> {
        val named = items.filter { it.orgId.isEmpty() && it.kind.isServerItem && !it.isLocal }

        val infos = named.mapNotNull { it ->
            val ref = it.ref.ifEmpty { it.name }
            // Items that SystemNames cannot name are dropped here and never changed.
            val n = SystemNames.naming(it.kind, ref, it.account) ?: return@mapNotNull null
            Info(it, n, it.ref.ifEmpty { n.ref }, n.name + SystemNames.suffix(it.kind, it.ref.ifEmpty { n.ref }, ctx))
        }
        val out = mutableListOf<Change>()
        val todo = mutableListOf<Info>()

        for (i in infos.filter { it.item.tidyLevel < ROUND }) {
            // A level-1 item renamed by hand, for example from "Key 2" to "Home", keeps its name.
            if (i.item.tidyLevel == 1 && !round1(i.item.name, i.n.name)) {
                out.add(Change(i.item, i.item.name, i.item.retired, false))
                continue
            }
            todo.add(i)
        }

        val needing = todo.map { it.item.id }.toSet()
        /**
         * Names of items that are not being renamed, lowercased, so new names avoid them
         * regardless of case.
         */
        val taken = named.filter { it.id !in needing }.map { it.name.lowercase() }.toMutableSet()
        val by = todo.groupBy { it.desired.lowercase() }

        for ((_, group) in by) {
            val name = group.first().desired
            // Settled items already bearing the desired name can win keeper, but they are never
            // renamed.
            val others = infos.filter { it.item.id !in needing && it.item.name.equals(name, true) }
            val kept = group + others
            // Keep the shared entry, else one that already bears the name, else the newest.
            val keeper = kept.firstOrNull { it.ref == "ovh:shared" } ?: others.firstOrNull()
                ?: kept.map { it.item }.newest().let { w -> kept.first { it.item === w } }

            // The keeper goes first only when it is itself being renamed, so it claims the plain
            // name; the rest follow newest revision first.
            val order = listOf(keeper).filter { it in group } +
                group.filter { it !== keeper }.sortedByDescending { it.item.revision }

            for (i in order) {
                val standalone = SystemNames.serverIdOf(i.item.kind, i.ref) == null && i.item.kind != Kind.SERVER_KEY && i.item.kind != Kind.SPARE_KEY

                val newName: String
                var retired: Boolean
                if (i === keeper) {
                    newName = SystemNames.unique(i.desired, taken)
                    retired = i.item.retired
                } else if (i.item.secret == keeper.item.secret) {
                    newName = SystemNames.tagged(i.desired, "copy", taken)
                    retired = i.item.retired
                } else if (standalone) {
                    newName = SystemNames.tagged(i.desired, "older", taken)
                    retired = true
                } else {
                    newName = SystemNames.unique(i.desired, taken)
                    retired = i.item.retired
                }
                // Recording each new name keeps later items, in this group or in later groups,
                // from reusing it.
                taken.add(newName.lowercase())
                out.add(Change(i.item, newName, retired, true))
            }
        }
        return out
    }

    /** Writes the changes to the vault; does nothing unless the vault is open, online and not reached through a copy. */
    fun run(vault: ServerVault, ctx: TidyContext = TidyContext.NONE): Result {
        // An unusable vault yields zero tidied and not stopped.
        if (!vault.isOpen || vault.offline || vault.viaCopy != null) return Result(0, false)
        var tidied = 0
        // Changes are saved in kind declaration order.
        for (c in plan(vault.items(), ctx).sortedBy { it.item.kind.ordinal }) {
            val it = c.item
            val ref = it.ref.ifEmpty { it.name }
            val n = SystemNames.naming(it.kind, ref, it.account) ?: continue

            // When the group folder is missing, the run stops rather than saving the item outside
            // its folder.
            val folder = if (c.rename) vault.folderId(n.group.title) ?: return Result(tidied, true) else it.folderId

            // lv-was keeps the old name only for items without a ref that are renamed and have no
            // earlier lv-was.
            val sys = it.sys + mapOf("lv-ref" to it.ref.ifEmpty { n.ref }, "lv-group" to n.group.code, "lv-tidy" to ROUND.toString()) +
                (if (it.ref.isEmpty() && it.name != c.name && it.was.isEmpty()) mapOf("lv-was" to it.name) else emptyMap()) +
                (if (c.retired) mapOf("lv-status" to "retired") else emptyMap())
            val saved = try {
                vault.save(it.copy(name = c.name, folderId = folder, sys = sys))
            } catch (e: IOException) {
                return Result(tidied, true)
            } catch (e: ServerRefused) {
                return Result(tidied, true)
            }
            // A waiting save counts as one more rename but still stops the run.
            when (saved) {
                is Saved.Done -> if (c.rename) tidied++
                is Saved.Waiting -> return Result(if (c.rename) tidied + 1 else tidied, true)
                else -> return Result(tidied, true)
            }
        }
        return Result(tidied, false)
    }
}
