package org.zalvotix.vault.ui

// Orders servers by a saved list of ids.
object ServerOrder {

    /**
     * Ids joined with commas; blanks are skipped, and a null line gives an
     * empty order.
     */
    fun parse(line: String?): List<String> {
        if (line == null) return emptyList()
        return line.split(',').map { it.trim() }.filter { it.isNotEmpty() }
    }

    /**
     * Rows in saved order; ids the order does not mention come after
     * the ones it does, in their own order.
     */
    fun <T> sort(list: List<T>, order: List<String>, id: (T) -> String): List<T> {
        val place = order.withIndex().associate { (i, name) -> name to i }
        return list.withIndex()
            .sortedWith(compareBy({ place[id(it.value)] ?: Int.MAX_VALUE }, { it.index }))
            .map { it.value }
    }
}
