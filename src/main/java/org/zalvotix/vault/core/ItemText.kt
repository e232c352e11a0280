package org.zalvotix.vault.core

import java.util.Locale

/** The words an item is shown with: its title, its key label, and the text of item counts. */
object ItemText {

    /**
     * The name an item is read as.
     *
     * Items that are not server items show their trimmed name, or the kind's
     * title when the name is blank.
     */
    fun title(i: VaultItem, serverIds: Set<String> = emptySet()): String {
        // Non-server items never consult system names or server ids, so serverIds only matters
        // past this branch.
        if (!i.kind.isServerItem) {
            val name = i.name.trim()
            return name.ifBlank { i.kind.title }
        }

        // A server item with a known system name shows that name, except
        // tidied items and records. Without a ref, the name minus any id
        // prefix is looked up instead.
        if (!i.tidied && i.kind != Kind.RECORD) {
            // A non-empty ref is used as the lookup key. The name is only a fallback.
            SystemNames.naming(i.kind, i.ref.ifEmpty { stripId(i.name) }, i.account)
                ?.let { return it.name }
        }

        // A name that is only an id, a server id or a key label falls back
        // to the kind's title.
        val name = stripId(i.name)
        val unnamed = isId(name, serverIds) || KeyLabel.parse(name) != null
        return if (unnamed) i.kind.title else name
    }

    /** For items that share a title, a label per item id that tells them
     * apart: the item's fact or type word, followed by the host of its
     * first site when that label is shared within the group and the host
     * differs from it. */
    fun apart(
        list: List<VaultItem>,
        serverIds: Set<String> = emptySet(),
    ): Map<String, String> {
        val out = mutableMapOf<String, String>()
        // Titles that differ only in case or surrounding space fall into one group.
        val groups = list.groupBy { title(it, serverIds).trim().lowercase() }
        for (group in groups.values) {
            // A lone item gets no entry, so callers must allow a missing id.
            if (group.size < 2) continue
            val names = group.map { SystemNames.fact(it) ?: SystemNames.typeWord(it) }
            group.forEachIndexed { n, it ->
                val host = it.sites.firstOrNull()?.let { s -> host(s) }
                // Counted ignoring case. Two "login" items at a.com and b.com become "login ·
                // a.com" and "login · b.com".
                val taken = names.count { x -> x.equals(names[n], true) }
                out[it.id] = when {
                    // A host equal to the label is not repeated after it.
                    taken > 1 && host != null && !host.equals(names[n], true) ->
                        names[n] + " · " + host
                    else -> names[n]
                }
            }
        }
        return out
    }

    fun host(url: String): String =
        url.substringAfter("://").substringBefore('/').removePrefix("www.")
            .ifBlank { url }

    /** A hex id of at least eight characters, as written before " / " in a name. */
    private val idLike = Regex("""^[0-9a-f]{8,}$""")

    /** Drops a leading id and its " / " separator from a name, then trims it. */
    private fun stripId(name: String): String {
        val at = name.indexOf(" / ")
        // No separator, or one at the very start, leaves nothing to strip.
        if (at <= 0) return name.trim()
        val head = name.substring(0, at).trim()
        // Only a hex id before " / " is dropped. Any other head keeps the name whole.
        if (!idLike.matches(head)) return name.trim()
        // Skips the three characters of " / ", so "0123abcd / mail" gives "mail".
        return name.substring(at + 3).trim()
    }

    /** The key label read from the item's name, or else from the comment of its OpenSSH key. */
    fun keyLabel(i: VaultItem): KeyLabel? =
        KeyLabel.parse(stripId(i.name)) ?: OpenSshKey.comment(i.secret)?.let { KeyLabel.parse(it) }

    /**
     * A blank name counts as an id, so it falls back to the kind's title.
     */
    private fun isId(n: String, serverIds: Set<String>): Boolean =
        n.isBlank() || n in serverIds || idLike.matches(n)

    /**
     * The number of items of each type, in [ItemType] order, leaving out
     * types with no items.
     */
    fun counts(items: List<VaultItem>): List<Pair<ItemType, Int>> =
        ItemType.entries
            .map { t -> t to items.count { it.kind.type == t } }
            .filter { it.second > 0 }

    /** "1 SSH key · 12 logins · 8 cards" */
    fun countLine(items: List<VaultItem>): String =
        counts(items).joinToString(" · ") { (t, n) -> t.count(n) }
            .ifEmpty { "No items" }
}
