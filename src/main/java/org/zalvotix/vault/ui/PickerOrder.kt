package org.zalvotix.vault.ui

object PickerOrder {
    /**
     * The logins the picker shows, in the order it shows them, for the window [title] and what's been typed
     * in [query]. Empty query: the logins that fit [title] if there are any, otherwise all of them,
     * favorites first. With a query it filters: every typed word must appear in a login's name, username
     * or sites. Each row says whether its login fits [title], as ranked by [TitleMatch].
     */
    fun rows(
        all: List<FillCandidate>,
        title: String,
        query: String,
        max: Int = 50,
    ): List<PickerRow> {
        // A query with no words is treated as empty.
        val terms = WindowTitles.words(query)
        val rank = TitleMatch.rank(title, all)
        val fitted = rank.map { it.id }.toSet()

        if (terms.isEmpty()) {
            // When the title ranks any login, only ranked logins show, in rank order, all marked
            // as fitting.
            if (rank.isNotEmpty()) return rank.take(max).map { PickerRow(it, true) }
            // false sorts before true, so favorites come first.
            return all
                .sortedWith(
                    compareBy(
                        { !it.favorite },
                        { it.name.lowercase() },
                        { it.username.lowercase() },
                    ),
                ).take(max)
                .map { PickerRow(it, false) }
        }

        val matching = all.filter { rowsHas(terms, it) }
        // Rank position per id. A login with no entry sorts after every ranked one via
        // Int.MAX_VALUE.
        val lead = rank.withIndex().associate { it.value.id to it.index }
        // Logins that fit the title keep their rank order ahead of the rest; ties go by name, then username.
        return matching
            .sortedWith(
                compareBy<FillCandidate> { lead[it.id] ?: Int.MAX_VALUE }
                    .thenBy { it.name.lowercase() }
                    .thenBy { it.username.lowercase() },
            ).take(max)
            .map { PickerRow(it, it.id in fitted) }
    }

    private fun rowsHas(
        terms: List<String>,
        c: FillCandidate,
    ): Boolean {
        // contains is case-sensitive on lowercased text, so only lowercase terms can match. Name
        // "Mail", user "bob", site "a.org" gives "mail bob a.org".
        val hay = "${c.name} ${c.username} ${c.sites.joinToString(" ")}".lowercase()
        return terms.all { hay.contains(it) }
    }
}
